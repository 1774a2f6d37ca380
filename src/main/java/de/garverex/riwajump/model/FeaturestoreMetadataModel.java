/*
 * Holds the per-layer metadata as a set of plain properties that XStream writes and reads under
 * the short element names given by the annotations. Every setter but one stores the value and then
 * calls fireModelChanged with the field's own name, which JumpModel forwards only when an
 * intelligence is attached. Otherwise nothing is notified. Cloning goes through JumpModel, so a
 * copy starts with no intelligence and fires nothing until one is attached. The copy shares the
 * arrays of the original because Object.clone is shallow.
 */
package de.garverex.riwajump.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * Model contains the metadata for a layer
 * 
 * 
 */
@XStreamAlias("fmd")
public class FeaturestoreMetadataModel extends JumpModel implements Serializable {

    /**
     * Java serialization only restores a stream whose stored value matches this one. The XML form
     * depends on the aliases instead.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Aliases, not field names, decide the XML element names, so renaming an alias stops older
     * saved XML from mapping onto that field.
     */
    @XStreamAlias("name")
    private String strName = "";

    @XStreamAlias("dsname")
    private String strDatastoreName = "";

    @XStreamAlias("dtname")
    private String strDatatypeName = "";

    /**
     * Defaults to null, not an empty array, and the getter returns it unchanged, so callers must
     * handle null.
     */
    @XStreamAlias("atts")
    private String[] arrAttributes = null;

    @XStreamAlias("editInOtherDatatype")
    private boolean bolEditInOtherDatatype = false;

    /**
     * The key-attribute names default to null while the names above default to the empty string,
     * so code reading them must test both cases differently.
     */
    @XStreamAlias("key_att")
    private String strKeyAtt = null;

    @XStreamAlias("key_att_edit")
    private String strKeyAttEdit = null;

    @XStreamAlias("key_att_view")
    private String strKeyAttView = null;

    @XStreamAlias("dtname_edit")
    private String strDatatypeNameEdit = "";

    @XStreamAlias("atts_edit")
    private String[] arrAttributesEdit = null;

    @XStreamAlias("filter")
    private String strFilterText = "";

    /**
     * Both CRS fields start with the same value, "xy".
     */
    @XStreamAlias("crsFrom")
    private String strCRSFrom = "xy";

    @XStreamAlias("crsTo")
    private String strCRSTo = "xy";

    @XStreamAlias("noInsert")
    private boolean bolNoInsert = false;

    @XStreamAlias("restrictGeomType")
    private boolean bolRestrictGeomType = false;

    /**
     * Holds Class objects rather than names, so XStream has to resolve each class when it reads
     * the XML back.
     */
    @XStreamAlias("geomTypes")
    private Class<?>[] arrGeomTypes = null;

    @XStreamAlias("oriTrans")
    private String strOriTrans = null;

    @XStreamAlias("oriAtt")
    private String strOriAtt = null;

    @XStreamAlias("useText")
    private boolean bolUseText = false;

    @XStreamAlias("textAtt")
    private String strTextAtt = null;

    @XStreamAlias("textOriAtt")
    private String strTextOriAtt = null;

    @XStreamAlias("textHeightAtt")
    private String strTextHeightAtt = null;

    @XStreamAlias("textDXAtt")
    private String strTextDXAtt = null;

    @XStreamAlias("textDYAtt")
    private String strTextDYAtt = null;

    /**
     * Its setter, unlike the others, calls no fireModelChanged, so changing it raises no model
     * event.
     */
    @XStreamAlias("textTransInOri")
    private boolean textTransInOri = false;

    @XStreamAlias("order_att")
    private String strOrderAtt = null;

    public String getStrName() {
        return strName;
    }

    /**
     * The field is assigned before the event fires, so a listener that reads the getter sees the
     * new value. There is no equality check, so setting the same value again still fires an event.
     */
    public void setStrName(String strName) {
        this.strName = strName;
        fireModelChanged("strName", strName);
    }

    public String getStrDatastoreName() {
        return strDatastoreName;
    }

    public void setStrDatastoreName(String strDatastoreName) {
        this.strDatastoreName = strDatastoreName;
        fireModelChanged("strDatastoreName", strDatastoreName);
    }

    public String getStrDatatypeName() {
        return strDatatypeName;
    }

    public void setStrDatatypeName(String strDatatypeName) {
        this.strDatatypeName = strDatatypeName;
        fireModelChanged("strDatatypeName", strDatatypeName);
    }

    /**
     * Returns the stored array itself, so changing its elements alters the model without any
     * event.
     */
    public String[] getArrAttributes() {
        return arrAttributes;
    }

    /**
     * Keeps the caller's array by reference without copying, so later changes the caller makes to
     * it show up here unannounced.
     */
    public void setArrAttributes(String[] arrAttributes) {
        this.arrAttributes = arrAttributes;
        fireModelChanged("arrAttributes", arrAttributes);
    }

    public boolean isBolEditInOtherDatatype() {
        return bolEditInOtherDatatype;
    }

    public void setBolEditInOtherDatatype(boolean bolEditInOtherDatatype) {
        this.bolEditInOtherDatatype = bolEditInOtherDatatype;
        fireModelChanged("bolEditInOtherDatatype", bolEditInOtherDatatype);
    }

    public String getStrKeyAtt() {
        return strKeyAtt;
    }

    public void setStrKeyAtt(String strKeyAtt) {
        this.strKeyAtt = strKeyAtt;
        fireModelChanged("strKeyAtt", strKeyAtt);
    }

    public String getStrKeyAttEdit() {
        return strKeyAttEdit;
    }

    public void setStrKeyAttEdit(String strKeyAttEdit) {
        this.strKeyAttEdit = strKeyAttEdit;
        fireModelChanged("strKeyAttEdit", strKeyAttEdit);
    }

    public String getStrKeyAttView() {
        return strKeyAttView;
    }

    public void setStrKeyAttView(String strKeyAttView) {
        this.strKeyAttView = strKeyAttView;
        fireModelChanged("strKeyAttView", strKeyAttView);
    }

    public String getStrDatatypeNameEdit() {
        return strDatatypeNameEdit;
    }

    public void setStrDatatypeNameEdit(String strDatatypeNameEdit) {
        this.strDatatypeNameEdit = strDatatypeNameEdit;
        fireModelChanged("strDatatypeNameEdit", strDatatypeNameEdit);
    }

    /**
     * Returns the same array instance that was set. It may be null.
     */
    public String[] getArrAttributesEdit() {
        return arrAttributesEdit;
    }

    /**
     * Like the other array setter, this keeps the reference, and a null value is stored and passed
     * on in the event.
     */
    public void setArrAttributesEdit(String[] arrAttributesEdit) {
        this.arrAttributesEdit = arrAttributesEdit;
        fireModelChanged("arrAttributesEdit", arrAttributesEdit);
    }

    public String getStrFilterText() {
        return strFilterText;
    }

    public void setStrFilterText(String strFilterText) {
        this.strFilterText = strFilterText;
        fireModelChanged("strFilterText", strFilterText);
    }

    public String getStrCRSFrom() {
        return strCRSFrom;
    }

    public void setStrCRSFrom(String strCRSFrom) {
        this.strCRSFrom = strCRSFrom;
        fireModelChanged("strCRSFrom", strCRSFrom);
    }

    public String getStrCRSTo() {
        return strCRSTo;
    }

    public void setStrCRSTo(String strCRSTo) {
        this.strCRSTo = strCRSTo;
        fireModelChanged("strCRSTo", strCRSTo);
    }

    public boolean isBolNoInsert() {
        return bolNoInsert;
    }

    public void setBolNoInsert(boolean bolNoInsert) {
        this.bolNoInsert = bolNoInsert;
        fireModelChanged("bolNoInsert", bolNoInsert);
    }

    public boolean isBolRestrictGeomType() {
        return bolRestrictGeomType;
    }

    public void setBolRestrictGeomType(boolean bolRestrictGeomType) {
        this.bolRestrictGeomType = bolRestrictGeomType;
        fireModelChanged("bolRestrictGeomType", bolRestrictGeomType);
    }

    public Class<?>[] getArrGeomTypes() {
        return arrGeomTypes;
    }

    /**
     * The array is kept by reference, so the types it lists can be altered outside the model.
     */
    public void setArrGeomTypes(Class<?>[] arrGeomTypes) {
        this.arrGeomTypes = arrGeomTypes;
        fireModelChanged("arrGeomTypes", arrGeomTypes);
    }

    public String getStrOriTrans() {
        return strOriTrans;
    }

    public void setStrOriTrans(String strOriTrans) {
        this.strOriTrans = strOriTrans;
        fireModelChanged("strOriTrans", strOriTrans);
    }

    public String getStrOriAtt() {
        return strOriAtt;
    }

    public void setStrOriAtt(String strOriAtt) {
        this.strOriAtt = strOriAtt;
        fireModelChanged("strOriAtt", strOriAtt);
    }

    public boolean isBolUseText() {
        return bolUseText;
    }

    public void setBolUseText(boolean bolUseText) {
        this.bolUseText = bolUseText;
        fireModelChanged("bolUseText", bolUseText);
    }

    public String getStrTextAtt() {
        return strTextAtt;
    }

    public void setStrTextAtt(String strTextAtt) {
        this.strTextAtt = strTextAtt;
        fireModelChanged("strTextAtt", strTextAtt);
    }

    public String getStrTextOriAtt() {
        return strTextOriAtt;
    }

    public void setStrTextOriAtt(String strTextOriAtt) {
        this.strTextOriAtt = strTextOriAtt;
        fireModelChanged("strTextOriAtt", strTextOriAtt);
    }

    public String getStrTextHeightAtt() {
        return strTextHeightAtt;
    }

    public void setStrTextHeightAtt(String strTextHeightAtt) {
        this.strTextHeightAtt = strTextHeightAtt;
        fireModelChanged("strTextHeightAtt", strTextHeightAtt);
    }

    public String getStrTextDXAtt() {
        return strTextDXAtt;
    }

    public void setStrTextDXAtt(String strTextDXAtt) {
        this.strTextDXAtt = strTextDXAtt;
        fireModelChanged("strTextDXAtt", strTextDXAtt);
    }

    public String getStrTextDYAtt() {
        return strTextDYAtt;
    }

    public void setStrTextDYAtt(String strTextDYAtt) {
        this.strTextDYAtt = strTextDYAtt;
        fireModelChanged("strTextDYAtt", strTextDYAtt);
    }

    public String getStrOrderAtt() {
        return strOrderAtt;
    }

    public void setStrOrderAtt(String strOrderAtt) {
        this.strOrderAtt = strOrderAtt;
        fireModelChanged("strOrderAtt", strOrderAtt);
    }

    public boolean isTextTransInOri() {
        return textTransInOri;
    }

    public void setTextTransInOri(boolean textTransInOri) {
        this.textTransInOri = textTransInOri;
    }

    /**
     * Narrows the return type of JumpModel.clone, which drops the intelligence. Strings are
     * immutable, so sharing them is harmless. The three arrays stay shared with the original,
     * though, so deep independence needs copying them after the call.
     */
    @Override
    public FeaturestoreMetadataModel clone() throws CloneNotSupportedException {
        return (FeaturestoreMetadataModel) super.clone();
    }

}
