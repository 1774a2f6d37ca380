package de.selvolin.android.baumkontrolle.testutil;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's ShadowAbsSpinner reports setSelection(int) to the OnItemSelectedListener at once;
 * a device reports it on the next layout. Screens that set a listener and then select (the tree
 * filter dialog, the status spinner) need the device order. Set for all tests in robolectric.properties.
 */
@Implements(AbsSpinner.class)
public class DeviceSpinner extends ShadowAbsSpinner {

	@RealObject
	private AbsSpinner spinner;

	@Implementation
	@Override
	protected void setSelection(int position) {
		// Calls AbsSpinner's own setSelection, which skips the shadow's immediate listener call;
		// the listener then runs on the next layout.
		reflector(Real.class, spinner).setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface Real {
		@Direct
		void setSelection(int position);
	}
}
