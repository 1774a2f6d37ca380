package de.selvolin.android.baumkontrolle.testutil;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.os.Bundle;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric drops the activities a TaskStackBuilder starts; a device starts them as
 * Activity.startActivities does, so they show up as started activities.
 * Set for all tests in robolectric.properties.
 */
@Implements(TaskStackBuilder.class)
public class ShadowTaskStackBuilder {
	@RealObject
	private TaskStackBuilder mReal;

	@Implementation
	protected void startActivities(Bundle options, UserHandle user) {
		// Reads a private field by name; a renamed field fails here.
		Context source = ReflectionHelpers.getField(mReal, "mSourceContext");
		// Options are passed on and the user is not used; the starts are recorded on the source
		// context, so getNextStartedActivity finds them.
		source.startActivities(mReal.getIntents(), options);
	}
}
