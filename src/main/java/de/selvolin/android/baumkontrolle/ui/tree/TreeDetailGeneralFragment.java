/*
 * Shows the general page of a tree's detail record and moves values between its fields and the
 * shared mTreeFeature. onCreateView builds the layout, the tree-type adapter and the toolbar, then
 * calls setVisualData to copy feature attributes into the widgets. save reads the widgets back
 * into the feature and also stamps the inspector and inspection date. onActivityResult rebuilds
 * the lists after the identifier list screen returns, and the GPS callbacks update the location
 * attributes and toolbar icons. The trunk fields switch between diameter and circumference through
 * one setting that setVisualData and save must both read the same way.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mapbox.geojson.Point;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.tree.TreeTypeAdapter;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.ui.general.KennungslistenActivity;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralTreeUtils;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.widget.InstantAutoComplete;
import de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment;
import de.selvolin.android.selectionlist.SelectionListItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TreeDetailGeneralFragment extends TreeFragment {

    /**
     * Fragment-manager tag under which the running-number picker dialog is shown from the
     * running-number field's click handler.
     */
    public static final String LAUFNUMMER_PICKER_FRAGMENT = "LAUFNUMMER_PICKER_FRAGMENT";
    /**
     * Inspection date string as last shown in the date field, reset to empty and refilled by
     * setVisualData and overwritten with today's date by save.
     */
    String m_controldate;
    /**
     * Inspector name as last shown; setVisualData takes it from the feature or the current user,
     * while save always replaces it with the stored user-name preference.
     */
    String m_controlleur;
    InstantAutoComplete mTreeTypeSelection;
    /**
     * Starts true so the status spinner's first onItemSelected call, the one caused by setup, does
     * not open the fell confirmation.
     */
    Boolean firstStart = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mRootView must exist before setStuLabels and setVisualData run, since both look up their
        // views through it.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_tree_detail_general_page, container, false);

        // Setup custom Adapter for InstantAutoComplete
        mTreeTypeSelection = (InstantAutoComplete) mRootView.findViewById(R.id.detail_general_treetypes);
        // The adapter gets the auto-complete view as well as the tree types, so the adapter itself
        // tracks the picked item (mSelectedItem) that save later reads.
        TreeTypeAdapter adapter = new TreeTypeAdapter(
                getContext(), R.layout.tree_type_list_item, TreeViewDao.getTreeTypes(getContext()),
                mTreeTypeSelection);
        adapter.sort(true);
        mTreeTypeSelection.setAdapter(adapter);

        // Labels are set on every view creation, so a change to the circumference setting shows up
        // the next time the page is built.
        setStuLabels();

        // Add Toolbar to Fragmet
        GeneralUtils.inflateToolbar(mRootView, R.id.tree_detail_general_top_toolbar, R.layout.tree_detail_general_toolbar_top,
                new View.OnClickListener() {
                    // Toolbar actions: the list button opens the identifier list screen with type
                    // 0, the GPS button asks the base activity for a fix, and the map button opens
                    // the map on the current feature.
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.generic_toolbar_action_list) {
                            Intent kennungsintent = new Intent(getActivity(), KennungslistenActivity.class);
                            kennungsintent.putExtra("EXTRA_KEY_KENNUNGSLISTE_TYPE", 0);
                            // The request goes out through the base activity, so its request code
                            // REQUEST_TREE_KENNLISTE_UPDATED is the one that marks edited
                            // selection lists.
                            getBaseActivity().startActivityForResult(kennungsintent, REQUEST_TREE_KENNLISTE_UPDATED);
                        } else if (v.getId() == R.id.generic_toolbar_action_gps) {
                            getBaseActivity().requestGPS();
                        } else if (v.getId() == R.id.generic_toolbar_action_map) {
                            getBaseActivity().startMap(mTreeFeature, false);
                        }
                    }
                }
        );

        // Without a feature the widgets keep their layout defaults; save, setVisualData and
        // updateGPSFeature all dereference mTreeFeature, so they need one.
        if (mTreeFeature != null)
            setVisualData(mRootView);

        // Sets the GPS button's starting look from the activity's current location state, before
        // any GPSLocationUpdated call.
        getBaseActivity().updateGpsIcon(mRootView.findViewById(R.id.generic_toolbar_action_gps));

        return mRootView;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The cached selection lists are cleared and the tree-type adapter is rebuilt, because the
		// identifier list activity (REQUEST_TREE_KENNLISTE_UPDATED) may have edited those lists.
		// setVisualData then reselects the stored values against the fresh lists.
		TreeViewDao.resetCachedLists();
		
		// Reset Adapters
		TreeTypeAdapter adapter = new TreeTypeAdapter(
				getContext(), R.layout.tree_type_list_item, TreeViewDao.getTreeTypes(getContext()),
                mTreeTypeSelection);
		adapter.sort(true);
		// Replacing the adapter also drops the old adapter's mSelectedItem, so the selection has
		// to be restored from the feature by setVisualData below.
		mTreeTypeSelection.setAdapter(adapter);

		if (mTreeFeature != null)
			setVisualData(mRootView);
	}

    @Override
    public void updateGPSFeature(Intent data) {
        // Only the first point of EXTRA_ADDED_POINTS is used; a missing extra, another type or an
        // empty list leaves the feature unchanged.
        Object o = data.getExtras().get("EXTRA_ADDED_POINTS");
		if (o instanceof ArrayList) {
			final ArrayList<Point> collection = (ArrayList<Point>) o;
			if (collection != null && collection.size() > 0) {
				Point pt = collection.get(0);
				// Longitude and latitude are written together, so updateVerortungIcon, which needs
				// both, shows the located icon right after.
				mTreeFeature.setAttribute("GpsLongitude", pt.longitude());
				mTreeFeature.setAttribute("GpsLatitude", pt.latitude());
				updateVerortungIcon();
			}
		}
	}

    @Override
    public View getGpsIcon() {
        // Returns null until onCreateView has built the layout, so callers must handle a missing
        // icon.
        if(mRootView == null)
            return null;

        return mRootView.findViewById(R.id.generic_toolbar_action_gps);
    }

    /**
	 * Setzt die Label für die Stammumfänge abhängig von der Einstellung für den Stammumfang
	 */
	private void setStuLabels() {
		// True means the three trunk fields show circumference, false means they show diameter;
		// save and setVisualData scale the values by the same test.
		boolean useStUmafang = GeneralUtils.useStammumfang(getActivity());

		TextView tv = (TextView) mRootView.findViewById(R.id.detail_general_label_stu1);
		tv.setText(useStUmafang ? R.string.tree_detail_general_label_stu1 : R.string.tree_detail_general_label_str1);
		
		tv = (TextView) mRootView.findViewById(R.id.detail_general_label_stu2);
		tv.setText(useStUmafang ? R.string.tree_detail_general_label_stu2 : R.string.tree_detail_general_label_str2);
		
		tv = (TextView) mRootView.findViewById(R.id.detail_general_label_stu3);
		tv.setText(useStUmafang ? R.string.tree_detail_general_label_stu3 : R.string.tree_detail_general_label_str3);		
		
	}
	
	@Override
	public boolean save() {
		
		// Treetype needs special treatment
		TreeTypeAdapter adapter = (TreeTypeAdapter) mTreeTypeSelection.getAdapter();

		// Set Baumart wenn möglich
		if (adapter.mSelectedItem != null) {
			// The selected item's GUID is written first, but an empty text field below overrides
			// it with null, so clearing the text removes the species even if an item was picked
			// earlier.
			mTreeFeature.setAttribute("PlantSpeciesGuid", adapter.mSelectedItem.getGuid());
		}
		// Set Baumart to null if the text field is empty
		if (mTreeTypeSelection.getText().length() == 0) {
			mTreeFeature.setAttribute("PlantSpeciesGuid", null);
		}
		// Speichere Arbotag als aktuell ausgewählten Baum
		TextView tv = (TextView) mRootView.findViewById(R.id.detail_general_arbotag);
		String arboTag = tv.getText().toString();
		
		// Only an all-digit tag such as "0042" is stored as the current position preference; a tag
		// like "A12" or an empty field leaves the stored position as it was.
		if(arboTag != null && arboTag.matches("[0-9]+")) {
			// Setze Laufnummer ( Arbotag ) des aktuellen Baumobjekts als Position
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            sharedPreferences.edit().putString(getString(R.string.tree_arbo_tag_current_position), arboTag).apply();
		}
		
		// aktualisiere ldfd Nr wenn nötig
		EditText etNr = (EditText) mRootView.findViewById(R.id.detail_general_laufnummer);
		// The running number is renumbered only when the feature already has a Number and the
		// field text differs from it; equal text skips the update.
		if (mTreeFeature.getAttribute("Number") != null 
				&& etNr.getText() != null &&
				!mTreeFeature.getAttribute("Number").toString().equals(etNr.getText().toString())) {
			// Any exception, whether a non-numeric or empty field in Long.parseLong, a missing
			// LevelGuid, or a failure inside updateLaufnummer, only shows a toast, and save still
			// goes on and returns true.
			try {
				GeneralTreeUtils.updateLaufnummer(getActivity(), mTreeFeature, 
						Long.parseLong(etNr.getText().toString()),
						mTreeFeature.getAttribute("LevelGuid").toString());
			} catch (Exception e) { // catches Data and Parsing errors
				Toast.makeText(getActivity(), getResources().getString(R.string.common_dialog_update_entry_error),
                        Toast.LENGTH_SHORT).show();
			}
		}

		// Alle EditTextViews speichern
		saveTextViewToFeature(R.id.detail_general_arbotag, "Tag", String.class);
		// Each saveTextViewToFeature call names the widget, the attribute and the target type the
		// text is converted to.
		saveTextViewToFeature(R.id.detail_general_hoehe, "Height", Double.class);

        // In circumference mode the factor 1/π is passed, the inverse of the π that setVisualData
        // multiplies stored values by, so an entered circumference is scaled back to a diameter; a
        // stored 10.0 is shown as 31, and an entered 31 is scaled by 1/π on the way back.
        if(GeneralUtils.useStammumfang(getContext())) {
            saveTextViewToFeature(R.id.detail_general_stu1, "StemDiam1", Integer.class,  1 / Math.PI);
            saveTextViewToFeature(R.id.detail_general_stu2, "StemDiam2", Integer.class, 1 / Math.PI);
            saveTextViewToFeature(R.id.detail_general_stu3, "StemDiam3", Integer.class, 1 / Math.PI);
        } else {
            saveTextViewToFeature(R.id.detail_general_stu1, "StemDiam1", Integer.class);
            saveTextViewToFeature(R.id.detail_general_stu2, "StemDiam2", Integer.class);
            saveTextViewToFeature(R.id.detail_general_stu3, "StemDiam3", Integer.class);
        }

		saveTextViewToFeature(R.id.detail_general_krans, "CrownBase", Double.class);
		saveTextViewToFeature(R.id.detail_general_krdurchm, "CrownDiam", Double.class);
		// Stores the chosen inspection-cycle list item's identifier under InspectionCycleGuid.
		saveSelectionListItemFromSpinnerToFeature(R.id.detail_general_kontrolintervall, "InspectionCycleGuid");
		
		//speichere aktuelles Datum als Feldaufnahmedatum
		TextView tv1 = (TextView) getActivity().findViewById(R.id.detail_general_controldate);
		// The date field is looked up through the activity, not mRootView; if it is not found,
		// InspectionDate is not written during this save.
		if (tv1 != null) {
			Calendar cal = Calendar.getInstance();
            // Each save replaces the inspection date with today's date, whatever the field showed
            // before, and the field is updated first so saveTextViewToFeature reads the new value.
            tv1.setText(GeneralUtils.getCalendarAsString(cal));
            m_controldate = tv1.getText().toString();
			saveTextViewToFeature(R.id.detail_general_controldate, "InspectionDate", Date.class);
		}
		
		// Alle TextEdits speichern
		saveTextViewToFeature(R.id.detail_general_bemerkung, "Comments", String.class);
		
		//speichere Name des Kontrolleurs
		tv1 = (TextView) getActivity().findViewById(R.id.detail_general_kontrolleur);
		// The inspector is always taken from the stored user-name preference, defaulting to an
		// empty string, and overwrites any earlier Inspector value.
		tv1.setText(m_controlleur = PreferenceManager.getDefaultSharedPreferences(getContext())
				.getString("de.selvolin.pref.conn.usr_name", ""));
		mTreeFeature.setAttribute("Inspector", m_controlleur);
		
		// Wenn FirstInspector nicht bereits existiert, setze ihn neu
		if (mTreeFeature.getAttribute("FirstInspector") == null) {
			// FirstInspector and FirstInspectionDate are written only while absent, so they keep
			// the values from the first save of this feature.
			mTreeFeature.setAttribute("FirstInspector", m_controlleur);
		}
		// Wenn FirstInspectionDate nicht bereits existiert, setze ihn neu
		if (mTreeFeature.getAttribute("FirstInspectionDate") == null) {
			mTreeFeature.setAttribute("FirstInspectionDate", GeneralUtils.getDBStringTimeFromCurrentDate());
		}
		
		// Kronensicherung
		saveCheckToFeature(R.id.detail_general_kronensicherung, "Cabling", Byte.class);
		
		// Spinierbefüllungen
		saveSelectionListItemFromSpinnerToFeature(R.id.detail_general_artbaumscheibe, "TreeSiteGuid");
		saveSelectionListItemFromSpinnerToFeature(R.id.detail_general_versiegelungsgrad, "SurfaceSealingGuid");
		saveSelectionListItemFromSpinnerToFeature(R.id.detail_general_verdichtungsgrad, "CompactionGuid");
		saveSelectionListItemFromSpinnerToFeature(R.id.detail_general_altkl, "AgeClassGuid");
		saveSelectionListItemFromSpinnerToFeature(R.id.detail_general_lebenserwartung,"LongevityGuid");
		// The status spinner's selection is saved last, under RecordState; choosing the felled
		// entry triggers its own confirmation in the listener set in setVisualData.
		saveSelectionListItemFromSpinnerToFeature(R.id.detail_general_status, "RecordState");		
		
		// Always reports success; a failed running-number update is reported only through the
		// toast above.
		return true;
	}
	
	@Override
	public boolean checkAllPflichtfelderFilled() {
		// Mandatory-field checks of the base class run first; the location check below applies
		// only when they pass.
		boolean base = super.checkAllPflichtfelderFilled();
        if(!base)
            return false;

        // Zusätzliche Prüfung auf die Verortung
        SharedPreferences sharedPref =  PreferenceManager.getDefaultSharedPreferences(getContext());
        // When the position setting is on, the tree counts as located if any one of latitude,
        // longitude or group geometry is set; for example, a feature with only GpsLatitude passes,
        // and one with none of the three fails.
        if(sharedPref.getBoolean(getString(R.string.project_settings_preference_position_key), false ) == true) {
            // A missing feature cannot meet the location requirement, so the check fails instead
            // of reading attributes.
            if (mTreeFeature == null) return false;

            Object lat = mTreeFeature.getAttribute("GpsLatitude");
            Object lon = mTreeFeature.getAttribute("GpsLongitude");
            Object geom = mTreeFeature.getAttribute("GroupGeometry");

            if(lat != null || lon != null || geom != null)
                return true;
            else
                return false;
        }

        // With the position setting off, location is not required.
        return true;
	}

	private void setVisualData(View root) {
		
		// π in circumference mode and 1 in diameter mode; stored values are always diameters, so
		// this turns them into what the field shows.
		Double stuFaktor = (GeneralUtils.useStammumfang(getContext()) ? Math.PI : 1d);
		
		// Befülle Laufnummer
		EditText et = (EditText) root.findViewById(R.id.detail_general_laufnummer);
		// Tapping the running-number field opens a number picker when the helper returns a dialog;
		// a null result means no dialog is shown.
		et.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				NumberPickerDialogFragment dialog = GeneralTreeUtils.showLaufnummerNumberPickerDialog(mTreeFeature, getActivity());
				if (dialog !=null) {
					dialog.show(getFragmentManager(), TreeDetailGeneralFragment.LAUFNUMMER_PICKER_FRAGMENT);					
				}
			}
		});
		if (et != null && mTreeFeature.getAttribute("Number") != null) {
			et.setText(mTreeFeature.getAttribute("Number").toString());
		}
		
		// Befülle Arbotag
		et = (EditText) root.findViewById(R.id.detail_general_arbotag);
		// Each addPflichtfeldView call passes a widget and the settings key that marks it as a
		// mandatory field, used by the base class's mandatory-field check.
		addPflichtfeldView(et, R.string.project_settings_preference_arbotag_key);
		if (et != null && mTreeFeature.getAttribute("Tag") != null) {
			et.setText(mTreeFeature.getAttribute("Tag").toString());
			    // The keyboard type is set only when a tag already exists; letters and digits when
			    // the alphanumeric setting is on, numbers otherwise, and a new tree keeps the
			    // layout's input type.
			    if(GeneralUtils.useAlphaNumTastaturForPlakettencode(getContext()) == true)
                	et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                else
                	et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		
		// Befülle Baumart mit custom Adapter
		TreeTypeAdapter adapter = (TreeTypeAdapter) mTreeTypeSelection.getAdapter();
		addPflichtfeldView(mTreeTypeSelection, R.string.project_settings_preference_baumart_key);

		if (mTreeFeature.getAttribute("PlantSpeciesGuid") != null) {
			String id = mTreeFeature.getAttribute("PlantSpeciesGuid").toString();
			// The stored species GUID is looked up in the current adapter, so after
			// onActivityResult the selection points to an item of the rebuilt list.
			adapter.setSelection(adapter.getItemById(id), null);
		}

		// Befülle Kontrolldatum
		TextView tv = (TextView) root.findViewById(R.id.detail_general_controldate);
		m_controldate = "";
		if (mTreeFeature.getAttribute("InspectionDate") != null && tv != null) {
			Calendar cal = Calendar.getInstance();
			// InspectionDate is read as a Date through getDate and shown in the format of
			// GeneralUtils.getCalendarAsString, which save also uses.
			cal.setTime(mTreeFeature.getDate("InspectionDate"));
            tv.setText(GeneralUtils.getCalendarAsString(cal));
            m_controldate = tv.getText().toString();
		}

		// Befülle Kontrolleur
		tv = (TextView) root.findViewById(R.id.detail_general_kontrolleur);
		m_controlleur = "";
		if (tv != null) {
			if (mTreeFeature.getAttribute("Inspector") != null) {
				tv.setText(mTreeFeature.getAttribute("Inspector").toString());
				m_controlleur = mTreeFeature.getAttribute("Inspector").toString();
			} else {
				// Without a stored inspector the field shows the current user from GeneralUtils,
				// which is not the preference save writes, so the shown and saved names can
				// differ.
				tv.setText(GeneralUtils.getCurrentuser(getContext()));
				m_controlleur = GeneralUtils.getCurrentuser(getContext());
			}
		}

		// Befülle Höhe
		et = (EditText) root.findViewById(R.id.detail_general_hoehe);
		addPflichtfeldView(et, R.string.project_settings_preference_hoehe_key);
		if (et != null && mTreeFeature.getAttribute("Height") != null) {
			// String.format uses the device's default locale, so a height of 12.5 appears as
			// "12,50" on a German device and "12.50" on an English one.
			et.setText(String.format("%.2f", mTreeFeature.getAttribute("Height")));
		}
		
		// Befülle Stammumfänge
		et = (EditText) root.findViewById(R.id.detail_general_stu1);
		addPflichtfeldView(et, R.string.project_settings_preference_stu1_key);
		if (et != null && mTreeFeature.getAttribute("StemDiam1") != null) {
			// The cast to int truncates rather than rounds; a stored diameter of 10.0 in
			// circumference mode gives 31.4159… and shows as 31.
			int stuVal = (int) (((Double) mTreeFeature.getAttribute("StemDiam1")) * stuFaktor);
			et.setText(String.format("%d", stuVal));
		}
		
		et = (EditText) root.findViewById(R.id.detail_general_stu2);
		addPflichtfeldView(et, R.string.project_settings_preference_stu2_key);
		if (et != null && mTreeFeature.getAttribute("StemDiam2") != null) {
			int stuVal = (int) (((Double) mTreeFeature.getAttribute("StemDiam2")) * stuFaktor);
			et.setText(String.format("%d", stuVal));
		}

		et = (EditText) root.findViewById(R.id.detail_general_stu3);
		addPflichtfeldView(et, R.string.project_settings_preference_stu3_key);
		if (et != null && mTreeFeature.getAttribute("StemDiam3") != null) {
			int stuVal = (int) (((Double) mTreeFeature.getAttribute("StemDiam3")) * stuFaktor);
			et.setText(String.format("%d", stuVal));
		}

		// Befülle Kronenansatz
		et = (EditText) root.findViewById(R.id.detail_general_krans);
		// Crown base and crown diameter are formatted with two decimals like the height, under the
		// same locale rule.
		addPflichtfeldView(et, R.string.project_settings_preference_kr_ans_key);
		if (et != null && mTreeFeature.getAttribute("CrownBase") != null) {
			et.setText(String.format("%.2f", mTreeFeature.getAttribute("CrownBase")));
		}

		// Befülle Kronendurchmesser
		et = (EditText) root.findViewById(R.id.detail_general_krdurchm);
		addPflichtfeldView(et, R.string.project_settings_preference_kron_key);
		if (et != null && mTreeFeature.getAttribute("CrownDiam") != null) {
			et.setText(String.format("%.2f", mTreeFeature.getAttribute("CrownDiam")));
		}

		// Spinner fuer Kontrollintervall belegen
		mSpinnerIntervall = (Spinner) root.findViewById(R.id.detail_general_kontrolintervall);
		ArrayAdapter<SelectionListItem> intervalladapter = new ArrayAdapter<>(
                getActivity(), R.layout.tree_type_list_item,
                TreeViewDao.getIntervallTypes(getActivity()));
		// The interval list is fetched again for the index lookup, so the adapter and the index
		// must come from the same list order.
		mSpinnerIntervall.setAdapter(intervalladapter);
		if (mTreeFeature.getAttribute("InspectionCycleGuid") != null) {
			mSpinnerIntervall.setSelection(
					TreeViewDao.getSelectionListItemIndexById(TreeViewDao.getIntervallTypes(getActivity()), 
																mTreeFeature.getAttribute("InspectionCycleGuid").toString()));
		}
		
		// The mandatory-field registration for the interval spinner comes after its adapter and
		// selection are set.
		addPflichtfeldView(mSpinnerIntervall, R.string.project_settings_preference_control_interval_key);

		// Befülle Kommentar
		et = (EditText) root.findViewById(R.id.detail_general_bemerkung);
		if (et != null && mTreeFeature.getAttribute("Comments") != null) {
			et.setText(mTreeFeature.getAttribute("Comments").toString());
		}

		// Befülle Kronensicherung
		CheckBox cb = (CheckBox) mRootView.findViewById(R.id.detail_general_kronensicherung);
		if (cb != null) {
			// Only a present, non-zero Cabling value checks the box; a missing value leaves it
			// unchecked.
			cb.setChecked((mTreeFeature.getAttribute("Cabling") != null) && ((Integer) mTreeFeature.getAttribute("Cabling") != 0) ? true	: false);
		}
		
		// Spinner fuer tree scheiben
		Spinner spinner = (Spinner) root.findViewById(R.id.detail_general_artbaumscheibe);
		addPflichtfeldView(spinner, R.string.project_settings_preference_artbaumscheibe_key);
		if (spinner != null) {
			
			ArrayAdapter<SelectionListItem> scheibenadapter = new ArrayAdapter<>(getActivity(),
                    R.layout.tree_type_list_item, TreeViewDao.getTreeScheibenTypes(getActivity()));
			spinner.setAdapter(scheibenadapter);
			
			// A stored GUID is applied only when it is found in the list (index not -1); otherwise
			// the spinner stays on its first entry, which save then writes back.
			if ((mTreeFeature.getAttribute("TreeSiteGuid") != null)
					&& (TreeViewDao.getSelectionListItemIndexById(TreeViewDao.getTreeScheibenTypes(getActivity()), 
					(String) mTreeFeature.getAttribute("TreeSiteGuid")) != -1)) {
					spinner.setSelection(TreeViewDao.getSelectionListItemIndexById(TreeViewDao.getTreeScheibenTypes(getActivity()), 
							(String) mTreeFeature.getAttribute("TreeSiteGuid")));
			}
		}
		
		// Spinner fuer Versiegelungsgrad
		spinner = (Spinner) root.findViewById(R.id.detail_general_versiegelungsgrad);
		addPflichtfeldView(spinner, R.string.project_settings_preference_versiegelungsgrad_key);
		if (spinner != null) {
			
			ArrayAdapter<SelectionListItem> scheibenadapter = new ArrayAdapter<>(getActivity(),
                    R.layout.tree_type_list_item, TreeViewDao.getTreeVersiegelungsGradTypes(getActivity()));
			spinner.setAdapter(scheibenadapter);
			
			if ((mTreeFeature.getAttribute("SurfaceSealingGuid") != null)
					&& (TreeViewDao.getSelectionListItemIndexById(TreeViewDao.getTreeVersiegelungsGradTypes(getActivity()), 
					(String) mTreeFeature.getAttribute("SurfaceSealingGuid")) != -1)) {
					spinner.setSelection(TreeViewDao.getSelectionListItemIndexById(TreeViewDao.getTreeVersiegelungsGradTypes(getActivity()), 
							(String) mTreeFeature.getAttribute("SurfaceSealingGuid")));
			}
		}
		
		// Spinner fuer Verdichtungsgrad
		spinner = (Spinner) root.findViewById(R.id.detail_general_verdichtungsgrad);
		addPflichtfeldView(spinner, R.string.project_settings_preference_verdichtungsgrad_key);
		if (spinner != null) {
			
			ArrayAdapter<SelectionListItem> scheibenadapter = new ArrayAdapter<>(getActivity(),
                    R.layout.tree_type_list_item, TreeViewDao.getTreeVerdichtungsGradTypes(getActivity()));
			spinner.setAdapter(scheibenadapter);
			
			if ((mTreeFeature.getAttribute("CompactionGuid") != null)
					&& (TreeViewDao.getSelectionListItemIndexById(TreeViewDao.getTreeVerdichtungsGradTypes(getActivity()), 
					(String) mTreeFeature.getAttribute("CompactionGuid")) != -1)) {
					spinner.setSelection(TreeViewDao.getSelectionListItemIndexById(TreeViewDao.getTreeVerdichtungsGradTypes(getActivity()), 
							(String) mTreeFeature.getAttribute("CompactionGuid")));
			}
		}
		
		// Spinner fuer Lebenserwartung
		spinner = (Spinner) root.findViewById(R.id.detail_general_lebenserwartung);
		addPflichtfeldView(spinner, R.string.project_settings_preference_lebenserwartung_key);
		if (spinner != null) {
			
			ArrayAdapter<SelectionListItem> lerwartungadapter = new ArrayAdapter<>(getActivity(),
                    R.layout.tree_type_list_item, TreeViewDao.getTreeLebenserwartungTypes(getActivity()));
			spinner.setAdapter(lerwartungadapter);
			
			if ((mTreeFeature.getAttribute("LongevityGuid") != null)
					&& (TreeViewDao.getSelectionListItemIndexById(TreeViewDao.getTreeLebenserwartungTypes(getActivity()), 
					(String) mTreeFeature.getAttribute("LongevityGuid")) != -1)) {
					spinner.setSelection(TreeViewDao.getSelectionListItemIndexById(TreeViewDao.getTreeLebenserwartungTypes(getActivity()), 
							(String) mTreeFeature.getAttribute("LongevityGuid")));
			}
		}
		
		// Spinner fuer Status
		statusSpinner = (Spinner) root.findViewById(R.id.detail_general_status);
		if (statusSpinner != null) {
			
			ArrayAdapter<SelectionListItem> statusAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.tree_type_list_item, TreeViewDao.getTreeStatus(getActivity()));
			statusSpinner.setAdapter(statusAdapter);
			// The status is selected through getSelectedTreeStatusById from RecordState; unlike
			// the other spinners, no -1 check is made here.
			statusSpinner.setSelection(TreeViewDao.getSelectedTreeStatusById(TreeViewDao.getTreeStatus(getActivity()), 
					mTreeFeature.getAttribute("RecordState").toString()));
		}
		// The listener is attached after setSelection, and firstStart covers the callback that the
		// selection still triggers afterwards.
		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
                                       int pos, long id) {
				// Position 2 is the felled status ("Gefällt" in TreeViewDao.getTreeStatus).
				// firstStart suppresses the call that Spinner makes after setSelection during
				// setup, so the fell confirmation only appears on a real user change. The flag is
				// never reset, so a later setVisualData call (for example from onActivityResult)
				// makes the next selection count as a user change.
				if ((pos == 2) && (!firstStart)){ // gefällt
					fellTreesOrTreegroupsWithConfirmation();
				}		
				firstStart = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// nothing to do!			
			}
			
		});		
		
		// Spinner fuer Altersklasse
		spinner = (Spinner) root.findViewById(R.id.detail_general_altkl);
		addPflichtfeldView(spinner, R.string.project_settings_preference_altersklasse_key);
		if (spinner != null) {
			
			ArrayAdapter<SelectionListItem> altkladapter = new ArrayAdapter<>(getActivity(),
                    R.layout.tree_type_list_item, TreeViewDao.getTreeAltersklasseTypes(getActivity()));
			spinner.setAdapter(altkladapter);
			
			if ((mTreeFeature.getAttribute("AgeClassGuid") != null)
					&& (TreeViewDao.getSelectionListItemIndexById(TreeViewDao.getTreeAltersklasseTypes(getActivity()), 
					(String) mTreeFeature.getAttribute("AgeClassGuid")) != -1)) {
					spinner.setSelection(TreeViewDao.getSelectionListItemIndexById(TreeViewDao.getTreeAltersklasseTypes(getActivity()), 
							(String) mTreeFeature.getAttribute("AgeClassGuid")));
			}
		}

        // Sets the located icon from the freshly loaded coordinates at the end of each refresh.
        updateVerortungIcon();
	}

	public void updateVerortungIcon() {
		// The geometry icon is looked up inside the top toolbar, which onCreateView must have
		// inflated first.
		ImageView geomView = (ImageView) mRootView.findViewById(R.id.tree_detail_general_top_toolbar)
                .findViewById(R.id.generic_toolbar_icon_geometry);
        // The icon stays hidden when there is no feature and becomes visible only in the two cases
        // below.
        geomView.setVisibility(View.INVISIBLE);

        if(mTreeFeature != null) 
        {
            Object objLong = mTreeFeature.getAttribute("GpsLongitude");
            Object objLat = mTreeFeature.getAttribute("GpsLatitude");

            // Both longitude and latitude must be set for the located icon; group geometry, which
            // the mandatory check accepts, is not looked at here.
            if (objLong != null && objLat != null) {

                geomView.setImageResource(R.drawable.icon_gps);
                geomView.setVisibility(View.VISIBLE);
                // The tag carries the tooltip text for the located or not-located state.
                geomView.setTag(getString(R.string.tooltip_located));
            } else {

                geomView.setImageResource(R.drawable.icon_no_gps);
                geomView.setVisibility(View.VISIBLE);
                geomView.setTag(getString(R.string.tooltip_notlocated));
            }
        }

	}

    @Override
    public void GPSLocationUpdated() {
        // Location updates that arrive before the view exists or after the activity is gone are
        // ignored.
        if(mRootView == null)
            return;

        ImageView imgV = (ImageView)mRootView.findViewById(R.id.generic_toolbar_action_gps);
        if(imgV == null)
            return;

        TreeDetailBaseActivity activity = getBaseActivity();
        if(activity == null)
            return;

        Float accuracy =  activity.getCurrentLocationAccuracy();
        Float accLimit = activity.getCurrentLocationAccuracyLimit();

        // The GPS button is enabled on every update that gets this far.
        imgV.setEnabled(true);

        if(accuracy != null && accLimit != null)
        {
            // An accuracy worse than the limit gives the bad icon; for example, accuracy 12 with
            // limit 10 is bad, while 10 with limit 10 counts as good.
            if(accuracy > accLimit){
                imgV.setImageResource(R.drawable.ic_action_gps_bad);
            }
            else {
                imgV.setImageResource(R.drawable.ic_action_gps_good);
            }
        }
        else{
            // If either the accuracy or the limit is unknown, the neutral icon is shown.
            imgV.setImageResource(R.drawable.ic_action_gps_norm);
        }
    }

}
