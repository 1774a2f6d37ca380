package de.garverex.riwajump.model.search;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;

/**
 * Abstract base class for search input models
 */
public abstract class SearchInputModel extends JumpModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The attribute to search by value.
     */
    @XStreamAlias("att")
    private String attribute = "";

    /**
     * The name displayed in GUIs.
     */
    @XStreamAlias("name")
    private String name = "";

    /**
     * The search value given by the user.
     */
    private transient Object searchValue = null;

    @Override
    public SearchInputModel clone() throws CloneNotSupportedException {
        return (SearchInputModel) super.clone();
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;

        fireModelChanged("attribute", attribute);
    }

    /**
     * 
     * This method returns the name to be displayed in GUI.
     * 
     * @return the name of the search input.
     */
    @Override
    public String toString() {
        // This returns the display name as is, which is null after setName(null).
        return this.name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;

        fireModelChanged("name", name);
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the search value given by the user.
     * 
     * @return the searchValue
     */
    public Object getSearchValue() {
        return searchValue;
    }

    /**
     * Sets the searchValue chosen by the user.
     * 
     * @param searchValue the searchValue to set
     */
    public void setSearchValue(Object searchValue) {
        // Unlike the other setters, no event is fired, and the value is not persisted.
        this.searchValue = searchValue;
    }
}
