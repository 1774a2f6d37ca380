/*
 * Manages the map's list of background servers, stored as one JSON string in the default
 * SharedPreferences. onCreate parses that string into mRoot and mItems. updateList mirrors each
 * item's title into mAdapter, so a list position always equals an index in mItems. A tap opens
 * showEditDialog for that index, a long tap opens confirmDelete, and the menu entry opens
 * showEditDialog(-1) for a new server. Every change ends in saveList, which writes mItems back
 * into mRoot, stores the string and rebuilds the list.
 */
package de.selvolin.android.baumkontrolle.ui.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.ui.general.BackPressAnimationActivity;
import de.selvolin.android.ui.GUISupport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The WMS/XYZ servers of the map, kept as JSON {"items":[{KEY_TITLE, KEY_SERVER_URL, ...}]} in the
 * preference project_settings_wmsserver_list: list, add, edit (tap) and delete (long tap).
 * Server types: 1 WMS and 3 WMTS (tiles from KEY_LAYERS[0].KEY_LAYERS_TEMPLATE), 2 XYZ tiles
 * (KEY_SERVER_URL as template); KEY_OPACITY in percent.
 */
public class WMSPreferencesActivity extends BackPressAnimationActivity {

    /**
     * These key names are the stored format that MapActivity also reads; renaming one leaves
     * already stored lists unreadable under the new name.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_SERVER_URL = "url";
    public static final String KEY_SERVER_TYPE = "type";
    public static final String KEY_MINZ = "minz";
    public static final String KEY_MAXZ = "maxz";
    public static final String KEY_OPACITY = "opacity";
    public static final String KEY_LAYERS = "layers";
    public static final String KEY_LAYERS_TEMPLATE = "template";

    /**
     * The spinner index plus one is the stored type: index 0 → 1 WMS, 1 → 2 XYZ, 2 → 3 WMTS.
     */
    private static final String[] SERVER_TYPES = { "WMS", "XYZ-Kacheln", "WMTS" };
    private static final int MENU_ADD = 1;

    /**
     * The whole root object is kept so that keys other than "items" survive when the list is saved
     * again.
     */
    private JSONObject mRoot;
    /**
     * Indices here are the positions of the list view; every change must go through saveList to
     * keep the two aligned.
     */
    private JSONArray mItems;
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("WMS-/Kachel-Server");
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> showEditDialog(position));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmDelete(position);
            return true;
        });
        setContentView(list);

        // With no stored list the default cannot be parsed as JSON, so the catch below starts with
        // an empty root.
        String json = getPreferences().getString(getString(R.string.project_settings_wmsserver_list), "");
        try {
            mRoot = new JSONObject(json);
        } catch (JSONException e) {
            mRoot = new JSONObject();
        }
        // optJSONArray gives null when "items" is missing or is not an array; an empty array is
        // used instead.
        mItems = mRoot.optJSONArray("items");
        if (mItems == null) {
            mItems = new JSONArray();
        }
        updateList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ADD, Menu.NONE, "Hinzufügen").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD) {
            showEditDialog(-1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private SharedPreferences getPreferences() {
        // The default preferences file, which MapActivity.chooseBackground reads under the same
        // key.
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void updateList() {
        // The adapter is rebuilt from scratch, so after removals or replacements its order again
        // matches mItems.
        mAdapter.clear();
        for (int i = 0; i < mItems.length(); i++) {
            // optString gives an empty string for an item without a title, so such a server
            // appears as an empty row.
            mAdapter.add(mItems.optJSONObject(i).optString(KEY_TITLE));
        }
    }

    private void saveList() {
        try {
            // Needed because mItems may be a new array that is not yet part of mRoot; put replaces
            // any earlier "items" value.
            mRoot.put("items", mItems);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // apply writes in the background; the in-memory list is refreshed right after.
        getPreferences().edit().putString(getString(R.string.project_settings_wmsserver_list), mRoot.toString()).apply();
        updateList();
    }

    private void confirmDelete(final int position) {
        new AlertDialog.Builder(this)
                .setMessage("Server \"" + mAdapter.getItem(position) + "\" löschen?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // JSONArray.remove shifts the later servers down by one; saveList then
                    // rebuilds the adapter so positions match again.
                    mItems.remove(position);
                    saveList();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Edits the server at the position, or a new one for -1.
     */
    private void showEditDialog(final int position) {
        // For an edit, the stored object only fills the form; a new object built on OK replaces
        // it, so Cancel changes nothing.
        JSONObject server = position < 0 ? new JSONObject() : mItems.optJSONObject(position);
        JSONArray layers = server.optJSONArray(KEY_LAYERS);

        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, e.g. 32 px at density 2.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        fields.setPadding(padding, padding, padding, 0);
        final EditText title = createField(fields, "Name", server.optString(KEY_TITLE), InputType.TYPE_CLASS_TEXT);
        final EditText url = createField(fields, "URL (XYZ: mit {x}, {y}, {z})", server.optString(KEY_SERVER_URL), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        fields.addView(createLabel("Typ"));
        final Spinner type = new Spinner(this);
        type.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, SERVER_TYPES));
        // The stored type minus one selects the spinner row; a new server has type 2 by default,
        // which selects row 1, "XYZ-Kacheln".
        type.setSelection(server.optInt(KEY_SERVER_TYPE, 2) - 1);
        fields.addView(type);
        final EditText template = createField(fields, "Kachel-Vorlage (WMS: GetMap-URL mit {bbox-epsg-3857})",
                layers != null && layers.length() > 0 ? layers.optJSONObject(0).optString(KEY_LAYERS_TEMPLATE) : "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // New servers start with zoom 1 to 26 and 100 % opacity.
        final EditText minZ = createField(fields, "Min. Zoomstufe", String.valueOf(server.optInt(KEY_MINZ, 1)), InputType.TYPE_CLASS_NUMBER);
        final EditText maxZ = createField(fields, "Max. Zoomstufe", String.valueOf(server.optInt(KEY_MAXZ, 26)), InputType.TYPE_CLASS_NUMBER);
        final EditText opacity = createField(fields, "Deckkraft in %", String.valueOf(server.optInt(KEY_OPACITY, 100)), InputType.TYPE_CLASS_NUMBER);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(fields);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(position < 0 ? "Neuer Server" : "Server bearbeiten")
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // set here so that invalid input keeps the dialog open
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Name, zoom levels and opacity are always required. XYZ (row 1) also needs the URL,
            // while WMS and WMTS need the template instead. For example, a WMTS entry with a URL
            // but no template shows the error and keeps the dialog open.
            if (TextUtils.isEmpty(title.getText()) || TextUtils.isEmpty(minZ.getText()) || TextUtils.isEmpty(maxZ.getText())
                    || TextUtils.isEmpty(opacity.getText())
                    || TextUtils.isEmpty(type.getSelectedItemPosition() == 1 ? url.getText() : template.getText())) {
                GUISupport.notifyError(this, getString(R.string.kennungslisten_data_not_complete));
                return;
            }
            try {
                // A fresh object is built, so on an edit any key the form does not show (for
                // example further layers) is dropped.
                JSONObject data = new JSONObject();
                data.put(KEY_TITLE, title.getText().toString());
                data.put(KEY_SERVER_URL, url.getText().toString());
                // Converts the spinner row back into the stored type number (row 0 → 1).
                data.put(KEY_SERVER_TYPE, type.getSelectedItemPosition() + 1);
                // The number fields accept only digits, and the check above ensures they are not
                // empty.
                data.put(KEY_MINZ, Integer.parseInt(minZ.getText().toString()));
                data.put(KEY_MAXZ, Integer.parseInt(maxZ.getText().toString()));
                data.put(KEY_OPACITY, Integer.parseInt(opacity.getText().toString()));
                // Without a template no KEY_LAYERS entry is written at all.
                if (!TextUtils.isEmpty(template.getText())) {
                    data.put(KEY_LAYERS, new JSONArray().put(new JSONObject().put(KEY_LAYERS_TEMPLATE, template.getText().toString())));
                }
                // put at an existing index replaces that server; put at length() appends the new
                // one at the end.
                mItems.put(position < 0 ? mItems.length() : position, data);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            // Saving comes before dismiss; on a validation error neither runs and the dialog stays
            // open.
            saveList();
            dialog.dismiss();
        });
    }

    /**
     * Each field is added below its label, so the form shows label, field, label, field in call
     * order.
     */
    private EditText createField(LinearLayout fields, String label, String value, int inputType) {
        fields.addView(createLabel(label));
        EditText field = new EditText(this);
        field.setInputType(inputType);
        field.setText(value);
        fields.addView(field);
        return field;
    }

    private TextView createLabel(String label) {
        TextView view = new TextView(this);
        view.setText(label);
        return view;
    }
}
