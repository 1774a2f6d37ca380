package de.garverex.riwajump.model.version.riwajump;

import java.util.ArrayList;
import java.util.List;

public class RiwaJumpVersionFinder {

    private static final List<RiwaJumpVersion> lstVersions = new ArrayList<RiwaJumpVersion>();

    
    static {
        // The list must stay in ascending main/sub order, because the lookup stops at the first
        // entry above the requested version.
        lstVersions.add(new RiwaJumpVersion(2007, 0, 11));
        lstVersions.add(new RiwaJumpVersion(2008, 0, 11));
        lstVersions.add(new RiwaJumpVersion(2011, 0, 14));
        lstVersions.add(new RiwaJumpVersion(2101, 0, 15));
        lstVersions.add(new RiwaJumpVersion(2200, 0, 16));
        lstVersions.add(new RiwaJumpVersion(2300, 0, 17));
    }


    /** Do not instantiate - use with static methods only. */
    private RiwaJumpVersionFinder() { }


    /**
     * Retrieve Project-Version
     * @param nMainVersion Main Version
     * @param nSubVersion Sub Version
     * @return (-1 if RiwaJump Version can't be found)
     */
    public static final int getProjectVersion4RiwaJumpVersion(int nMainVersion, int nSubVersion) {
        int prj_version = -1;

        for (RiwaJumpVersion rjv : lstVersions) {
            // stop as soon as the list entries are beyond the requested version
            if (rjv.isOlder(nMainVersion, nSubVersion)) {
                return prj_version;
            }
            prj_version = rjv.getProjectVersion();
            if (rjv.isEqual(nMainVersion, nSubVersion)) {
                return prj_version;
            }
        }
        // A request above every entry gets the project version of the last entry, which is 17.
        return prj_version;
    }
}
