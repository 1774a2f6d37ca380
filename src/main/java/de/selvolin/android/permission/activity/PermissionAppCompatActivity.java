/*
 * AppCompat counterpart of the permission-result handling. A Runnable set through the setter is
 * run for results of requests whose code appears in PermissionConstants.ALL_RESULT_CODES.
 */
package de.selvolin.android.permission.activity;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import de.selvolin.android.permission.PermissionConstants;

import java.util.Arrays;

public class PermissionAppCompatActivity extends AppCompatActivity implements PermissionActivity {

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
            // The loop stops at the first non-granted result, and each granted result before it
            // triggers one run. For example, [granted, denied, granted] runs the Runnable once.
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
