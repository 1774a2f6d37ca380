package de.garverex.riwajump.model.version.riwajump;

public class RiwaJumpVersion {

    private final int riwajump_main;
    private final int riwajump_sub;
    private final int riwajump_project;


    public RiwaJumpVersion(int main, int sub, int project) {
        riwajump_main = main;
        riwajump_sub = sub;
        riwajump_project = project;
    }

    public int getMainVersion() {
        return riwajump_main;
    }

    public int getProjectVersion() {
        return riwajump_project;
    }

    public int getSubVersion() {
        return riwajump_sub;
    }

    /**
     * Gets a flag that describes whether the specified version is older than this RiwaJump version.
     * @param main
     * @param sub
     * @return
     */
    public boolean isOlder(int main, int sub) {
        // "Older" means the passed main/sub is below this version. Example: this 2011.0 and the
        // argument 2008.0 give true.
        if (riwajump_main > main) {
            return true;
        }
        // When the main versions are equal, the sub version decides. Equal versions are neither
        // older nor newer.
        return (riwajump_main == main)
                && (riwajump_sub > sub);
    }

    /**
     * Gets a flag that describes whether the specified version is newer than this RiwaJump version.
     * @param main
     * @param sub
     * @return
     */
    public boolean isNewer(int main, int sub) {
        if (riwajump_main < main) {
            return true;
        }
        return (riwajump_main == main)
                && (riwajump_sub < sub);
    }

    /**
     * Gets a flag that describes whether this RiwaJump version is exactly as specified
     * @param main
     * @param sub
     * @return
     */
    public boolean isEqual(int main, int sub) {
        return (riwajump_main == main)
                && (riwajump_sub == sub);
    }

}
