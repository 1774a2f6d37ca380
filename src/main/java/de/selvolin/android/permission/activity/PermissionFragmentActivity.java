package de.selvolin.android.permission.activity;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import de.selvolin.android.permission.PermissionConstants;

import java.util.Arrays;

/**
 * AppCompat activity that calls performTask and then the stored callback for granted permission
 * results.
 */
public class PermissionFragmentActivity extends AppCompatActivity implements PermissionActivity {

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
            // Results are checked in order. With GRANTED, DENIED, both performTask and the
            // callback run once. An empty array runs neither.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // Permission not granted for any reason
                    break;
                }
                // if one permission is granted we try to load
                performTask();
                if( this.executeWhenPermissionGranted != null ) {
                    this.executeWhenPermissionGranted.run();
                }
            }
        }
    }

    /**
     * Hook for subclasses. It runs before the callback for every granted result, so it may run
     * several times for one request.
     */
    public void performTask() {

    }


}
