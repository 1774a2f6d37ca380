/*
 * Edits the general data of a tree group, held in mTreeFeature. onCreateView inflates the page and
 * a toolbar whose map button opens the map for the feature, then copies feature attributes into
 * the widgets when a feature exists, registering several of them as required fields. save() writes
 * the widget values back, then overwrites the inspection date with today and the inspector with
 * the stored user name, and sets the first-inspector fields only while they are still empty.
 * checkAllPflichtfelderFilled adds a location requirement on top of the base check when the
 * position preference is on.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.tree.TreeTypedDamage;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.widget.DamageCategoryDetailListControl;
import de.selvolin.android.selectionlist.SelectionListItem;

import java.util.Calendar;
import java.util.Date;

public class TreeGroupDetailGeneralFragment extends
        TreeFragment {

    public EditText etFlaeche;
    DamageCategoryDetailListControl mDamageControl;

    /**
     * Texts of the inspection-date and inspector views; setVisualData clears and refills both, and
     * save() replaces them with today's date and the user name from preferences.
     */
    String m_controldate = "";
    String m_controlleur = "";

    public TreeGroupDetailGeneralFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's view is attached by the framework after
        // onCreateView returns it.
        mRootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_treegroup_detail_general_page, container,
                false);


        GeneralUtils.inflateToolbar(mRootView, R.id.tree_detail_general_top_toolbar,
                R.layout.treegroup_detail_general_toolbar_top, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
                            case R.id.generic_toolbar_action_map:
                                getBaseActivity().startMap(mTreeFeature, false);
                                break;
						}
					}
				});


        // Without a feature the page stays blank; setVisualData dereferences mTreeFeature
        // throughout and must not run with null.
        if (mTreeFeature != null) {
            setVisualData(mRootView);
        }
        return mRootView;
    }


	@Override
	public boolean checkAllPflichtfelderFilled() {
		// A failed base check short-circuits, so the position rule below can only tighten the
		// result, never loosen it.
		boolean enabled = super.checkAllPflichtfelderFilled();
		
		if(!enabled){
			return false;
		}
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The position requirement is off unless the preference has been stored as true.
		boolean checkPosition = sharedPref.getBoolean(getString(R.string.project_settings_preference_position_key), false);
		if(checkPosition){
			if(mTreeFeature == null){
				return false;
			}
			Object latObj = mTreeFeature.getAttribute("GpsLatitude");
			Object longObj = mTreeFeature.getAttribute("GpsLongitude");
			Object groupObj = mTreeFeature.getAttribute("GroupGeometry");
            // Any one of the three attributes is enough, e.g. a group with only GroupGeometry and
            // no GPS coordinates passes.
            return latObj != null || longObj != null || groupObj != null;
        }
		
		return true;
	}
	
	
	private void setVisualData(View root) {

        //arbostamm nummer
        EditText et = (EditText) root
                .findViewById(R.id.detail_general_laufnummer);
        if (et != null && mTreeFeature.getAttribute("Number") != null)
            et.setText(mTreeFeature.getAttribute("Number").toString());

        // arbotag
        et = (EditText) root.findViewById(R.id.detail_general_arbotag);
        addPflichtfeldView(et, R.string.project_settings_preference_arbotag_key);
        if (et != null && mTreeFeature.getAttribute("Tag") != null) {
            et.setText(mTreeFeature.getAttribute("Tag").toString());
            // The keyboard type is chosen only when a Tag value exists; an empty tag field keeps
            // the layout's input type.
            if (GeneralUtils.useAlphaNumTastaturForPlakettencode(getContext()))
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            else
                et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        // letzte kontrolle
        m_controldate = "";
        TextView tv =    (TextView) mRootView.findViewById(R.id.detail_general_controldate);
        if (mTreeFeature.getAttribute("InspectionDate") != null && tv != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(mTreeFeature.getDate("InspectionDate"));
            tv.setText(GeneralUtils.getCalendarAsString(cal));
            // Copying the view's text keeps m_controldate in the exact format GeneralUtils
            // produced for display.
            m_controldate = tv.getText().toString();
        }

        // kontrolleur
        tv = (TextView) root.findViewById(R.id.detail_general_kontrolleur);
        m_controlleur="";
        if (tv != null) {
            // A group with no stored Inspector shows, and remembers, the current user instead.
            if (mTreeFeature.getAttribute("Inspector") != null) {
                tv.setText(mTreeFeature.getAttribute("Inspector").toString());
                m_controlleur = mTreeFeature.getAttribute("Inspector").toString();
            } else {
                tv.setText(GeneralUtils.getCurrentuser(getContext()));
                m_controlleur = GeneralUtils.getCurrentuser(getContext());
            }
        }

        statusSpinner = (Spinner) root.findViewById(R.id.detail_general_group_status);
        if (statusSpinner != null) {
            ArrayAdapter<SelectionListItem> statusAdapter = new ArrayAdapter<>(getActivity(), R.layout.tree_type_list_item,
                    TreeViewDao.getTreeStatus(getActivity()));
            statusSpinner.setAdapter(statusAdapter);
            // The selected position is found by matching RecordState against the ids of the status
            // list, so RecordState must be non-null here.
            statusSpinner.setSelection(TreeViewDao.getSelectedTreeStatusById(TreeViewDao.getTreeStatus(getActivity()),
                    mTreeFeature.getAttribute("RecordState").toString()));
        }

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 2 ("Gefällt") asks for felling confirmation; firstStart skips the
                // selection fired when the adapter is first set.
                if (position == 2 && !firstStart)
                    fellTreesOrTreegroupsWithConfirmation();
                // Cleared after every callback, so only the first selection event is ignored and
                // every later choice of position 2 asks for confirmation.
                firstStart = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Hoehe
        et = (EditText) root.findViewById(R.id.detail_general_hoehe);
        addPflichtfeldView(et, R.string.project_settings_preference_hoehegruppe_key);
        if (et != null && mTreeFeature.getAttribute("Height") != null)
            et.setText(mTreeFeature.getAttribute("Height").toString());

        // Flaeche
        etFlaeche = (EditText) root.findViewById(R.id.detail_general_flaeche);
        addPflichtfeldView(etFlaeche, R.string.project_settings_preference_flaeche_key);
        if (etFlaeche != null
                && mTreeFeature.getAttribute("grp_flaeche") != null)
            etFlaeche.setText(mTreeFeature.getAttribute("grp_flaeche")
                    .toString());


        // Oindex
        et = (EditText) root.findViewById(R.id.detail_general_oindex);
        addPflichtfeldView(et, R.string.project_settings_preference_oindex_key);
        if (et != null
                && mTreeFeature.getAttribute("grp_kronenueberdeckung") != null)
            et.setText(mTreeFeature.getAttribute("grp_kronenueberdeckung")
                    .toString());

        // bemerkung
        et = (EditText) root.findViewById(R.id.detail_general_bemerkung);
        if (et != null && mTreeFeature.getAttribute("Comments") != null)
            et.setText(mTreeFeature.getAttribute("Comments").toString());

        // kontrollintervall
        mSpinnerIntervall = (Spinner) root.findViewById(R.id.detail_general_kontrolintervall);
        ArrayAdapter<SelectionListItem> intervalladapter = new ArrayAdapter<>(getActivity(), R.layout.tree_type_list_item,
                TreeViewDao.getIntervallTypes(getActivity()));
        mSpinnerIntervall.setAdapter(intervalladapter);
        // Without an InspectionCycleGuid no selection is set and the spinner keeps its default
        // first item.
        if (mTreeFeature.getAttribute("InspectionCycleGuid") != null)
            mSpinnerIntervall.setSelection(TreeViewDao.getSelectionListItemIndexById(TreeViewDao.getIntervallTypes(getActivity()),
                    mTreeFeature.getAttribute("InspectionCycleGuid").toString()));

        addPflichtfeldView(mSpinnerIntervall, R.string.project_settings_preference_control_interval_key);
        // Damage
        TreeTypedDamage damage = new TreeTypedDamage();
        damage.mFeature = mTreeFeature;
        damage.mAttribute = "TotalResult";
        // The damage value defaults to 0; an Integer attribute is used directly, otherwise its
        // text is looked up as an id in the damage-state list and that item's short value is
        // parsed, e.g. a short value of "3" gives 3, while a non-numeric one throws
        // NumberFormatException.
        damage.mValue = 0;
        if (mTreeFeature.getAttribute("TotalResult") != null) {
            Object rating = mTreeFeature.getAttribute("TotalResult");
            if (rating != null && rating instanceof Integer) {
                damage.mValue = ((Integer) rating).intValue();
            } else {
                SelectionListItem item =
                        TreeViewDao.getSelectionListItemById(TreeViewDao.getTreeSchadenszustandTypes(getContext()), rating.toString());
                if (item != null) {
                    damage.mValue = Integer.parseInt(item.getShortValue());
                }
            }
        }
        mDamageControl = (DamageCategoryDetailListControl) root
                .findViewById(R.id.detail_general_damage);
        mDamageControl.setData(damage);

        // Called last so the toolbar icon matches the GroupGeometry of the feature just displayed.
        updateVerortungIcon();
    }

    public void updateVerortungIcon() {
        View toolbar = mRootView.findViewById(R.id.tree_detail_general_top_toolbar);

        ImageView image = (ImageView) toolbar.findViewById(R.id.generic_toolbar_icon_geometry);

        // Hidden first so the icon stays invisible when no feature is loaded; the tag carries the
        // tooltip text for the icon shown.
        image.setVisibility(View.INVISIBLE);

        if (mTreeFeature != null) {
            // Only GroupGeometry counts as located here, while checkAllPflichtfelderFilled also
            // accepts GPS latitude or longitude.
            if (mTreeFeature.getAttribute("GroupGeometry") != null) {
                image.setImageResource(R.drawable.icon_gps);
                image.setVisibility(View.VISIBLE);
                image.setTag(getString(R.string.tooltip_located));
            } else {
                image.setImageResource(R.drawable.icon_no_gps);
                image.setVisibility(View.VISIBLE);
                image.setTag(getString(R.string.tooltip_notlocated));
            }
        }
    }


    @Override
    public boolean save() {

        saveTextViewToFeature(R.id.detail_general_arbotag, "Tag", String.class);
        // Hoehegruppe
        saveTextViewToFeature(R.id.detail_general_hoehe, "Height", Double.class);
        // Oindex
        saveTextViewToFeature(R.id.detail_general_oindex, "grp_kronenueberdeckung", Double.class);
        // Flaeche
        saveTextViewToFeature(R.id.detail_general_flaeche, "grp_flaeche", Double.class);
        // InspectionDate is written here from the displayed text and written again below after the
        // view is set to today, so when that view is found the stored date ends up being today.
        saveTextViewToFeature(R.id.detail_general_controldate, "InspectionDate", Date.class);
        saveSelectionListItemFromSpinnerToFeature(R.id.detail_general_kontrolintervall, "InspectionCycleGuid");
        // The interval spinner is read a second time, into bdf_num_6 as an Integer, besides its
        // selected id in InspectionCycleGuid.
        saveTextViewToFeature(R.id.detail_general_kontrolintervall, "bdf_num_6", Integer.class);

        TextView tv = (TextView) mRootView.findViewById(R.id.detail_general_arbotag);

        String arboTag = tv.getText().toString();

        // matches needs the whole text to be digits, so "0042" is stored as the current tag
        // position while "A12" or an empty field is not.
        if (arboTag != null && arboTag.matches("[0-9]+")) {
            SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(this.getContext());
            sharedPreferences.edit().putString(getString(R.string.tree_arbo_tag_current_position), arboTag).apply();
        }

        tv = (TextView) getActivity().findViewById(R.id.detail_general_controldate);
        if (tv != null) {
            // Kontrolldatum auf heute setzen
            Calendar cal = Calendar.getInstance();
            tv.setText(GeneralUtils.getCalendarAsString(cal));
            m_controldate = tv.getText().toString();
            saveTextViewToFeature(R.id.detail_general_controldate, "InspectionDate", Date.class);
        }

        TextView et = (TextView) getActivity().findViewById(R.id.detail_general_kontrolleur);

        // The inspector is always replaced by the stored user-name preference, or by an empty
        // string if none is stored, unlike setVisualData, which falls back to
        // GeneralUtils.getCurrentuser.
        et.setText(m_controlleur = PreferenceManager.getDefaultSharedPreferences(this.getContext())
                .getString("de.selvolin.pref.conn.usr_name", ""));
        mTreeFeature.setAttribute("Inspector",m_controlleur );
        // The first-inspection fields are filled only while absent, so they keep the values from
        // the first save of the group.
        if (mTreeFeature.getAttribute("FirstInspector") == null)
            mTreeFeature.setAttribute("FirstInspector", m_controlleur);
        if (mTreeFeature.getAttribute("FirstInspectionDate") == null)
            mTreeFeature.setAttribute("FirstInspectionDate", GeneralUtils.getDBStringTimeFromCurrentDate());

        saveTextViewToFeature(R.id.detail_general_bemerkung, "Comments", String.class);

        //   ----  sichern Schadentyp  ------
        TreeTypedDamage damage =mDamageControl.getData();
        // saveToFeature writes through the feature and attribute name that setVisualData put into
        // the damage object, here TotalResult.
        if ( damage != null )
            damage.saveToFeature();


        saveSelectionListItemFromSpinnerToFeature(R.id.detail_general_group_status, "RecordState");

        // Always reports success; nothing in this method can return false.
        return true;
    }


}
