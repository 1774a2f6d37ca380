/*
 * Hosts SettingsFragment, which builds the preference screen from R.xml.preferences and appends an
 * entry that opens WMSPreferencesActivity. For the map colour, the location update time and the
 * location accuracy, it loads the stored int or float into the String-based widgets. Through
 * onPreferenceChange it parses each edit back into an int or float under the same key.
 */
package de.selvolin.android.baumkontrolle.ui.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.ui.general.BackPressAnimationActivity;
import de.selvolin.android.map.MapBoxMapHelper;

/**
 * The app settings (res/xml/preferences.xml) plus the entry to the WMS/XYZ server list.
 */
public class SettingsActivity extends BackPressAnimationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Only on a first start: on recreation the FragmentManager restores the fragment
            // itself, and adding it again would stack a second copy.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    /**
     * The map colour and the location settings are read as int/float, so they are stored here
     * rather than as the String their preference widgets hold.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

            ListPreference mapColor = findPreference(getString(R.string.pref_key_mapcolor));
            // ListPreference holds Strings, so the stored int (or the helper's default colour) is
            // turned into text to select the matching entry.
            mapColor.setValue(String.valueOf(prefs.getInt(mapColor.getKey(), MapBoxMapHelper.MAP_ACTIVITY_DEFAULT_BAUMGRUPPEN_COLOR)));
            mapColor.setOnPreferenceChangeListener(this);
            EditTextPreference updateTime = findPreference(getString(R.string.pref_location_key));
            // The update time is read as an int with 0 as default and shown as text.
            updateTime.setText(String.valueOf(prefs.getInt(updateTime.getKey(), 0)));
            updateTime.setOnPreferenceChangeListener(this);
            EditTextPreference accuracy = findPreference(getString(R.string.pref_location_stddev_key));
            // The accuracy is read as a float with 3.0 as default, so it is shown as "3.0" until
            // one is stored.
            accuracy.setText(String.valueOf(prefs.getFloat(accuracy.getKey(), 3.0f)));
            accuracy.setOnPreferenceChangeListener(this);

            // Built in code, not in the XML, and added after the XML entries, so it is the last
            // item of the screen.
            Preference wmsServers = new Preference(getContext());
            wmsServers.setTitle("WMS-/Kachel-Server");
            wmsServers.setSummary("Hintergrundkarten der Kartenansicht verwalten");
            wmsServers.setIntent(new Intent(getContext(), WMSPreferencesActivity.class));
            getPreferenceScreen().addPreference(wmsServers);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
            try {
                // Only the accuracy key is stored as a float; every other key this listener is set
                // on (colour, update time) is stored as an int.
                if (preference.getKey().equals(getString(R.string.pref_location_stddev_key))) {
                    editor.putFloat(preference.getKey(), Float.parseFloat(newValue.toString()));
                } else {
                    // Example: the text "10" is stored as the int 10; "2.5" for the update time
                    // throws and is rejected below.
                    editor.putInt(preference.getKey(), Integer.parseInt(newValue.toString()));
                }
            } catch (NumberFormatException e) {
                // Returning false rejects the edit, so the widget keeps its previous value and
                // nothing is written.
                return false;
            }
            // Only reached after a successful parse, so a rejected edit leaves the stored value
            // untouched.
            editor.apply();
            return true;
        }
    }
}
