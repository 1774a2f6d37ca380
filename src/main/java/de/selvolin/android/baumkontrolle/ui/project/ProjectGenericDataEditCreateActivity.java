/*
 * Shows a two-field form for name and comments and saves it through LocalFeatureProvider into
 * D_Project or D_Level. onCreate reads the operation, the id, the level-settings GUID and the data
 * type from the intent, builds the form in code and, for an edit, fills it from the content
 * provider. The save menu item calls save(), and only a successful save ends the screen with
 * RESULT_OK; cancel ends it with RESULT_CANCELED.
 */
package de.selvolin.android.baumkontrolle.ui.project;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.selvolin.android.Constants;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.baumkontrolle.ui.general.BackPressAnimationActivity;
import de.selvolin.android.baumkontrolle.ui.helper.ActionAlwaysMenuInflater;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.ui.GUISupport;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates or edits the name and comment of a project (D_Project) or of a project level (D_Level).
 * For a new level EXTRA_KEY_DATA_ID is the parent level (null on the first level) and
 * EXTRA_KEY_PROJECT_LEVELSETTINGS_GUID its level settings; for an edit EXTRA_KEY_DATA_ID is the
 * entry itself. Ends with RESULT_OK after saving, RESULT_CANCELED on cancel.
 */
public class ProjectGenericDataEditCreateActivity extends BackPressAnimationActivity {
    /**
     * Values of the "EXTRA_KEY_OPERATION" extra; a missing extra means create.
     */
    public static final int PROJECT_LEVEL_OPERATION_CREATE = 0;
    public static final int PROJECT_LEVEL_OPERATION_EDIT = 1;

    private int mOperation;
    private String mDataId;
    private String mLevelSettingsGuid;
    /**
     * Table chosen in onCreate and used both for loading and for saving.
     */
    private String mTable;
    private EditText mNameEdit;
    private EditText mCommentsEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOperation = getIntent().getIntExtra("EXTRA_KEY_OPERATION", PROJECT_LEVEL_OPERATION_CREATE);
        mDataId = getIntent().getStringExtra("EXTRA_KEY_DATA_ID");
        mLevelSettingsGuid = getIntent().getStringExtra(ProjectGenericDataListActivity.EXTRA_KEY_PROJECT_LEVELSETTINGS_GUID);
        // Without the data-type extra a level is assumed, so only the project type selects
        // D_Project.
        int dataType = getIntent().getIntExtra("EXTRA_KEY_PROJECT_LEVEL_DATA_TYPE", ProjectGenericDataListActivity.PROJECT_DATA_TYPE_PROJECT_LEVEL);
        mTable = dataType == ProjectGenericDataListActivity.PROJECT_DATA_TYPE_PROJECT ? "D_Project" : "D_Level";

        // Adding 0.5 rounds to the nearest pixel: at density 1.3, 20.8 + 0.5 becomes 21 instead of
        // 20.
        int padding = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(padding, padding, padding, padding);
        mNameEdit = new EditText(this);
        mNameEdit.setHint("Name");
        mNameEdit.setSingleLine(true);
        form.addView(mNameEdit);
        mCommentsEdit = new EditText(this);
        mCommentsEdit.setHint(R.string.info_project_comments);
        mCommentsEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        form.addView(mCommentsEdit);
        setContentView(form);

        // Only an edit loads the stored values; a new entry starts with empty fields and hints.
        if (mOperation == PROJECT_LEVEL_OPERATION_EDIT) {
            loadData();
        }
    }

    private void loadData() {
        Uri uri = Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/table/" + mTable);
        // Looks up the entry by its Guid; the column order here fixes the indices 0 and 1 read
        // below.
        Cursor cursor = getContentResolver().query(uri, new String[] { "Name", "Comments" }, "Guid = ?", new String[] { mDataId }, null);
        // Without a cursor the form stays empty.
        if (cursor == null) {
            return;
        }
        // Only the first matching row is used; with no match the fields stay empty.
        if (cursor.moveToFirst()) {
            mNameEdit.setText(cursor.getString(0));
            mCommentsEdit.setText(cursor.getString(1));
        }
        cursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionAlwaysMenuInflater.inflate(getMenuInflater(), R.menu.common_dialog_cancel_save, menu, true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.common_dialog_save) {
            // A failed save shows a toast and returns before finish, so the user's input stays on
            // screen.
            if (!save()) {
                GUISupport.toast(this, R.string.project_data_edit_create_error);
                return true;
            }
            setResult(RESULT_OK);
        } else if (item.getItemId() == R.id.common_dialog_cancel) {
            setResult(RESULT_CANCELED);
        } else {
            return super.onOptionsItemSelected(item);
        }
        finish();
        // Runs after finish so the closing screen slides out to the right.
        overridePendingTransition(R.anim.activity_move_in_left, R.anim.activity_move_out_right);
        return true;
    }

    private boolean save() {
        Map<String, Object> values = new HashMap<String, Object>();
        // Both values are trimmed, so a name of only spaces is stored as an empty string.
        values.put("Name", mNameEdit.getText().toString().trim());
        values.put("Comments", mCommentsEdit.getText().toString().trim());

        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        if (mOperation == PROJECT_LEVEL_OPERATION_EDIT) {
            // An edit writes only Name and Comments of the row with mDataId.
            return featureProvider.updateFeature(this, mTable, mDataId, values, true);
        }
        // A new level is linked to its parent (mDataId), its level settings and the current
        // project taken from CommonDao.sProjectId; a new project gets none of these.
        if ("D_Level".equals(mTable)) {
            values.put("ParentGuid", mDataId);
            values.put("LevelSettingsGuid", mLevelSettingsGuid);
            values.put("ProjectGuid", CommonDao.sProjectId);
        }
        // RecordState 0 is set only on insert, never on an edit.
        values.put("RecordState", 0);
        // A null result from insert counts as a failed save.
        return featureProvider.insert(this, mTable, values) != null;
    }
}
