/*
 * Holds one user-defined data field: its setting id, the id of its value row, its label, its
 * current value and its edit mode. getViewByType builds the field's editor row and loads the
 * field's options from CustomDataFieldDao into m_options. The DAO's insert and update methods read
 * m_options in mode 2, so getViewByType must have run on the same object before either is called.
 */
package de.selvolin.android.baumkontrolle.dao.customdatafields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.ui.widget.InstantAutoComplete;

import java.util.ArrayList;

public class CustomDataField {

    /**
     * Defaults to mode 2 (choose, edit and add). getCustomDataFields replaces it with the row's
     * Mode column through setType.
     */
    public int mDataFieldType = CustomDataFieldDao.CUSTOM_DATA_FIELD_MODE_CHOOSE_PREDEFINED_AND_EDIT_AND_ADD;

    public String mSettingsId;

    public String mDataId;

    public String mLabel;

    public String mValue;

    /**
     * Only getViewByType fills this list. The DAO's insert and update compare the entered value
     * against it, ignoring case, to decide whether to add a new option.
     */
    public ArrayList<CustomDataFieldDao.CustomDataFieldOption> m_options;

    public void setType(int i) {
        mDataFieldType = i;
    }

    public View getViewByType(Context context, String value, String label) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_data_field_text_spinner_item, null, false);
        InstantAutoComplete autoComplete = (InstantAutoComplete) view.findViewById(R.id.custom_data_field_autocomplete_value);
        TextView labelView = (TextView) view.findViewById(R.id.custom_data_field_text_item_label);

        // Returns null when the inflated layout lacks either view, so callers must handle a null
        // row.
        if(autoComplete == null || labelView == null) return  null;

        // Queries the database again on every call and replaces any earlier list. The options come
        // back sorted by value, ascending.
        m_options = CustomDataFieldDao.getOptionsForUdfSettingId(context, mSettingsId);
        String[] datas = new String[m_options.size()];
        for (int i=0; i < m_options.size(); i++){
            datas[i] = m_options.get(i).m_value;
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                context, R.layout.tree_type_list_item, R.id.tree_type_list_item_title,
                datas);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.tree_type_list_item);
        autoComplete.setAdapter(spinnerArrayAdapter);
        autoComplete.setClearOnFocus(true);
        // Key input is switched off only in mode 0, which limits the user to the listed options.
        // Modes 1 and 2 keep free typing.
        if (mDataFieldType == CustomDataFieldDao.CUSTOM_DATA_FIELD_MODE_CHOOSE_PREDEFINED){
            autoComplete.setKeysEnabled(false);
        }
        autoComplete.setText(value);
        // The tag carries the setting id, which ties the widget to the field it edits.
        autoComplete.setTag(mSettingsId);
        autoComplete.setRestoreOnBack(true);
        labelView.setText(label);

        return view;
    }

    public int getType() {
        return mDataFieldType;
    }

    public String getTitle() {
        return mLabel;
    }
}
