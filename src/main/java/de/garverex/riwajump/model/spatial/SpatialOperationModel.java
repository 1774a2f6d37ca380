package de.garverex.riwajump.model.spatial;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;

/**
 * Representation of the most important attributes to perform a spatial operation with JUMP.
 */
@XStreamAlias("spatialOp")
public class SpatialOperationModel extends JumpModel
        implements Serializable, Comparable<SpatialOperationModel> {

    /**
     * The fields carry no XStream aliases, so their Java names become the element names. Renaming
     * a field changes the persisted form.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Name of the Operation.
     */
    private String strName = "SpOp";
    /**
     * ID of the source layer.
     */
    private String strSourceLayerID = null;
    /**
     * Filter for the source layer.
     */
    private String strSourceFilter = null;
    /**
     * How JUMP performs the operation.
     */
    private int intMethod = 0;
    /**
     * The minimum Area for alternative search.
     */
    private double dblMinArea = 0.0;
    /**
     * If error areas should join on a touched edge.
     */
    private boolean bolTouch = true;
    /**
     * If each feature of the source layer should be compared alone.
     */
    private boolean bolFeatureByFeature = false;
    /**
     * The maximum size of the target layers envelope. In squared default
     * system length units.
     */
    private double dblMaxTargetEnvSize = 10000;
    /**
     * The ID of the target layer.
     */
    private String strTargetLayerID = null;
    /**
     * The filter applied to the target layer.
     */
    private String strTargetFilter = null;

    /**
     * Constructor with default name.
     */
    public SpatialOperationModel() {
    }

    /**
     * Constructor with name param.
     * @param _strName The name of this SOperation.
     */
    public SpatialOperationModel(final String _strName) {
        // No event is fired during construction. A null name makes equals on another model and
        // compareTo throw.
        strName = _strName;
    }

    public String getStrName() {
        return strName;
    }

    public void setStrName(String strName) {
        // Every setter fires an event whose property name is the field name.
        this.strName = strName;

        fireModelChanged("strName", strName);
    }

    public String getStrSourceLayerID() {
        return strSourceLayerID;
    }

    public void setStrSourceLayerID(String strSourceLayerID) {
        this.strSourceLayerID = strSourceLayerID;

        fireModelChanged("strSourceLayerID", strSourceLayerID);
    }

    public String getStrSourceFilter() {
        return strSourceFilter;
    }

    public void setStrSourceFilter(String strSourceFilter) {
        this.strSourceFilter = strSourceFilter;

        fireModelChanged("strSourceFilter", strSourceFilter);
    }

    public int getIntMethod() {
        return intMethod;
    }

    public void setIntMethod(int intMethod) {
        this.intMethod = intMethod;

        fireModelChanged("intMethod", intMethod);
    }

    public double getDblMinArea() {
        return dblMinArea;
    }

    public void setDblMinArea(double dblMinArea) {
        this.dblMinArea = dblMinArea;

        fireModelChanged("dblMinArea", dblMinArea);
    }

    public boolean isBolTouch() {
        return bolTouch;
    }

    public void setBolTouch(boolean bolTouch) {
        this.bolTouch = bolTouch;

        fireModelChanged("bolTouch", bolTouch);
    }

    public boolean isBolFeatureByFeature() {
        return bolFeatureByFeature;
    }

    public void setBolFeatureByFeature(boolean bolFeatureByFeature) {
        this.bolFeatureByFeature = bolFeatureByFeature;

        fireModelChanged("bolFeatureByFeature", bolFeatureByFeature);
    }

    public double getDblMaxTargetEnvSize() {
        return dblMaxTargetEnvSize;
    }

    public void setDblMaxTargetEnvSize(double dblMaxTargetEnvSize) {
        // The value is an area, not a side length. The default of 10000 corresponds to an envelope
        // of 100 by 100 units.
        this.dblMaxTargetEnvSize = dblMaxTargetEnvSize;

        fireModelChanged("dblMaxTargetEnvSize", dblMaxTargetEnvSize);
    }

    public String getStrTargetLayerID() {
        return strTargetLayerID;
    }

    public void setStrTargetLayerID(String strTargetLayerID) {
        this.strTargetLayerID = strTargetLayerID;

        fireModelChanged("strTargetLayerID", strTargetLayerID);
    }

    public String getStrTargetFilter() {
        return strTargetFilter;
    }

    public void setStrTargetFilter(String strTargetFilter) {
        this.strTargetFilter = strTargetFilter;

        fireModelChanged("strTargetFilter", strTargetFilter);
    }

    /**
     * Checks, if a SpatialOperationModel with the same name is equal to this object.
     * 
     * @param obj the object to compare with
     * @return <code>true</code> if object is also a SpatialOperationModel with the same name.
     */
    public boolean equals(Object obj) {
        if (obj instanceof SpatialOperationModel) {
            // Equality rests on the name alone, and subclass instances can be equal to this one.
            // If the other model's name is null, this throws NullPointerException.
            return ((SpatialOperationModel) obj).getStrName().equals(strName);
        } else {
            return false;
        }
    }

    /**
     * Hashcode that also represents the name of the SpatialOperationModel.
     * 
     * @return the hash code derived from the name
     */
    public int hashCode() {
        // The hash depends only on the name, matching equals. With a null name the result is 23 *
        // 71 = 1633. Renaming a model stored in a hashed collection makes it unreachable there.
        int hash = 23;
        hash = hash * 71 + (strName != null ? strName.hashCode() : 0);
        return hash;
    }

    /**
     * Compares the names of two SpatialOperationModels with each other.
     * 
     * @param obj the model to be compared with
     * @return Lexicographical difference between the SOModels.
     */
    public int compareTo(SpatialOperationModel obj) {
        // The comparison is case-sensitive, and a null name on either side throws
        // NullPointerException.
        return strName.compareTo(obj.getStrName());
    }

    @Override
    public SpatialOperationModel clone()
            throws CloneNotSupportedException {
        // Nothing extra needs copying, since every field is a primitive or a String.
        return (SpatialOperationModel) super.clone();
    }
}
