package de.garverex.riwajump.model.search;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Root model for a (cascaded) search option.
 * This model is needed as the user input is only defined once within this object.
 */
@XStreamAlias("rsearch")
public class RootSearchModel extends SearchModel {

    private static final long serialVersionUID = 1L;

    /**
     * The inputs used for filtering.
     * Always defined globally.
     */
    @XStreamAlias("inputs")
    private List<SearchInputModel> inputs = new ArrayList<SearchInputModel>();

    /**
     * List of sub-{@link SearchModel}s linked to this root search.
     */
    @XStreamAlias("subsearches")
    private List<SearchModel> subSearches = new ArrayList<SearchModel>();

    /**
     * List of layer-IDs on which the (sub-)searches will be applied.
     */
    @XStreamAlias("layers")
    private List<String> layers = new ArrayList<String>();

    /**
     * Datastore name for persistence layer
     */
    @XStreamAlias("store")
    private String datastore = "";

    /**
     * The default scale to jump to an object in JUMP.
     */
    @XStreamAlias("scale")
    private int scale = 500;

    /**
     * Search table on BSH for automatic update
     */
    @XStreamAlias("bshSearchTable")
    private String bshSearchTable = "";

    /**
     * Method called after deserialization with XStream. Sets the root search model of all objects of the list
     * {@link #subSearches} to <code>this</code>.
     */
    private Object readResolve() {
        // The parent link in SearchModel is transient and is not restored from XML, so it is set
        // again here. Without this, getRootSearchModel() on every sub search returns null after
        // loading. A RootSearchModel inside subSearches would make this throw.
        Iterator<SearchModel> i = subSearches.iterator();
        while (i.hasNext()) {
            SearchModel s = i.next();
            s.setRootSearchModel(this);
        }

        return this;
    }

    @Override
    public RootSearchModel clone() throws CloneNotSupportedException {
        // The parent copy still shares the list objects, so inputs and subSearches are replaced
        // below. The layers list stays shared and is only ever swapped whole by setLayers.
        RootSearchModel clone = (RootSearchModel) super.clone();

        // clone all inputs
        if (inputs != null) {
            List<SearchInputModel> clonedInputs = new ArrayList<SearchInputModel>();

            Iterator<SearchInputModel> inputIter = inputs.iterator();
            SearchInputModel oldSearchInputModel;
            while (inputIter.hasNext()) {
                oldSearchInputModel = inputIter.next();
                // Each input is copied, so a search value set on the copy does not appear in the
                // original.
                clonedInputs.add(oldSearchInputModel.clone());
            }

            clone.inputs = clonedInputs;
        }

        // clone all subsearches
        if (subSearches != null) {
            List<SearchModel> clonedSubSearches = new ArrayList<SearchModel>();

            Iterator<SearchModel> subSearchIter = subSearches.iterator();
            SearchModel oldSearchModel;
            SearchModel clonedSubSearch;
            while (subSearchIter.hasNext()) {
                oldSearchModel = subSearchIter.next();
                clonedSubSearch = oldSearchModel.clone();
                // The copied sub searches must point at the new root, not the original one.
                clonedSubSearch.setRootSearchModel(clone);

                clonedSubSearches.add(clonedSubSearch);
            }

            clone.subSearches = clonedSubSearches;
        }

        return clone;
    }

    public List<SearchInputModel> getInput() {
        // This returns the live list. Changes made through it fire no event, unlike getSubSearches
        // and getLayers.
        return inputs;
    }

    public void setInput(List<SearchInputModel> inputs) {
        // The argument is copied, so later changes by the caller are not seen here. A null
        // argument throws NullPointerException.
        this.inputs = new ArrayList<SearchInputModel>(inputs);

        // Listeners get their own copy and cannot alter the internal list through the event.
        fireModelChanged("inputs", new ArrayList<SearchInputModel>(inputs));
    }

    /**
     * Adds a new input to the search list.
     * 
     * @param model the model to add
     * @return <code>true</code> if the model was added
     */
    public boolean addInputField(SearchInputModel model) {

        // The list is recreated if it is null, so adding works even when no input list was loaded.
        if(inputs == null){
            
            inputs = new ArrayList<SearchInputModel>();
        }
        
        // The same model may be added twice, because the list does not reject duplicates.
        if (inputs.add(model)) {

            fireModelChanged("inputs_add", model);

            return true;
        }

        return false;
    }

    /**
     * Removes an input from the search list.
     * 
     * @param model the model to remove
     * @return <code>true</code> if the model was removed
     */
    public boolean removeInputField(SearchInputModel model) {
        
        // Only the first element equal to the model is removed. A null list is treated as not
        // found.
        if(this.inputs != null && inputs.remove(model)){

            fireModelChanged("inputs_remove", model);

            return true;
        }

        return false;
    }

    public List<SearchModel> getSubSearches() {
        return Collections.unmodifiableList(this.subSearches);
    }

    public void setSubSearches(List<SearchModel> subSearches) {
        // Entries keep whatever root they already have. Only readResolve and clone set the parent
        // link.
        this.subSearches = new ArrayList<SearchModel>(subSearches);

        fireModelChanged("subSearches", Collections.unmodifiableList(this.subSearches));
    }

    public List<String> getLayers() {
        return Collections.unmodifiableList(this.layers);
    }

    public void setLayers(List<String> layers) {
        this.layers = new ArrayList<String>(layers);

        fireModelChanged("layers", Collections.unmodifiableList(this.layers));
    }

    public String getDatastore() {
        return datastore;
    }

    public void setDatastore(String datastore) {
        this.datastore = datastore;

        fireModelChanged("datastore", datastore);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;

        fireModelChanged("scale", scale);
    }

    public String getBshSearchTable() {
        return bshSearchTable;
    }

    public void setBshSearchTable(String bshSearchTable) {
        this.bshSearchTable = bshSearchTable;

        fireModelChanged("bshSearchTable", bshSearchTable);
    }

    /**
     * Returns <code>this</code>
     */
    @Override
    public RootSearchModel getRootSearchModel() {
        return this;
    }

    /**
     * Not supported.
     */
    @Override
    public void setRootSearchModel(RootSearchModel model) {
        // A root is its own root, so it can never be attached to another one.
        throw new UnsupportedOperationException("Object is of type RootSearchModel. Not possible to set parent search.");
    }
}
