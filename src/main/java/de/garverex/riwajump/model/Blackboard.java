package de.garverex.riwajump.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Key-value store in which plugins keep their own data inside the project file. XStream writes it as
 * a properties map of entries (see VConv_Prj_V16_V17, which removes the DEM entry).
 */
public class Blackboard implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * XStream writes this field by name, so renaming it changes the project file format.
     */
    private HashMap<String, Object> properties = new HashMap<String, Object>();
}
