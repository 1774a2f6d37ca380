package de.selvolin.android.baumkontrolle.testutil;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.ui.GenericToolbarActivity;
import de.selvolin.android.baumkontrolle.ui.helper.AlertViewListItem;
import de.selvolin.android.map.ShapeConverterOnline;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Goes from screen to screen as the system does: the next screen is built from the intent the
 * previous one started, and a finished screen's result goes back to the one that started it.
 */
public final class Screens {

	private Screens() {
	}

	/**
	 * Drops singletons that an earlier test's app left behind, as a new app process has none:
	 * ShapeConverterOnline keeps the first context it got (weakly), FileProvider the folders of the
	 * first app's data directory.
	 */
	public static void newProcess() throws Exception {
		// Private fields are reached by name; a renamed field fails here with
		// NoSuchFieldException.
		Field instance = ShapeConverterOnline.class.getDeclaredField("m_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// The cache is a map the class keeps using, so it is emptied rather than set to null.
		Field paths = FileProvider.class.getDeclaredField("sCache");
		paths.setAccessible(true);
		((Map<?, ?>) paths.get(null)).clear();
	}

	/** Builds and shows the activity of this class that 'from' started last. */
	public static <T extends Activity> T open(Activity from, Class<T> cls) {
		// nextStarted takes intents off the queue, so each started screen can be opened only once.
		Intent intent = AppHost.nextStarted(from, cls);
		assertNotNull(cls.getSimpleName() + " was not started", intent);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Hands the result of the finished 'child' to 'parent', which started it for a result. */
	public static void returnResult(Activity parent, Activity child) {
		// Only a finished child has a result to give.
		assertTrue(child.isFinishing());
		// The child's starting intent lets the shadow find the request code the parent used.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Picks the action with this id from the "more" list of the list screen's bottom toolbar; a user can pick it only while it is enabled. */
	public static void more(GenericToolbarActivity list, int itemId) {
		// Opens the "more" dialog whose list holds the actions.
		list.getBottomToolbar().getMenu().performIdentifierAction(R.id.generic_toolbar_action_more_options, 0);
		ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < options.getAdapter().getCount(); i++)
			if (((AlertViewListItem) options.getAdapter().getItem(i)).id == itemId) {
				// A disabled action fails the test instead of being clicked.
				assertTrue("action not enabled", options.getAdapter().isEnabled(i));
				shadowOf(options).performItemClick(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		throw new AssertionError("no such action");
	}

	/**
	 * Idles the main looper, 20 ms of its clock at a time (delayed posts and list layout run too),
	 * until the condition holds, at most 5 s: loaders, AsyncTasks and executors run on background
	 * threads, some of them filling adapters there, so a check that throws counts as not yet.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is wall-clock time, while the looper's clock moves 20 ms per pass.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			RuntimeException last = null;
			try {
				if (condition.getAsBoolean())
					return;
			} catch (RuntimeException e) {
				// Keeps the last failure so that a timeout reports it as its cause.
				last = e;
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out", last);
			try {
				// Gives background threads real time to run between passes.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Runs the action, which ends in a reload of the list (an update's finish restarts its loader),
	 * and waits for what a user waits for: the list showing the reloaded rows, none of the row
	 * objects it held before and laid out. A row ticked before the reload lands is dropped by it.
	 */
	public static void waitForReload(ListView list, Runnable action) {
		// Holds the row objects themselves; they are compared by identity below.
		List<Object> before = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			before.add(list.getAdapter().getItem(i));
		action.run();
		waitFor(() -> {
			Adapter rows = list.getAdapter();
			for (int i = 0; i < rows.getCount(); i++)
				for (Object old : before)
					if (old == rows.getItem(i))
						return false;
			// A pending layout means the new rows are not on screen yet.
			return !list.isLayoutRequested();
		});
	}
}
