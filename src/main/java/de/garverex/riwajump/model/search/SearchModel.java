package de.garverex.riwajump.model.search;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;

/**
 * Base abstract class for all searches.
 * All subclasses should at least define a name for the search and a description for the GUI.
 */
@XStreamAlias("search")
public abstract class SearchModel extends JumpModel implements Serializable, Comparable<SearchModel> {

    private static final long serialVersionUID = 1L;

    /**
     * The name of this search model. This name must be unique as it will be show to the user.
     */
    @XStreamAlias("name")
    private String name = "";

    /**
     * The description of this search for the GUI.
     */
    @XStreamAlias("desc")
    private String description = "";

    /**
     * The name of the datatype to search on.
     */
    @XStreamAlias("dtname")
    private String datatypeName = "";

    /**
     * The attributes of the datatype, which should be shown as result of the search.
     */
    @XStreamAlias("atts")
    private String[] attributes = new String[0];

    /**
     * The attribute of the search result, which should be used as link on a webpage.
     */
    @XStreamAlias("link")
    private String linkAttribute = "";

    /**
     * The name of the key attribute in the data type to fill the list (only used in list type searches)
     */
    @XStreamAlias("key")
    private String keyAttribute = "";

    /**
     * The name of the attribute to use as value in the list (only used in list type searches).
     * Only this value will be displayed to the user.
     */
    @XStreamAlias("value")
    private String valueAttribute = "";

    /**
     * If this search should be ordered numeric or alphabetically.
     */
    @XStreamAlias("numorder")
    private boolean orderNumeric = false;

    /**
     * The {@link RootSearchModel} this search object belongs to.
     */
    private transient RootSearchModel rootSearchModel = null;

    @Override
    public SearchModel clone() throws CloneNotSupportedException {
        // RootSearchModel overrides this to copy its inputs and sub searches and to re-link them
        // to the copy.
        return (SearchModel) super.clone();
    }

    /**
     * For sorting searches. Two objects are compared alphabetically by their names.
     * 
     * @param obj the object to compare with.
     * @return lexicographical order of {@link #name}
     */
    public int compareTo(SearchModel obj) {
        // The comparison is case-sensitive by character code, so "Zoo" sorts before "apple". A
        // null name on either side throws NullPointerException.
        return getName().compareTo(obj.getName());
    }

    /**
     * This method returns the name of this search to be displayed in GUI.
     * 
     * @return the name of the search model.
     */
    @Override
    public String toString() {
        return getName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;

        fireModelChanged("name", name);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;

        fireModelChanged("description", description);
    }

    public String getDatatypeName() {
        return datatypeName;
    }

    public void setDatatypeName(String datatypeName) {
        this.datatypeName = datatypeName;

        fireModelChanged("datatypeName", datatypeName);
    }

    public String[] getAttributes() {
        // The array itself is returned, so changing its elements alters this model without firing
        // an event.
        return attributes;
    }

    public void setAttributes(String[] attributes) {
        // The array is stored without copying. Later changes by the caller bypass the event.
        this.attributes = attributes;

        fireModelChanged("attributes", attributes);
    }

    public String getLinkAttribute() {
        return linkAttribute;
    }

    public void setLinkAttribute(String linkAttribute) {
        this.linkAttribute = linkAttribute;

        fireModelChanged("linkAttribute", linkAttribute);
    }

    public String getKeyAttribute() {
        return keyAttribute;
    }

    public void setKeyAttribute(String keyAttribute) {
        this.keyAttribute = keyAttribute;

        fireModelChanged("keyAttribute", keyAttribute);
    }

    public String getValueAttribute() {
        return valueAttribute;
    }

    public void setValueAttribute(String valueAttribute) {
        this.valueAttribute = valueAttribute;

        fireModelChanged("valueAttribute", valueAttribute);
    }

    /**
     * Checks, if this search should be ordered numeric.
     * 
     * @return <code>true</code> if the search should be ordered numeric. If <code>false</code> the results will be
     *         sorted alphabetically (default).
     */
    public boolean isOrderNumeric() {
        return orderNumeric;
    }

    /**
     * Defines, if the result should be ordered numeric or alphabetically.
     * 
     * @param orderNumeric <code>true</code> if the search should be ordered numeric. If <code>false</code> the results
     *            will be sorted alphabetically (default).
     */
    public void setOrderNumeric(boolean orderNumeric) {
        this.orderNumeric = orderNumeric;

        fireModelChanged("orderNumeric", orderNumeric);
    }

    /**
     * @return the rootSearchModel the parent {@link RootSearchModel} object.
     */
    public RootSearchModel getRootSearchModel() {
        // This is null until the owning root sets it in readResolve or clone. It is lost on
        // serialization because the field is transient. RootSearchModel returns itself.
        return rootSearchModel;
    }

    /**
     * Sets the parent {@link RootSearchModel}.
     * 
     * @param rootSearchModel the rootSearchModel to set
     */
    public void setRootSearchModel(RootSearchModel rootSearchModel) {
        // RootSearchModel overrides this and always throws.
        this.rootSearchModel = rootSearchModel;
    }
}
