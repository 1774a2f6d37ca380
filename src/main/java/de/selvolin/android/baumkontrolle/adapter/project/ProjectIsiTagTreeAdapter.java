/*
 * Project list adapter variant for tree features. Rows use project_isitag_list_item, the title
 * comes from GeneralUtils.getTreeNrArboString, and the second line shows the feature's comments.
 * It keeps the parent's "isChecked" extra-attribute handling, but the row has no info button,
 * status strip or last-clicked highlight. getTreePosition maps a tree GUID back to its row index.
 */
package de.selvolin.android.baumkontrolle.adapter.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.widget.ToggleImageButton;
import de.selvolin.android.feature.Feature;

public class ProjectIsiTagTreeAdapter extends ProjectGenericDataListAdapter {
    public ProjectIsiTagTreeAdapter(Context ctx, CommonListItemsBtnClickHandler delegate) {
        super(ctx, delegate);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Feature f;
        View view = convertView;

        if (view == null) {
            view = getLayoutInflater().inflate(R.layout.project_isitag_list_item, parent, false);
        }

        f = getItem(position);
        String title = getTitle(f);
        // The row shows "Comments" through getComment, while getInformation returns the
        // "Description" attribute.
        String bemerkung = getComment(f);

        TextView textViewTitle = (TextView) view.findViewById(R.id.project_isitag_list_item_title);
        TextView textViewInformation = (TextView) view.findViewById(R.id.project_isitag_list_item_information);
        ToggleImageButton checkBtn = (ToggleImageButton) view.findViewById(R.id.project_isitag_list_item_haken_button);

        if (textViewTitle != null) {
            textViewTitle.setText(title);
            if (!title.isEmpty()) {
                textViewTitle.setVisibility(View.VISIBLE);
            } else {
                textViewTitle.setVisibility(View.GONE);
            }
        }

        if (textViewInformation != null) {
            textViewInformation.setText(bemerkung);
            // getComment returns "" for a missing attribute, so isEmpty can be called directly.
            if (!bemerkung.isEmpty()) {
                textViewInformation.setVisibility(View.VISIBLE);
            } else {
                textViewInformation.setVisibility(View.GONE);
            }
        }

        if (checkBtn != null) {
            // Same as the parent: a missing attribute means unchecked, and the listener is
            // replaced before the state is applied so it refers to this row's feature.
            Boolean isChecked = (Boolean) f.getExtraAttribute("isChecked");
            if (isChecked == null)
                isChecked = false;

            checkBtn.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked) {
                    f.setExtraAttribute("isChecked", isChecked);
                    if (mDelegate != null)
                        mDelegate.CommonListItemBtnClicked(buttonView.getId(), f);
                }
            });

            checkBtn.setChecked(isChecked, true);
        }

        // The view is returned without the parent's status strip or last-clicked background.
        return view;
    }

    @Override
    public String getTitle(Feature feature) {
        return GeneralUtils.getTreeNrArboString(getContext(), feature);
    }

    @Override
    public String getInformation(Feature feature) {
        // Any non-null value is converted with String.valueOf; a missing one gives "".
        Object resultObj = feature.getAttribute("Description");
        if (resultObj == null)
            return "";

        return String.valueOf(resultObj);
    }

    public String getComment(Feature feature) {
        Object resultObj = feature.getAttribute("Comments");
        if (resultObj == null)
            return "";

        return String.valueOf(resultObj);
    }

    /**
     * Scans every row in order and compares its "Guid" attribute to treeid without regard to case.
     * Rows with no feature or no Guid are skipped, the first match wins, and -1 means not found.
     */
    public int getTreePosition(String treeid) {
        for (int i = 0; i < getCount(); i++) {
            Feature f = getItem(i);
            if (f != null) {
                Object o = f.getAttribute("Guid");
                if (o != null) {
                    if (o.toString().equalsIgnoreCase(treeid)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }
}
