package de.selvolin.android.baumkontrolle.ui.helper;

import android.app.Activity;
import android.os.Bundle;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.feature.provider.QueryData;

import java.util.ArrayList;

public class GeneralTreeUtils {

    private static final String TAG = GeneralTreeUtils.class.getSimpleName();
    public static final String EXTRA_ATTRIBUTE_WANTED_TREE_NR = "wanted_tree_nr";

    /**
     * Änderung der laufenden Nummer. Die Laufende Nummer soll pro Controlzone einmal gleich sein. Es wird auch die DB aktualisiert.
     *
     * @param activity
     * @param selectedFeature Feature dessen Laufende Nummer geändert werden soll
     * @param wantedNr        Neue Nummer
     */
    public static void updateLaufnummer(final Activity activity, final Feature selectedFeature, long wantedNr, final String mControlZoneId) {
        // Nothing to do when the number is unchanged; this also skips the database write.
        if (selectedFeature.getAttribute("Number") != null) {
            long currNr = (Long.parseLong(selectedFeature.getAttribute("Number").toString()));
            if (currNr == wantedNr) {
                return;
            }
        }


        long oldwantedNr = wantedNr;
        QueryData requestParams = new QueryData();
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        long tempOldNr;
        if (selectedFeature.getAttribute("Number") != null) {
            tempOldNr = (Long.parseLong(selectedFeature.getAttribute("Number").toString()));
        } else {
            // Without a previous number the feature counts as if it already sat at wantedNr.
            tempOldNr = wantedNr;
        }

        selectedFeature.setAttribute("Number", wantedNr);
        // The selected feature is saved before the query, so the query finds it and has to skip it
        // by ID.
        featureProvider.updateFeature(activity, "D_InventoryItem", selectedFeature);

        requestParams.setModuleKey(1046);
        requestParams.setStructureKey(1046);
        requestParams.setTable("D_InventoryItem");
        requestParams.setAttributes(TreeViewDao.TREE_ATTRS);
        requestParams.setOrderBy("Number" + " ASC");

        String filter = null;
        filter = NLSearchSupport.Is("LevelGuid", mControlZoneId);
        // Only non-deleted items in the same zone at or above the new number are candidates.
        filter += (" and " + "Number" + ">=" + wantedNr);
        filter += (" and " + NLSearchSupport.Is("RecordState", 0)); //alles records, die nicht geloescht sind
        requestParams.setFilter(filter);

        FeatureIterator resultIterator = featureProvider.queryFeatures(activity, requestParams);

        ArrayList<Feature> changedList = new ArrayList<Feature>();
        while (resultIterator.hasNext()) {
            Feature tmpFeature = resultIterator.next();
            if (tmpFeature.getID().equalsIgnoreCase(selectedFeature.getID())) {
                continue; //selectedItem soll ueberspringen werden da dort die neue Nummer gesetzt wurde.
            }

            //hier sind die Laufnummern wieder gleich. also darüber liegende Nummern dürfen wieder mit tmpFeature = selectedfeature aktualisiert werden
            if (tmpFeature.getAttribute("Number") != null
                    && tempOldNr == (Long.parseLong(tmpFeature.getAttribute("Number").toString()))) {
                if ((Long.parseLong(tmpFeature.getAttribute("Number").toString())) < oldwantedNr) {
                    continue; //features die unter Nummer liegen, auf der vorher der selectedfeature lag, sollen ueberspringen werden, wenn muessen die Features verschoben werden, die höhere Nummern haben.
                }
            }

            // Results are sorted ascending, so the first number above the running value is a gap
            // and no later item can collide.
            if (Long.parseLong(tmpFeature.getAttribute("Number").toString()) > wantedNr) {
                //Test ob Laufnummer > wanted ist, dann muss nicht abgefragt werden.
                break;
            }
            wantedNr++;
            // The new number is kept in an extra attribute first, so the feature is changed only
            // in the write loop after iteration ends.
            tmpFeature.setExtraAttribute(EXTRA_ATTRIBUTE_WANTED_TREE_NR, wantedNr); //speichern
            changedList.add(tmpFeature);
        }

        //Datenbank aktualisieren
        for (Feature tmpFeature : changedList) {
            tmpFeature.setAttribute("Number", Long.parseLong(tmpFeature.getExtraAttribute(EXTRA_ATTRIBUTE_WANTED_TREE_NR).toString())); //setzen der neuen Nummer
            featureProvider.updateFeature(activity, "D_InventoryItem", tmpFeature);
        }

    }


    /**
     * Erzeuge Datefragment laufnummer
     *
     * @param feature  Feature ueber das die Laufnummer angezeigt werden soll.
     * @param activity Acticityhandle
     */
    public static NumberPickerDialogFragment showLaufnummerNumberPickerDialog(Feature feature, Activity activity) {


        if (feature == null) {
            return null;
        }

        int fieldcounter = 0;
        String[] idArray = new String[1];

        idArray[fieldcounter] = feature.getID();

        Bundle bundle = new Bundle();
        NumberPickerDialogFragment dateDialog = new NumberPickerDialogFragment();
        if (activity.getResources() != null) {
            bundle.putString("de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.title", activity.getResources().getString(R.string.treelist_numberpicker_title_laufnummer));
            bundle.putString("de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.feature_description", activity.getResources().getString(R.string.treelist_numberpicker_description_laufnummer));
        }
        bundle.putInt("de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.min", 0); //Mindestgröße
        // The picker takes an int, so the long number is narrowed; values above Integer.MAX_VALUE
        // would wrap.
        bundle.putInt("de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.max", 999999999); //Maximalgröße
        Object numberAttribute = feature.getAttribute("Number");
        int curval;
        if (numberAttribute == null) {
            curval = 0;
        } else {
            curval = ((Number) numberAttribute).intValue();
        }
        bundle.putInt("de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.feature_current_value", curval);
        bundle.putStringArray("de.selvolin.android.baumkontrolle.ui.widget.NumberPickerDialogFragment.feature_id_array", idArray); //Eindeutige ID des Features hinzufuegen
        dateDialog.setArguments(bundle);
        return dateDialog;
    }


}
