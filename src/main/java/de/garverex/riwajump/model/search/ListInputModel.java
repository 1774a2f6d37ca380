package de.garverex.riwajump.model.search;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Implementation of {@link SearchInputModel} to define an input where a user can choose from a list of values.
 */
@XStreamAlias("listinput")
public class ListInputModel extends SearchInputModel {

    /**
     * Unlike the search models, this value is only meaningful for Java serialization; XStream
     * persists the aliased fields below.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The name of the data type to fill the list.
     */
    @XStreamAlias("dtname")
    private String datatypeName = "";

    /**
     * The name of the key attribute in the data type to fill the list.
     */
    @XStreamAlias("key")
    private String keyAttribute = "";

    /**
     * The name of the attribute to use as value in the list.
     * Only this value will be displayed to the user.
     */
    @XStreamAlias("value")
    private String valueAttribute = "";

    @Override
    public ListInputModel clone() throws CloneNotSupportedException {
        // This class adds no copying of its own, since its three fields are immutable Strings that
        // the copy may share.
        return (ListInputModel) super.clone();
    }

    public String getDatatypeName() {
        return datatypeName;
    }

    public void setDatatypeName(String datatypeName) {
        this.datatypeName = datatypeName;

        // The property name passed to listeners matches the field name, as in every setter here.
        fireModelChanged("datatypeName", datatypeName);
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
}
