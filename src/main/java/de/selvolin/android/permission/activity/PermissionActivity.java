package de.selvolin.android.permission.activity;

/**
 * An activity that runs a callback once a permission it requested has been granted.
 */
public interface PermissionActivity {

	/**
	 * Receives the work to run once the requested permission has been granted.
	 */
	void setExecuteWhenPermissionGranted(Runnable executeWhenPermissionGranted);
}
