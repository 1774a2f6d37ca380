/*
 * Keeps an ordered list of datastore metadata entries and reports every change to it through
 * fireModelChanged, with a separate event name for set, add, remove and clear. Readers only get
 * read-only views of the list, so each change must go through the methods here to be announced.
 */
package de.garverex.riwajump.model.datastore;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@XStreamAlias("dmdcol")
public class DMDCollectionModel extends JumpModel implements Serializable {
    
    /** Erforderlich bei serializable-Klassen */
    private static final long serialVersionUID = 1L;
    
    /** Liste der Datastore-Metadaten */
    @XStreamAlias("dmdlist")
    private List<DatastoreMetadataModel> datastoreMDM = new ArrayList<DatastoreMetadataModel>();
    
    public DMDCollectionModel() {
    }

    public List<DatastoreMetadataModel> getDatastoreMDM() {
        // A null field is replaced by an empty list first, so callers never receive null.
        if (datastoreMDM == null) datastoreMDM = new ArrayList<DatastoreMetadataModel>();
        return Collections.unmodifiableList(datastoreMDM);
    }
    
    public void setDatastoreMDM(List<DatastoreMetadataModel> aDatastoreMDM) {
        // Copies the given list, so later edits to the caller's list are not seen here; a null
        // argument throws NullPointerException.
        datastoreMDM = new ArrayList<DatastoreMetadataModel>(aDatastoreMDM);
        fireModelChanged("datastoreMDM", Collections.unmodifiableList(datastoreMDM));
    }

    public boolean addDatastoreMDModel(DatastoreMetadataModel aDMDModel) {
        if (datastoreMDM == null) datastoreMDM = new ArrayList<DatastoreMetadataModel>();
        if (datastoreMDM.add(aDMDModel)) {
            fireModelChanged("datastoreMDM_add", aDMDModel);
            return true;
        } else {
            return false;
        }
    }
    
    public boolean removeDatastoreMDModel(DatastoreMetadataModel aDMDModel) {
        if (datastoreMDM == null) return false;
        // Removes only the first matching element, so an entry that was added twice stays in the
        // list once and only one event fires.
        if (datastoreMDM.remove(aDMDModel)) {
            fireModelChanged("datastoreMDM_remove", aDMDModel);
            return true;
        } else {
            return false;
        }
    }
    
    public void clearList() {
        if (datastoreMDM != null) {
            datastoreMDM.clear();
            fireModelChanged("datastoreMDM_clear", null);
        }
    }

}
