package de.garverex.riwajump.model.version;

import java.io.IOException;

import org.jdom2.Document;

/**
 * New Project Version Recipe (NPVR):
 * <ul><li>copy the AbstractVersionConverter class and implement.
 * <li>Add to the <code>CONVERTERS</code>-Array.
 * </ul>
 *
 */
public interface VersionConverter {

    /** List of all implemented converters */
    public static final VersionConverter[] CONVERTERS = {
        new VConv_Java_5_to_6(),
        new VConv_Prj_V0_V1(),
        new VConv_Prj_V1_V2(),
        new VConv_Prj_V2_V3(),
        new VConv_Prj_V3_V4(),
        new VConv_Prj_V4_V5(),
        new VConv_Prj_V7_V8(),
        new VConv_Prj_V8_V9(),
        new VConv_Prj_V10_V11(),
        new VConv_Prj_V11_V12(),
        new VConv_Prj_V12_V13(),
        new VConv_Prj_V13_V14(),
        new VConv_Prj_V14_V15(),
        new VConv_Prj_V15_V16(),
        new VConv_Prj_V16_V17(),
    };


    /** Does this document need conversion before the JUMP API can read it? */
    boolean needsConversion(Document doc) throws IOException;

    /** Make document readable by JUMP. */
    void convert(Document doc);

    /** The version we start converting from, e.g. 6 when going from 6 to 7, 5 if going from 5 to 6 */
    int oldVersionNumber();

    /** The version we get this time, e.g. 8 when going from 7 to 8 */
    int newVersionNumber();

    /** Returns a human readable name that describes the version of the old file format. */
    String oldVersionName();

    /** Retrieves a JUMP-Document to re-create the parameter <code>doc</code> of <code>convert()</code>. */
    void unconvert(Document doc);
    /**
     * When this is false, unconvert is expected to do nothing.
     */
    boolean supportsUnconvert();
}
