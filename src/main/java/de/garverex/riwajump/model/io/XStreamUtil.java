/*
 * Builds one XStream instance, once when the class loads, that reads and writes project files. It
 * turns off object references, limits the classes that may be read to the default basic set plus
 * the de.garverex packages, and registers the annotated aliases of the model classes. Every caller
 * gets the same configured instance through getTaskXStream. The aliases decide the XML element
 * names, such as project, dmdcol and dmd, so both writing and reading depend on this list covering
 * the classes that appear in a project.
 */
package de.garverex.riwajump.model.io;

import com.thoughtworks.xstream.XStream;

import de.garverex.riwajump.model.Blackboard;
import de.garverex.riwajump.model.FeaturestoreMetadataModel;
import de.garverex.riwajump.model.LayerManagerModel;
import de.garverex.riwajump.model.Range;
import de.garverex.riwajump.model.TaskModel;
import de.garverex.riwajump.model.datalocation.AbstractDataLocationModel;
import de.garverex.riwajump.model.datalocation.GeoTiffDataLocationModel;
import de.garverex.riwajump.model.datalocation.ImageWithWorldFileDataLocationModel;
import de.garverex.riwajump.model.datalocation.Parameter;
import de.garverex.riwajump.model.datalocation.ShapeIndexedRasterDataLocationModel;
import de.garverex.riwajump.model.datastore.DMDCollectionModel;
import de.garverex.riwajump.model.datastore.DatastoreMetadataModel;
import de.garverex.riwajump.model.layerable.AbstractLayerableModel;
import de.garverex.riwajump.model.layerable.CadLayerModel;
import de.garverex.riwajump.model.layerable.CategoryModel;
import de.garverex.riwajump.model.layerable.DimLayerModel;
import de.garverex.riwajump.model.layerable.LabelLayerModel;
import de.garverex.riwajump.model.layerable.LayerModel;
import de.garverex.riwajump.model.layerable.RasterImageLayerModel;
import de.garverex.riwajump.model.layerable.RedlineLayerModel;
import de.garverex.riwajump.model.layerable.WMSLayerModel;
import de.garverex.riwajump.model.layerable.WMTSLayerModel;
import de.garverex.riwajump.model.search.FieldInputModel;
import de.garverex.riwajump.model.search.ListInputModel;
import de.garverex.riwajump.model.search.RootSearchModel;
import de.garverex.riwajump.model.search.SearchCollectionModel;
import de.garverex.riwajump.model.search.SearchInputModel;
import de.garverex.riwajump.model.search.SearchModel;
import de.garverex.riwajump.model.search.SubSearchModel;
import de.garverex.riwajump.model.spatial.SpatialOperationModel;
import de.garverex.riwajump.model.style.AbstractCadStyleModel;
import de.garverex.riwajump.model.style.BasicStyleModel;
import de.garverex.riwajump.model.style.CadStyleModel;
import de.garverex.riwajump.model.style.ColorThemingStyleModel;
import de.garverex.riwajump.model.style.DimStyleModel;
import de.garverex.riwajump.model.style.LayerStyleCollectionModel;
import de.garverex.riwajump.model.style.LineStyleModel;
import de.garverex.riwajump.model.style.RasterStyleModel;
import de.garverex.riwajump.model.style.RedlineStyleModel;
import de.garverex.riwajump.model.style.RingVertexStyleModel;
import de.garverex.riwajump.model.style.SimpleStyleCollectionModel;
import de.garverex.riwajump.model.style.SquareVertexStyleModel;
import de.garverex.riwajump.model.style.SymbolStyleModel;
import de.garverex.riwajump.model.style.TextStyleModel;
import de.garverex.riwajump.model.style.WMSStyleModel;
import de.garverex.riwajump.model.style.WMTSStyleModel;
import de.garverex.riwajump.model.symbol.SMDCollectionModel;
import de.garverex.riwajump.model.symbol.SymbolstoreMetadataModel;

public class XStreamUtil {

    /**
     * Created once; the static block below configures it before getTaskXStream can return it.
     */
    private static final XStream xstream = new XStream();

    static {
        makeTaskSettings(xstream);
    }

    /**
     * No instances are needed, since all access goes through the static getter.
     */
    private XStreamUtil(){
    }

    public static XStream getTaskXStream() {
        // Returns the shared instance itself, so any further configuration a caller applies
        // changes it for every other caller as well.
        return xstream;
    }

    private static void makeTaskSettings(XStream xstream) {
        // Without references each object is written out in full wherever it occurs, so an object
        // reachable from two places is read back as two separate copies, and a cycle in the model
        // graph cannot be written in this mode.
        xstream.setMode(XStream.NO_REFERENCES);

        // Default security permits only a small set of basic types; the wildcard that follows adds
        // everything under de.garverex, including subpackages. Any other type found in a project
        // file is rejected when it is read.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[] {"de.garverex.**"});


        // processAnnotations reads the XStream annotations of each class, such as XStreamAlias on
        // the class and on its fields; for example, TaskModel is written as the element project.
        // Registering them up front means the aliases are known before the first file is read,
        // because reading cannot map an alias to a class it has not been told about.
        xstream.processAnnotations(Blackboard.class);
        xstream.processAnnotations(FeaturestoreMetadataModel.class);
        xstream.processAnnotations(LayerManagerModel.class);
        xstream.processAnnotations(Range.class);
        // Nested classes get their own entries, as with these Range classes here and ThemeModel
        // further down.
        xstream.processAnnotations(Range.NegativeInfinity.class);
        xstream.processAnnotations(Range.PositiveInfinity.class);
        xstream.processAnnotations(TaskModel.class);

        xstream.processAnnotations(AbstractDataLocationModel.class);
        xstream.processAnnotations(GeoTiffDataLocationModel.class);
        xstream.processAnnotations(ImageWithWorldFileDataLocationModel.class);
        xstream.processAnnotations(Parameter.class);
        xstream.processAnnotations(ShapeIndexedRasterDataLocationModel.class);

        // Registers dmdcol with its list element dmdlist for the collection, and dmd with name and
        // datname for each entry, as annotated in those two classes.
        xstream.processAnnotations(DMDCollectionModel.class);
        xstream.processAnnotations(DatastoreMetadataModel.class);

        xstream.processAnnotations(AbstractLayerableModel.class);
        xstream.processAnnotations(CadLayerModel.class);
        xstream.processAnnotations(CategoryModel.class);
        xstream.processAnnotations(DimLayerModel.class);
        xstream.processAnnotations(LayerModel.class);
        xstream.processAnnotations(RasterImageLayerModel.class);
        xstream.processAnnotations(RedlineLayerModel.class);
        xstream.processAnnotations(WMSLayerModel.class);
        xstream.processAnnotations(WMTSLayerModel.class);
        xstream.processAnnotations(LabelLayerModel.class);
        xstream.processAnnotations(LineStyleModel.class);

        // Search models and their input types are registered together, so a project's search
        // definitions can be read and written under their aliases.
        xstream.processAnnotations(FieldInputModel.class);
        xstream.processAnnotations(ListInputModel.class);
        xstream.processAnnotations(RootSearchModel.class);
        xstream.processAnnotations(SearchCollectionModel.class);
        xstream.processAnnotations(SearchInputModel.class);
        xstream.processAnnotations(SearchModel.class);
        xstream.processAnnotations(SubSearchModel.class);

        xstream.processAnnotations(SpatialOperationModel.class);

        xstream.processAnnotations(AbstractCadStyleModel.class);
        xstream.processAnnotations(BasicStyleModel.class);
        xstream.processAnnotations(CadStyleModel.class);
        xstream.processAnnotations(ColorThemingStyleModel.class);
        // ThemeModel is nested in ColorThemingStyleModel and is listed on its own so that its
        // annotations are read as well.
        xstream.processAnnotations(ColorThemingStyleModel.ThemeModel.class);
        xstream.processAnnotations(DimStyleModel.class);
        xstream.processAnnotations(LayerStyleCollectionModel.class);
        xstream.processAnnotations(RasterStyleModel.class);
        xstream.processAnnotations(RedlineStyleModel.class);
        xstream.processAnnotations(RingVertexStyleModel.class);
        xstream.processAnnotations(SimpleStyleCollectionModel.class);
        xstream.processAnnotations(SquareVertexStyleModel.class);
        xstream.processAnnotations(SymbolStyleModel.class);
        xstream.processAnnotations(TextStyleModel.class);
        xstream.processAnnotations(WMSStyleModel.class);
        xstream.processAnnotations(WMTSStyleModel.class);

        // The symbol store metadata pair follows the same pattern as the datastore collection and
        // its entries above.
        xstream.processAnnotations(SMDCollectionModel.class);
        xstream.processAnnotations(SymbolstoreMetadataModel.class);
    }
}
