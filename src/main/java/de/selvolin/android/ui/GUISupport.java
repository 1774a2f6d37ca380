package de.selvolin.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.selvolin.android.baumkontrolle.R;

/**
 * Static UI helpers; most post to the UI thread so they can be called from background work.
 */
public class GUISupport {
	public static final byte CHECKED_NO = 0;
	public static final byte CHECKED_YES = 1;
	/**
	 * Day-month-year pattern, e.g. 31.12.2020.
	 */
	public static final String DATEFORMAT = "dd.MM.yyyy";

	/**
	 * Fixes the activity to its current orientation, including the reversed variants, so a long
	 * task is not interrupted by rotation.
	 */
	public static void lockOrientation(Activity a) {
		int orientation;

		Display display = ((WindowManager) a.getSystemService(Context.WINDOW_SERVICE))
		    .getDefaultDisplay();
		int rotation = display.getRotation();
		int tempOrientation = a.getResources().getConfiguration().orientation;

		switch (tempOrientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			// Rotations 0 and 90 give normal landscape; 180 and 270 give reverse landscape.
			if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90)) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			// Rotations 0 and 270 give normal portrait; 90 and 180 give reverse portrait.
			if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_270)) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
			break;
		// Square or undefined configurations fall back to landscape.
		default:
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		}

		a.setRequestedOrientation(orientation);
	}

	public static void unlockOrientation(Activity a) {
		a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Safe to call from any thread; the dialog update runs on the UI thread.
	 */
	public static void setTitle(final String title, final Activity activity, final ProgressDialog pd) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
			  pd.setTitle(title);				
			}
		});
	}
	
	public static void setMessage(final String msg, final Activity activity, final ProgressDialog pd) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				pd.setMessage(msg);				
			}
		});
	}
	
  public static void setMessage(final int msgResId, final Activity activity, final ProgressDialog pd) {
    setMessage(activity.getString(msgResId), activity, pd);
  }

  /**
   * Posts via the context's main looper, so no Activity is needed; a null dialog is ignored.
   */
  public static void info(final String msg, Context context, final ProgressDialog pd) {
		// this is no toast: info is used only for flow information. so for the
		// moment use the progressdialog messageflow to also show progress
		
		// this is coupled to a progress dialog, that's why offer a shortcut
		Handler mainHandler = new Handler(context.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// the dialog may be missing
				if (pd != null) {
					pd.setMessage(msg);
				}
			}
		});
	}
  
	public static void info(final int resStringId, final Context context,
	    final ProgressDialog pd) {
		info(context.getString(resStringId), context, pd);
	}

	/**
	 * Posted to the view, so it runs on the UI thread once the view is attached.
	 */
	public static void alertException(final View parent, final Throwable e) {
		// do in gui thread
		parent.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(parent.getContext())
				    .setMessage("Error: " + e.getMessage())
				    .setNeutralButton(R.string.OK, null).show();
			}
		});
	}

	/**
	 * Can be called from any thread; shows a title and message given as resource ids.
	 */
	public static void showDialog(final Activity activity, final int titleResourceId,
	    final int messageResourceId) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showDialog(activity, titleResourceId, null, messageResourceId);
			}
		});
	}

	public static AlertDialog showDialog(Context context, int titleResourceId,
	    CharSequence message) {
		return showDialog(context, titleResourceId, message, 0);
	}

	/**
	 * An explicit message wins over a resource id; with neither, "?" is shown. A title id of 0
	 * means no title.
	 */
	private static AlertDialog showDialog(Context context, int titleResourceId,
	    CharSequence message, int messageResourceId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (titleResourceId != 0) {
			builder.setTitle(titleResourceId);
		}
		if (message != null) {
			builder.setMessage(message);
		} else if (messageResourceId != 0) {
			builder.setMessage(messageResourceId);
		} else {
			builder.setMessage("?");
		}
		builder.setNeutralButton(context.getString(R.string.OK), null);
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	public static void notifyError(Context context, int messageResourceId) {
		// Application context, so the toast does not hold on to an activity.
		Toast toast = Toast.makeText(context.getApplicationContext(),
		    messageResourceId, Toast.LENGTH_SHORT);
		notifyError(toast);
	}

	public static void notifyError(Context context, String message) {
		Toast toast = Toast.makeText(context.getApplicationContext(), message,
		    Toast.LENGTH_SHORT);
		notifyError(toast);
	}

	private static void notifyError(Toast toast) {
		// Shown near the top, 100 pixels down, so it stays clear of content at the bottom.
		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 100); // TODO absolute value is ugly
		toast.show();
	}

  public static void toast(final Activity activity, final int textResId) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(activity.getApplicationContext(), textResId,
            Toast.LENGTH_SHORT).show();
      }
    });
  }
  
	public static void toast(final Activity activity, final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT)
				    .show();
			}
		});
	}

	/**
	 * sets the value of the CheckBox with the given id inside the given root View to
	 * "true" if obj is not null and matches a value of the integer value of 1.
	 * 
	 * @param root
	 *          root view of the checkbox
	 * @param id
	 *          id of the checkbox inside of the root view
	 * @param obj
	 *          Object (supposed to be a Number) to be evaluated by
	 *          {@link #isChecked(Object)}
	 * @return current value of the checkbox
	 */
	public static boolean setChecked(View root, int id, Object obj) {
		boolean checked = GUISupport.isChecked(obj);
		CheckBox cb = (CheckBox) root.findViewById(id);
		cb.setChecked(checked);
		return checked;
	}

	/**
	 * @param obj
	 *          Object (supposed to be a Number)
	 * @return <code>true</code> if obj is not null and has the integer value 1
	 */
	public static boolean isChecked(Object obj) {
		// Throws ClassCastException if obj is not a Number; only exact 1 counts as checked.
		return obj != null && ((Number) obj).intValue() == 1;
	}

	public static byte getCheckedValue(View root, int id) {
		CheckBox cb = (CheckBox) root.findViewById(id);
		return getCheckedValue(cb);
	}

	public static byte getCheckedValue(CheckBox cb) {
		boolean value = cb.isChecked();
		return getCheckedValue(value);
	}

	/**
	 * conversion method to return either 1 or 0 to be used for tag attributes
	 * displayed via checkbox
	 * 
	 * @param value
	 * @return CHECKED_YES for <code>true</code>, CHECKED_NO otherwise
	 */
	public static byte getCheckedValue(boolean value) {
		if (value) {
			return CHECKED_YES;
		} else {
			return CHECKED_NO;
		}
	}
}
