/*
 * List adapter over project features that binds each row of project_generic_list_item with a
 * title, comment text, an info button and a check toggle. The title is the name and the
 * information is the comments. Clicks on the info button and changes to the toggle go to the
 * delegate together with the clicked view's ID and the row's feature. The check state is kept on
 * the feature as the extra attribute "isChecked", so it survives view recycling. In search mode
 * with area data set, titles also name the next deeper level, and rows get a colored status strip
 * when the control-start preference is on.
 */
package de.selvolin.android.baumkontrolle.adapter.project;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.CommonFeatureAdapter;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.widget.ToggleImageButton;
import de.selvolin.android.feature.Feature;

import java.util.Calendar;

public class ProjectGenericDataListAdapter extends CommonFeatureAdapter {
    /**
     * When true, the info button appears on every row, even rows without a comment.
     */
    public boolean mProjectLevel = false;
    private final SharedPreferences sharedPreferences;

    public ProjectGenericDataListAdapter(Context ctx, CommonListItemsBtnClickHandler delegate) {
        super(ctx, delegate);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // mAreaData belongs to the base adapter; while it is null, getTitle never adds a level
        // suffix.
        mAreaData = null;
    }

    @Override
    public String getTitle(Feature feature) {
        // For example, in search mode a feature whose LevelSettingsGuid names a depth-2 level gets
        // "Name (title)", where the title belongs to the depth-3 area. When there is no deeper
        // area, no LevelSettingsGuid, or search mode is off, the title is the plain name.
        if (mSearchMode && mAreaData != null) {
            if (feature.getAttribute("LevelSettingsGuid") != null) {
                ProjectAreaData.AreaData data = mAreaData.getNextDeeperArea(feature.getAttribute("LevelSettingsGuid").toString());
                if (data == null) {
                    return feature.getString("Name");
                } else {
                    String levelStr = data.getAreaTitle(getContext());
                    return feature.getString("Name") + " (" + levelStr + ")";
                }

            } else {
                return feature.getString("Name");
            }
        } else {
            return feature.getString("Name");
        }
    }

    @Override
    public String getInformation(Feature feature) {
        return feature.getString("Comments");
    }

    @Override
    public String getParentForeignKeyAttr() {
        return "ParentGuid";
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Feature f;
        View view = convertView;

        // A recycled row still carries the previous item's state, so each visibility and listener
        // below is set on every path.
        if (view == null) {
            view = getLayoutInflater().inflate(R.layout.project_generic_list_item, parent, false);
        }

        f = getItem(position);
        String title = getTitle(f);
        String bemerkung = getInformation(f);

        TextView textViewTitle = (TextView) view.findViewById(R.id.project_generic_list_item_title);
        TextView textViewInformation = (TextView) view.findViewById(R.id.project_generic_list_item_information);
        View infoBtn = view.findViewById(R.id.project_generic_list_item_right_button);
        ToggleImageButton checkBtn = (ToggleImageButton) view.findViewById(R.id.project_generic_list_item_checkbox_button);

        // The button is hidden only outside project level and only when the comment is null or
        // empty.
        if (!mProjectLevel && (bemerkung == null || bemerkung.isEmpty())) {
            infoBtn.setVisibility(View.GONE);
        } else {
            infoBtn.setVisibility(View.VISIBLE);
            // The listener is set again on each bind so it reports this row's feature f, not the
            // one the recycled view showed before.
            infoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDelegate != null)
                        mDelegate.CommonListItemBtnClicked(view.getId(), f);
                }
            });
        }

        if (textViewTitle != null) {
            textViewTitle.setText(title);
            // An empty title collapses its view instead of leaving a blank line.
            if (!title.isEmpty()) {
                textViewTitle.setVisibility(View.VISIBLE);
            } else {
                textViewTitle.setVisibility(View.GONE);
            }
        }

        if (textViewInformation != null) {
            textViewInformation.setText(bemerkung);
            if (!TextUtils.isEmpty(bemerkung)) {
                textViewInformation.setVisibility(View.VISIBLE);
            } else {
                textViewInformation.setVisibility(View.GONE);
            }
        }

        if (checkBtn != null) {
            // A missing attribute counts as unchecked.
            Boolean isChecked = (Boolean) f.getExtraAttribute("isChecked");
            if (isChecked == null)
                isChecked = false;

            // The listener is replaced before the state is applied, so any callback caused by
            // setChecked updates this row's feature rather than the previously bound one.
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

        // Applies the status strip first and then the base adapter's highlight for the last
        // clicked item.
        setBackgroundVisibility(position, view);
        setLastClickedBackgroundColor(f, view);

        return view;
    }

    public void setBackgroundVisibility(int position, View view) {

        // Returns early, leaving the strip untouched, unless the control-start flag is on and a
        // start date is stored.
        boolean controlStartActive = sharedPreferences.getBoolean(getContext().getString(R.string.project_settings_control_start_active), false);
        if (!controlStartActive)
            return;

        String sDate = sharedPreferences.getString(getContext().getString(R.string.project_settings_control_start_date), null);
        if (sDate == null)
            return;

        View status = view.findViewById(R.id.tree_list_item_project_colorview);
        Feature item = getItem(position);
        Object obj = null;
        // Once both settings are present, the strip is always made visible before its color is
        // chosen.
        status.setVisibility(View.VISIBLE);
        if (obj != null) {
            long millis = Long.parseLong(obj.toString());
            long millis2 = GeneralUtils.getStringTimeInMilliSeconds(sDate);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(millis);

            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(millis2);

            if (cal.equals(cal2) || (cal.after(cal2))) {
                status.setBackgroundColor(Color.GREEN);
            } else {
                status.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.orange));
            }
        } else
            status.setBackgroundColor(Color.GREEN);
    }
}
