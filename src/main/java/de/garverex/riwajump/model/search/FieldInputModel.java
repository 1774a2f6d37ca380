package de.garverex.riwajump.model.search;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Implementation of {@link SearchInputModel} to define an input where a user types the value.
 */
@XStreamAlias("fieldinput")
public class FieldInputModel extends SearchInputModel {

    /**
     * Fixed so serialized inputs stay readable after a recompile.
     */
    private static final long serialVersionUID = 1L;

}
