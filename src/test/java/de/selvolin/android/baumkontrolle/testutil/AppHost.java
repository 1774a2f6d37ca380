package de.selvolin.android.baumkontrolle.testutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import java.util.concurrent.TimeUnit;

import de.selvolin.android.baumkontrolle.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host as a user does, from MainActivity.
 */
public final class AppHost {

	private AppHost() {
	}

	/**
	 * Robolectric's user environment has no external storage volume, which
	 * Environment.isExternalStorageManager() asks for; a device has one.
	 */
	public static MainActivity startMain() {
		// Registers the default external directory as a volume so MainActivity's storage check
		// runs as it does on a device.
		ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity ends the process on any uncaught exception; the test runner must go on.
		Thread.setDefaultUncaughtExceptionHandler(null);
		// a user's first tap comes later than the buttons' 1 s double-click guard
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return main;
	}

	/** The next activity that 'from' started of the given class, or null. */
	public static Intent nextStarted(Activity from, Class<?> cls) {
		// Runs posted work first, so a start queued by a click is recorded.
		ShadowLooper.idleMainLooper();
		Intent next;
		// Each call takes the intent off the queue; intents of other classes met before the match
		// are dropped and later calls will not see them.
		while ((next = Shadows.shadowOf(from).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName()))
				return next;
		}
		return null;
	}
}
