/*
 * Static helpers for the UI that keep no state of their own: reading feature attributes with
 * fallbacks for null, converting between the display date form dd.MM.yyyy and the database form
 * yyyy-MM-dd HH:mm:ss, reading boolean project settings from the default shared preferences,
 * wiring toolbar stubs with click and tooltip long-click listeners, and starting the tree, tree
 * group and list screens. Detail navigation runs from startDetailView, which picks the screen from
 * the Type attribute, through the Feature overload to the String overload that builds and sends
 * the intent. Toolbars are set up with inflateToolbar first, and updateToolbarSelectedIcon then
 * keeps the select, delete and edit buttons in step with the current selection.
 */
package de.selvolin.android.baumkontrolle.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.ui.general.KennungslistenActivity;
import de.selvolin.android.baumkontrolle.ui.tree.TreeDetailActivity;
import de.selvolin.android.baumkontrolle.ui.tree.TreeGroupDetailActivity;
import de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.FeatureSchema;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.feature.provider.QueryData;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GeneralUtils {
	/**
	 * Fragment tag the date dialog is shown under, so a caller can find it again through the same
	 * FragmentManager.
	 */
	public static final String CONTROL_DATE_PICKER_FRAGMENT = "CONTROL_DATE_PICKER_FRAGMENT";
    private static final String LOG_TAG = GeneralUtils.class.getName();
    private static final String CONNECTION_SHORT = "conn";
	
	private static final Map<Integer, String> sTaskStatusIdTextConvertions = null;

	/**
	 * Passes the IDs of the given features, in list order, to a new date picker dialog. The title
	 * is added only when it is neither null nor empty. An empty list still opens the dialog, with
	 * an empty ID array.
	 */
	public static void showFeatureDateDialog(List<Feature> features, FragmentManager manager, String featureDateAttributeName, String title) {
		DatePickerDialogFragment dateDialog = new DatePickerDialogFragment();

		Bundle bundle = new Bundle();
		int i = 0;
		String[] ids = new String[features.size()];
		for (Feature f : features) {
			ids[i++] = f.getID();
		}
		bundle.putStringArray("de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment.feature_id_array", ids);

		if (!TextUtils.isEmpty(title))
			bundle.putString("de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment.title", title);

		dateDialog.setArguments(bundle);
		dateDialog.show(manager, CONTROL_DATE_PICKER_FRAGMENT);
	}

	/**
	 * Returns -1 for a missing feature or a null attribute. Otherwise it parses the attribute's
	 * text, so "12" gives 12, while text such as "1.5" throws NumberFormatException to the caller.
	 */
	public static int getSecureFeatureValueInt(Feature f, String attrib) {
		if (f == null)
			return -1;

		Object value = f.getAttribute(attrib);
		if (value == null)
			return -1;

		return Integer.parseInt(value.toString());
	}

	/**
	 * Only java.util.Date values are formatted, with a two-digit day and month and a four-digit
	 * year. Any other type, a null value or a null feature gives an empty string.
	 */
	public static String getSecureFeatureValueDate(Feature f, String attrib) {
		if (f == null)
			return "";

		Object value = f.getAttribute(attrib);
		if (value == null)
			return "";

		if (value instanceof Date == false)
			return "";

		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
		return sdf.format( (Date) value);
	}


	/**
	 * Clones the feature with clone(true) and gives the copy's schema the new table name, so the
	 * copy is tied to that table. Returns null for a null feature or an empty table name.
	 */
	public static Feature cloneFeature(Feature fp, String schemaTableName) {
		if (fp == null)
			return null;

		if (TextUtils.isEmpty(schemaTableName))
			return null;

		Feature cloneFeature = fp.clone(true);
		FeatureSchema schema = cloneFeature.getSchema();
		schema.setName(schemaTableName);
		cloneFeature.setSchema(schema);

		return cloneFeature;
	}

	
    /**
     * Looks up setBackground by reflection. If it is missing or its call fails, it tries
     * setBackgroundDrawable, and if that fails too the background stays as it was. A null view is
     * ignored.
     */
    public static void setViewBackgroundDrawable(View v, Drawable background){
    	if (v == null){
    		return;
    	}

    	try {
            final Method m = v.getClass().getMethod("setBackground", new Class[] { Drawable.class });
            m.invoke(v, new Object[] { background });
    	} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // setBackground not usable. Fall back to setBackgroundDrawable
            try {
                final Method m = v.getClass().getMethod("setBackgroundDrawable", new Class[] { Drawable.class });
                m.invoke(v, new Object[] { background });
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e1) {
            }
    	}
    }

    
    /**
     * Joins the first and last names from the connection preferences. The space is added only
     * after a non-empty first name, so a last name alone has no leading space, a first name alone
     * keeps a trailing space, and neither gives "".
     */
    public static String getCurrentuser(Context ctx){
		StringBuilder currentUser = new StringBuilder();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (sharedPreferences == null){
			return "";
		}
		currentUser.append(sharedPreferences.getString( "de.selvolin.pref." + CONNECTION_SHORT + ".usr_first_name", ""));
		if (currentUser.length() > 0){
			currentUser.append(" ");
		}
		currentUser.append(sharedPreferences.getString( "de.selvolin.pref." + CONNECTION_SHORT + ".usr_name", ""));
		return currentUser.toString();
    }

    /**
     * Returns the attribute's toString(), or "" when the feature or the value is null.
     */
    public static String getSecureFeatureValueString(Feature f, String attrib){
    	if (f == null){
    		return "";
    	}        	
    	Object value = f.getAttribute(attrib);
    	if (value == null){
    		return "";
    	}   
    	return value.toString();
    }

	/**
	 * The setting helpers here read booleans from the default preferences by resource key. This
	 * one falls back to true when the key was never stored, and the other three fall back to
	 * false.
	 */
	public static boolean useStammumfang(Context ctx) {
  		SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return spref.getBoolean(ctx.getResources().getString(R.string.project_settings_common_tree_coverage_key), true);
	}

	public static boolean useAlphaNumTastaturForPlakettencode(Context ctx) {
		SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return spref.getBoolean(ctx.getResources().getString(R.string.project_settings_common_keyboard_plakettencode_key), false);
	}

	public static boolean useTreeNumberInTreeGroupAsPercent(Context ctx) {
		SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return spref.getBoolean(ctx.getResources().getString(R.string.project_settings_common_treegroup_use_percent_key), false);
	}

	public static boolean showDetailView(Context ctx) {
    	SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sPref.getBoolean(ctx.getResources().getString(R.string.project_settings_common_detail_view_key), false);
	}
	
	/**
	 * Writes the boolean only when the key is absent, so a value that is already stored is never
	 * overwritten. apply() writes asynchronously and does not block the caller.
	 */
	public static void setPreferenceDefault(Context ctx, int resKey, boolean bval){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		String key = ctx.getResources().getString(resKey);
		if (sp.contains(key)){
			return;
		}
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, bval);
		editor.apply();
	}
	
	
    /**
     * StateListDrawable uses the first state set that matches, so the selected drawable must be
     * added before the empty set. The empty set matches every state and becomes the default, which
     * makes frameIDpressed the image for any unselected state.
     */
    public static StateListDrawable createTabSelector(Context ctx, int frameID, int frameIDpressed){
        StateListDrawable sld = new StateListDrawable();

		sld.addState(new int[] {android.R.attr.state_selected}, ContextCompat.getDrawable(ctx, frameID));

        sld.addState(new int[] {}, ContextCompat.getDrawable(ctx, frameIDpressed));

        return sld;
    }
    
	/**
	 * Returns the "images" folder under the app's internal files directory, creating it and any
	 * missing parents first.
	 */
	public static File getPictureSaveFolder(Context ctx, boolean forDatabase, boolean forSettings) {
		File result = new File(ctx.getFilesDir(), "images");
		if (!result.exists())
			result.mkdirs();
 	    return result;
	}
	
	public static void resetPictureSaveFolder(){
		
	}

	/**
	 * Hands the toolbar's own menu to ActionAlwaysMenuInflater together with the user-allowed
	 * flag.
	 */
	public static void inflateToolbarMenu(int menuRes, Toolbar toolbar, MenuInflater menuinflator, boolean isUserAllowed) {
		ActionAlwaysMenuInflater.inflate(menuinflator, menuRes, toolbar.getMenu(), isUserAllowed);
	}
	
	/**
	 * The default long-click listener shows a tooltip toast for the pressed child's ID and tag
	 * text. For the select button, that tag is set by setSelectDeselectTooltip.
	 */
	public static ViewGroup inflateToolbar(View view, int subbarID, int layoutID, View.OnClickListener listener) {
		final Context context = view.getContext();
		return inflateToolbar(view, subbarID, layoutID, listener, new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Object obj = v.getTag();
				String tag = "";
				if (obj != null){
					tag = obj.toString();
				}
				return GeneralUtils.showTooltipToast(context, v.getId(), tag);
			}
		});
	}

	/**
	 * As above, with the given long-click listener on each direct child instead of the tooltip.
	 */
	public static ViewGroup inflateToolbar(View view, int subbarID, int layoutID, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
		// Returns null when the stub is not found or when the inflated root is not a ViewGroup. An
		// inflated ViewStub removes itself from the hierarchy, so a second call on the same view
		// returns null. Only direct children get the listeners.
		ViewStub stub = (ViewStub) view.findViewById(subbarID);
		if (stub == null) {
			return null;
		}
		stub.setLayoutResource(layoutID);
		View v = stub.inflate();
		if (v instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup) v;
			for (int i=0; i<vg.getChildCount(); i++) {
				vg.getChildAt(i).setOnClickListener(listener);
				vg.getChildAt(i).setOnLongClickListener(longClickListener);
			}
			return vg;
		}
		return null;
	}

	/**
	 * The select button shows "selected/total", for example "2/5". Delete needs at least one
	 * selected item, and edit needs exactly one. Buttons the toolbar lacks are skipped, and a null
	 * toolbar (not inflated yet) changes nothing.
	 */
	public static void updateToolbarSelectedIcon(View toolbar, int selectId, int deleteId, int editId, int selectedItems, int totalItems) {
		if (toolbar == null) {
			return;
		}
		// The select view is cast to TextView, so it must be one. Its tag becomes the "select"
		// tooltip when nothing is selected and the "deselect" tooltip otherwise.
		View icon = toolbar.findViewById(selectId);
		if (icon != null) {
			((TextView) icon).setText(selectedItems + "/" + totalItems);
			setSelectDeselectTooltip(toolbar.getContext(), icon, selectedItems == 0);
		}
		icon = toolbar.findViewById(deleteId);
		if (icon != null) {
			icon.setEnabled(selectedItems > 0);
		}
		icon = toolbar.findViewById(editId);
		if (icon != null) {
			icon.setEnabled(selectedItems == 1);
		}
	}

	/**
	 * Returns false with no toast when TooltipTranslator has no text, which leaves the long click
	 * unhandled. Otherwise it shows a short toast at the top centre and returns true.
	 */
	public static boolean showTooltipToast(Context context, int id, String objectTag) {
		String text = TooltipTranslator.getTooltip(context, id, objectTag);
		if (text == null) {
			return false;
		}
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
		return true;
	}
	
	public static void setSelectDeselectTooltip(Context ctx, View view, boolean selectalltext) {		
		if (ctx == null) return;
		if (view == null) return;
		if (selectalltext){
			view.setTag(ctx.getString(R.string.tooltip_select));			
		} else {
			view.setTag(ctx.getString(R.string.tooltip_deselect));			
		}
	}

	/**
	 * Only permissions[0] decides whether a rationale is shown, so the array must not be empty.
	 * When a rationale is due, a dialog shows info and the request starts only after OK. Otherwise
	 * the request runs at once, and the result arrives in the activity's permission callback under
	 * requestcode.
	 */
	public static void requestPermissions(final Activity activity, final String[] permissions, final int requestcode, String info){
		// Final copies let the anonymous OK listener use the arguments.
		final Activity factivity = activity;
		final int frequestcode = requestcode;
		final String[] fpermissions = permissions;

		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
			new AlertDialog.Builder(activity)
					.setTitle("Information")
					.setMessage(info)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(factivity, fpermissions, frequestcode);
						}
					})
					.show();
		} else {
			ActivityCompat.requestPermissions(activity, permissions, requestcode);
		}

	}

	/**
	 * Builds a fingerprint string from the attributes, skipping those whose names
	 * match the ignorable list case-insensitively.
	 */
	public static String getFeatureFingerprint(Feature fp, String ignorable[]) {
		// ignorables are matched by attribute name
		String data = "";
		int i, z;
		if (fp == null) {
			return "";
		}
		Object temp;
		float double_value = 0;
		FeatureSchema sch = fp.getSchema();
		boolean ignore = false;
		String val;
		// The buffer has one slot per ignorable name; only the slots filled by matched names are
		// checked.
		IntBuffer ibuf = IntBuffer.allocate(ignorable.length);

		// For each ignorable name, only the first attribute whose name matches it
		// case-insensitively is recorded.
		for (String ignorable1 : ignorable) {
			for (i = 0; i < sch.getAttributeCount(); i++) {
				if (sch.getAttributeName(i).equalsIgnoreCase(ignorable1)) {
					ibuf.put(i);
					break;
				}
			}
		}

		if (fp == null)
			return null;

		Object args[] = fp.getAttributes();
		if (args == null) {
			return null;
		}

		// Index i selects both the value and its schema name, so the attribute array must follow
		// schema order. A null or empty value adds "empty" plus its index with no separator, for
		// example "empty2". Other values add "name=value; ".
		for (i = 0; i < args.length; i++) {
			temp = args[i];
			ignore = false;
			for (z = 0; z < ibuf.position(); z++) {
				if (i == ibuf.get(z)) {
					ignore = true;
					break;
				}
			}
			if (!ignore) {
				if (temp == null || TextUtils.isEmpty(temp.toString())) {
					data = data + "empty" + i;
				} else {
					val = temp.toString();

					// Matches plain decimals such as "-12", ".5" or "3.0". Exponent forms and a
					// trailing dot like "5." are kept as text.
					if (val.matches("[-+]?[0-9]*\\.?[0-9]+")) {
						// The value goes through float before rounding to two decimals in the
						// default locale, so "3.14159" and "3.14" both give "3.14" and compare
						// equal in the fingerprint.
						double_value = (float) Double.parseDouble(val);
						val = String.format("%.2f", double_value);
						data = data + sch.getAttributeName(i) + "=" + val + "; ";
					} else {
						data = data + sch.getAttributeName(i) + "=" + temp.toString() + "; ";
					}
				}
			}
		}

		return data;
	}


	/**
	 * Parses dd.MM.yyyy as midnight in the default time zone and returns epoch milliseconds.
	 * Unparseable text prints the stack trace and returns 0.
	 */
	public static long getStringTimeInMilliSeconds(String datestring) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
		try {
			Date mydate = sdf.parse(datestring);
			return mydate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Joins a display date and an HH:mm:ss time into the database form. Output uses Locale.US so
	 * the digits stay ASCII. Unparseable input gives "".
	 */
	public static String getDBStringTimeFromStandardTime(String date, String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
		SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try {
			Date mydate = sdf.parse(date+ " "+ time);
			return output.format(mydate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Formats the current device time in the database form.
	 */
	public static String getDBStringTimeFromCurrentDate() {
		SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		Date mydate = Calendar.getInstance().getTime();
		return output.format(mydate);
	}


	/**
	 * A null calendar throws here, whereas getDateAsString maps a null date to "".
	 */
	public static String getCalendarAsString(Calendar currentCal) {
		Date currentDate = currentCal.getTime();
		return getDateAsString(currentDate);
	}

	public static String getDateAsString(Date currentDate) {
		if (currentDate == null) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
		return sdf.format(currentDate);
	}

	/**
	 * Parses the database form with the default locale. Any failure, including null input, returns
	 * null instead of throwing.
	 */
	public static Date convertToDate(String input) {
		Date date = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		try {
			date = dateFormat.parse(input);
		} catch (Exception e) {
		}
		return date;
	}



	/**
	 * Queries the table for rows whose Guid equals ref, fetching only the listed attributes. It
	 * keeps the first row, or null when none match, and then closes the iterator.
	 */
	public static Feature getSimpleFeatureFromTableWithID(Context ctx, String table, String ref, String[] attrs) {
		Feature res = null;
		LocalFeatureProvider featureProvider = new LocalFeatureProvider();
		QueryData qd = new QueryData();
		qd.setTable(table);
		qd.setAttributes(attrs);
		qd.setFilter( NLSearchSupport.Is("Guid", ref) );
		FeatureIterator result = featureProvider.queryFeatures(ctx, qd);
		while (result.hasNext()) {
			res = result.next();
			break;
		}
		result.close();
		return res;
	}

	/**
	 * Opens the list screen for the given list type; its result comes back through
	 * onActivityResult with requestCode.
	 */
	public static void startKennlisteWithResult(Activity activity, int klType, int requestCode) {
		Intent aIntent = new Intent(activity, KennungslistenActivity.class);
		aIntent.putExtra("EXTRA_KEY_KENNUNGSLISTE_TYPE", klType);
		activity.startActivityForResult(aIntent, requestCode);
	}

	// shows either the tree or the tree group detail view
	public static void startDetailView(Activity activity, Feature f, int requestcode) {
		if (f == null)
			return;

		// A missing Type opens the tree screen. A positive Type, for example 2, opens the group
		// screen, and zero or negative opens the tree screen. Type must be stored as an Integer,
		// or the cast throws.
		if (f.getAttribute("Type") == null) {
			// Tree
			showTreeDetailActivity(activity, f, requestcode);
		} else {
			int type = (Integer) f.getAttribute("Type");

			if (type > 0) {
				// treegroup
				showTreeGroupDetailActivity(activity, f, requestcode);
			} else {
				// tree
				showTreeDetailActivity(activity, f, requestcode);
			}
		}


	}



	/**
	 * Passes the ID and the Number and Tag texts to the String overload. The null branch gives an
	 * empty ID and title parts.
	 */
	private static void showTreeGroupDetailActivity(Activity activity, Feature f, int requestcode) {
		if (f != null) {
			showTreeGroupDetailActivity(activity, f.getID(), getSecureFeatureValueString(f, "Number"), getSecureFeatureValueString(f, "Tag"), requestcode);
		} else {
			showTreeGroupDetailActivity(activity, "", "", "", requestcode);
		}
	}

	/**
	 * The group screen, like the tree screen, takes the ID as a String, null when empty.
	 */
	private static void showTreeGroupDetailActivity(Activity activity, String _id, String treenr, String arbo, int requestcode) {
		String tree_id = null;
		Intent intent = new Intent(activity, TreeGroupDetailActivity.class);
		if (!TextUtils.isEmpty(_id)) {
			tree_id = _id;
		}
		// An empty ID is sent as null.
		intent.putExtra("EXTRA_KEY_DETAIL_TREE_ID", tree_id);
		intent.putExtra("EXTRA_KEY_DETAIL_TITLE", activity.getResources().getString(R.string.treelist_listitem_title, treenr, arbo));
		intent.putExtra("EXTRA_KEY_DETAIL_SUBTITLE", "");
		// A request code of -1 starts the screen without asking for a result, and any other code
		// goes to startActivityForResult. The slide animation is set after the start call so that
		// it applies to this transition.
		if (requestcode == -1) {
			activity.startActivity(intent);
		} else {
			activity.startActivityForResult(intent, requestcode);
		}
		activity.overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);

	}

	private static void showTreeDetailActivity(Activity activity, Feature f, int requestcode) {

		if (f != null) {
			showTreeDetailActivity(activity, f.getID(), getSecureFeatureValueString(f, "Number"), getSecureFeatureValueString(f, "Tag"), requestcode);
		} else {
			showTreeDetailActivity(activity, "", "", "", requestcode);
		}
	}

	/**
	 * Same intent extras, request-code rule and animation as the group version, but it opens the
	 * tree screen.
	 */
	private static void showTreeDetailActivity(Activity activity, String _id, String treenr, String arbo, int requestcode) {
		String tree_id = null;
		Intent intent = new Intent(activity, TreeDetailActivity.class);
		if (!TextUtils.isEmpty(_id)) {
			tree_id = _id;
		}
		intent.putExtra("EXTRA_KEY_DETAIL_TREE_ID", tree_id);
		intent.putExtra("EXTRA_KEY_DETAIL_TITLE", activity.getResources().getString(R.string.treelist_listitem_title, treenr, arbo));
		intent.putExtra("EXTRA_KEY_DETAIL_SUBTITLE", "");
		if (requestcode == -1) {
			activity.startActivity(intent);
		} else {
			activity.startActivityForResult(intent, requestcode);
		}
		activity.overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
	}

    /**
     * Fills the list-item title resource with Number and Tag, using "" for a missing attribute. f
     * must not be null.
     */
    public static String getTreeNrArboString(Context ctx, Feature f) {
		String treenrStr;
		String arboStr;
		treenrStr = f.getAttribute("Number") == null ? "" : String.valueOf(f.getAttribute("Number"));
		arboStr = f.getAttribute("Tag") == null ? "" : String.valueOf(f.getAttribute("Tag"));
		String title = ctx.getResources().getString(R.string.treelist_listitem_title);
		return String.format(title, treenrStr, arboStr);
	}

	/**
	 * Builds the same title from plain strings, treating null as "".
	 */
	public static String getTreeNrArboString(Context ctx, String laufnummer, String arbotag) {
		String treenrStr;
		String arboStr;
		treenrStr = laufnummer == null ? "" : laufnummer;
		arboStr = arbotag == null ? "" : arbotag;
		String title = ctx.getResources().getString(R.string.treelist_listitem_title);
		return String.format(title, treenrStr, arboStr);
	}

	/**
	 * Turns a database timestamp into dd.MM.yyyy. Any parse failure, including null input, returns
	 * the not-available text instead.
	 */
	public static String getDateStringFromDBString(Context ctx, String dateString){
		try {
			SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			SimpleDateFormat output = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
			return output.format(input.parse(dateString));
		} catch (Exception ex){
			return ctx.getResources().getString(R.string.not_available);
		}
	}

	
}
