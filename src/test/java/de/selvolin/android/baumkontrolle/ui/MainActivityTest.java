/*
 * Starts the app from MainActivity and checks the start screen: the version line, the five main
 * buttons shown, and that the control button starts ProjectLoaderActivity.
 */
package de.selvolin.android.baumkontrolle.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.testutil.AppHost;
import de.selvolin.android.baumkontrolle.ui.project.ProjectLoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithVersionLineAndOpensProjectLoader() {
        MainActivity main = AppHost.startMain();

        String bottom = ((TextView) main.findViewById(R.id.mainbottomtext)).getText().toString();
        // The bottom text must contain the version name and code; if it does not, the assertion
        // message shows the whole line.
        assertTrue(bottom, bottom.contains("0.49 162"));
        for (int id : new int[] { R.id.butControl, R.id.butMap, R.id.butSettings, R.id.butHelp, R.id.butInfo })
            assertTrue(main.findViewById(id).isShown());

        // startMain has already waited out the buttons' double-click guard, so this tap counts.
        main.findViewById(R.id.butControl).performClick();
        assertNotNull(AppHost.nextStarted(main, ProjectLoaderActivity.class));
    }
}
