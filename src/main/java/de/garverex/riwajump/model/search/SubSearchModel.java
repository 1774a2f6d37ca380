package de.garverex.riwajump.model.search;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Search linked to a {@link RootSearchModel}, which holds the inputs.
 */
@XStreamAlias("subsearch")
public class SubSearchModel extends SearchModel {

    /**
     * Explicit, so serialized searches survive a recompile of this class.
     */
    private static final long serialVersionUID = 1L;

}
