/*
 * Activity base class that runs a Runnable, stored beforehand through the setter, when a
 * permission request comes back. It only reacts to request codes listed in
 * PermissionConstants.ALL_RESULT_CODES, and only for entries reported as granted.
 */
package de.selvolin.android.permission.activity;

import android.app.Activity;
import android.content.pm.PackageManager;

import de.selvolin.android.permission.PermissionConstants;

import java.util.Arrays;

public class PermissionActivityDefault extends Activity implements PermissionActivity {

    // Runnable started call is permission granted
    private Runnable executeWhenPermissionGranted = null ;


    public void setExecuteWhenPermissionGranted(Runnable executeWhenPermissionGranted) {
        this.executeWhenPermissionGranted = executeWhenPermissionGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // do nothing if not resultcode of permission handling
        if( Arrays.binarySearch(PermissionConstants.ALL_RESULT_CODES, requestCode) >= 0 ) {
            // The Runnable runs once for each granted entry up to the first denial. For example,
            // [granted, granted, denied] runs it twice, and an empty array never runs it.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                if( this.executeWhenPermissionGranted != null ) {
                    this.executeWhenPermissionGranted.run();
                }
            }
        }
    }
}
