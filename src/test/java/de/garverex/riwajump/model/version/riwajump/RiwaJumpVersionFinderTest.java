/*
 * Checks the mapping from a program version, given as major and minor number, to a project
 * version: 2400.1 still gives 17, and 2006.0, before any listed version, gives -1.
 */
package de.garverex.riwajump.model.version.riwajump;

import static de.garverex.riwajump.model.version.riwajump.RiwaJumpVersionFinder.getProjectVersion4RiwaJumpVersion;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RiwaJumpVersionFinderTest {

    @Test
    public void findsTheProjectVersionOfTheLastProgramVersionNotAfterTheGivenOne() {
        assertEquals(14, getProjectVersion4RiwaJumpVersion(2011, 0));
        assertEquals(11, getProjectVersion4RiwaJumpVersion(2009, 3));
        assertEquals(17, getProjectVersion4RiwaJumpVersion(2300, 0));
        assertEquals(17, getProjectVersion4RiwaJumpVersion(2400, 1));
        assertEquals(-1, getProjectVersion4RiwaJumpVersion(2006, 0));
    }
}
