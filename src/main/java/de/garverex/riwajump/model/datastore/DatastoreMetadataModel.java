/*
 * Describes one datastore by a fixed name, a changeable data or feature name and optional
 * serializable parameters, and announces each setter change through fireModelChanged. Instances
 * sort by name and can be cloned, and the parameter map is handed out only as a read-only view.
 */
package de.garverex.riwajump.model.datastore;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@XStreamAlias("dmd")
public class DatastoreMetadataModel extends JumpModel implements Serializable, Cloneable, Comparable<DatastoreMetadataModel> {
    

    
    /** Erforderlich bei serializable-Klassen */
    private static final long serialVersionUID = 1L;
    
    /** Optionaler Name in der internen unveränderlichen Form */
    @XStreamAlias("name")
    private String name = null;
    
    /** Optionaler Name, Featurename in der veränderlichen Form */
    @XStreamAlias("datname")
    private String dataName = null;
    
    /** Optionale Parameter */
    private Map<String,Serializable> params = null;
    
    public DatastoreMetadataModel(){
    }
    
    public DatastoreMetadataModel(String aName) {
        this(aName, null);
    }
    
    public DatastoreMetadataModel(String aName, String aDataName) {
        name = aName;
        dataName = aDataName;
    }
    
    public DatastoreMetadataModel clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the params map with the original
        // until either side calls setParams, which puts a new map in place.
        return (DatastoreMetadataModel) super.clone();
    }
    
    public final int compareTo(DatastoreMetadataModel obj) {
        // Orders by name only; both names must be non-null, otherwise a NullPointerException is
        // thrown.
        return this.getName().compareTo(obj.getName());
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String aName) {
        name = aName;
        fireModelChanged("name", aName);
    }
    
    public String getDataName() {
        return dataName;
    }
    
    public void setDataName(String aDataName) {
        dataName = aDataName;
        fireModelChanged("dataName", aDataName);
    }
    
    public Map<String,Serializable> getParams() {
        if (params == null) {
            // With no parameters set, an immutable empty map is returned instead of null.
            return Collections.<String,Serializable>emptyMap();
        }
        return Collections.unmodifiableMap(params);
    }
    
    public void setParams(Map<String,Serializable> aParams) {
        // The map is copied, so later edits to the caller's map don't reach this model, and views
        // handed out earlier keep showing the old contents.
        params = new HashMap<String,Serializable>(aParams);
        fireModelChanged("params", Collections.unmodifiableMap(params));
    }

}
