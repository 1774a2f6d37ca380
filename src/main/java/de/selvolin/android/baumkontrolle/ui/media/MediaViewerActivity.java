/*
 * Shows the image attachments of one tree in a swipeable pager, with an editable note per image
 * that can be saved back to D_Attachment. onCreate reads the tree id and an optional file name
 * from the intent and starts the loader. onLoadFinished hands the rows to readImages, which fills
 * the adapter, selects the wanted or first image and shows its note. Switching pages stores the
 * text field into the outgoing ImageData before loading the next one. After an image edit, the
 * adapter is rebuilt and unsaved notes are copied over from the previous one.
 */
package de.selvolin.android.baumkontrolle.ui.media;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.media.BitmapWorkerTask;
import de.selvolin.android.baumkontrolle.adapter.media.ImageData;
import de.selvolin.android.baumkontrolle.adapter.media.MediaAdapter;
import de.selvolin.android.baumkontrolle.loader.media.MediaTreeListLoader;
import de.selvolin.android.baumkontrolle.ui.helper.ActionAlwaysMenuInflater;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.provider.LocalFeatureProvider;

import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaViewerActivity extends AppCompatActivity  implements LoaderManager.LoaderCallbacks<List<Feature>>,
        ViewPager.OnPageChangeListener {
    public final static String EXTRA_KEY_TREE_NR_STR = "EXTRA_KEY_TREE_NR_STR";
    public final static String EXTRA_KEY_TREE_ARBO_STR = "EXTRA_KEY_TREE_ARBO_STR";
    public final static String EXTRA_KEY_TREE_ID_STR = "EXTRA_KEY_TREE_ID_STR";
    public final static String EXTRA_KEY_TREE_NAME_STR = "EXTRA_KEY_TREE_NAME_STR";
    public final static String EXTRA_KEY_FILENAME = "EXTRA_KEY_FILENAME";
    MediaAdapter mAdapter;
    /**
     * Non-null only between an edit result and the next readImages, which copies its changed notes
     * and then clears it.
     */
    MediaAdapter mPrevAdapter = null;
    Toolbar mBottomToolbar;
    private ViewPager mViewPager;
    private String mTreeId = "";
    /**
     * The image whose note is currently in mInformationTv. Its text must be written back before
     * this field changes or the adapter is saved.
     */
    ImageData mCurImgData = null;
    TextView mInformationTv = null;
    TextView mFilenameTv = null;
    String mWantedImageFilename = null;
    PhotoEditorView m_editorView = null;
    PhotoEditor m_editor = null;
    ViewGroup m_editorRoot = null;
    /**
     * Once set, cancel reports RESULT_OK instead of RESULT_CANCELED.
     */
    boolean m_imageEdited = false;
    /**
     * Registered while the field is initialised, so the launcher exists before the activity
     * starts, as androidx requires.
     */
    ActivityResultLauncher<Intent> m_editorLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                m_imageEdited = true;
                // Reloads the attachments after an edit so the pager shows the changed image.
                // Notes typed so far are carried over into the rebuilt adapter.
                if (null != mCurImgData) {
                    // Captures the text still in the field, because the rebuild replaces
                    // mCurImgData's adapter.
                    mCurImgData.setInfo(mInformationTv.getText().toString());
                }
                mPrevAdapter = mAdapter;
                mAdapter = new MediaAdapter(MediaViewerActivity.this);
                // Uses the same loader id as onCreate, so the rows again arrive in onLoadFinished
                // and fill the fresh mAdapter.
                getLoaderManager().initLoader(-1, null, MediaViewerActivity.this);
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_viewer);

        mTreeId = getIntent().getStringExtra(MediaViewerActivity.EXTRA_KEY_TREE_ID_STR);
        mWantedImageFilename = getIntent().getStringExtra(MediaViewerActivity.EXTRA_KEY_FILENAME);
        mAdapter = new MediaAdapter(MediaViewerActivity.this);
        mViewPager = findViewById(R.id.media_view_pager);
        mViewPager.addOnPageChangeListener(this);
        mInformationTv = findViewById(R.id.activity_media_viewer_noticetext);
        mFilenameTv = findViewById(R.id.activity_media_viewer_filenametext);
        m_editorView = findViewById(R.id.photoEditorView);
        m_editor = new PhotoEditor.Builder(this, m_editorView).setPinchTextScalable(true).build();
        m_editorRoot = findViewById(R.id.imageeditorroot);

        Toolbar myActionbar = findViewById(R.id.media_viewer_actionbar);
        setSupportActionBar(myActionbar);

        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            String title = GeneralUtils.getTreeNrArboString(this, getIntent().getStringExtra(EXTRA_KEY_TREE_NR_STR), getIntent().getStringExtra(EXTRA_KEY_TREE_ARBO_STR));
            actionBar.setTitle(title);
        }

        mBottomToolbar = findViewById(R.id.activity_media_viewer_bottom_toolbar);
        mBottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                return onBottomToolbarMenuItemClick(item);
            }
        });
        inflateBottomToolbarMenu(R.menu.common_dialog_cancel_savebemerkung, true);

        // Loader id -1 is shared with the editor callback, and the query filters attachments by
        // the tree's InventoryItemGuid.
        getLoaderManager().initLoader(-1, null, this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // readImages passes -1 when nothing matched and the adapter is empty. This null check
        // stops the call for any position without ImageData.
        ImageData imgData = mAdapter.getImageData(position);
        if (null == imgData) return;
        // Saves the note of the page being left. Otherwise text typed there would be lost on
        // swipe.
        if (null != mCurImgData) {
            mCurImgData.setInfo(mInformationTv.getText().toString());
        }
        mCurImgData = imgData;
        // Cleared first, then appended, so the field holds exactly the new image's note.
        mInformationTv.setText("");
        mInformationTv.append(mCurImgData.getInfo());
        mFilenameTv.setText(mCurImgData.getName());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public Loader<List<Feature>> onCreateLoader(int id, Bundle args) {
        return new MediaTreeListLoader(this, NLSearchSupport.Is("InventoryItemGuid", mTreeId));
    }

    @Override
    public void onLoadFinished(Loader<List<Feature>> loader, List<Feature> data) {
        readImages(data);
    }

    @Override
    public void onLoaderReset(Loader<List<Feature>> loader) {
    }

    private void readImages(List<Feature> data) {
        int index = -1;
        File pthsync = GeneralUtils.getPictureSaveFolder(this, true, false);
        File ptnotsync = GeneralUtils.getPictureSaveFolder(this, false, false);
        String pthstringsync = pthsync.getAbsolutePath();
        String pthstringnotsync = ptnotsync.getAbsolutePath();


        for (int i = 0; i < data.size(); i++) {
            Feature feature = data.get(i);
            String filepath;
            // Compared without case. If several rows match, the last one wins because the loop
            // keeps going. If none match, index stays -1.
            if (mWantedImageFilename != null && mWantedImageFilename.equalsIgnoreCase(feature.getString("Name"))) {
                index = i;
            }

            // Ist das Bild schon synchronisiert worden? filepath im gemeinsamen Arbeitsverzeichnis ?
            filepath = pthstringsync + File.separator + feature.getString("Name");
            // Every row is added with a path built from the sync folder plus its Name column, in
            // loader order.
            mAdapter.addImage(filepath, feature);
        }

        // Runs before onPageSelected below, so the carried-over notes are what gets shown.
        copyUnsavedInfo();
        mViewPager.setAdapter(mAdapter);

        // Falls back to the first image. For example, 3 images and no wanted name give index 0,
        // while an empty list keeps -1.
        if (0 < mAdapter.getCount() && -1 == index) {
            index = 0;
        }
        mViewPager.setCurrentItem(index);
        // Called directly so the note and file name fields are filled even when the pager does not
        // report a page change for this position.
        onPageSelected(index);
    }

    /**
     * For each entry flagged mChanged in the old adapter, finds entries in the new one whose ID
     * has the same string form and copies the note and the flag. Clearing mPrevAdapter makes this
     * run once per reload.
     */
    private void copyUnsavedInfo() {
        if (null == mPrevAdapter) return;
        for (int j = 0; j < mPrevAdapter.getCount(); j++) {
            ImageData oldData = mPrevAdapter.getImageData(j);
            if (null == oldData || !oldData.mChanged) continue;
            for (int k = 0; k < mAdapter.getCount(); k++) {
                ImageData newData = mAdapter.getImageData(k);
                if (null != newData && String.valueOf(newData.getID()).equals(String.valueOf(oldData.getID()))) {
                    newData.setInfo(oldData.getInfo());
                    newData.mChanged = true;
                }
            }
        }
        mPrevAdapter = null;
    }

    private boolean onBottomToolbarMenuItemClick(MenuItem item) {
        long id = item.getItemId();

        switch ((int) id) {
            case R.id.common_dialog_save:
                Intent returnIntent = new Intent();
                // Notes are written before the result is set and the activity finishes.
                saveDatas();
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                overridePendingTransition(R.anim.activity_move_in_left, R.anim.activity_move_out_right);
                return true;

            case R.id.common_dialog_cancel:
                returnIntent = new Intent();
                // RESULT_OK is still returned when an image was edited in this session, even
                // though unsaved notes are dropped.
                if (m_imageEdited) {
                    setResult(Activity.RESULT_OK, returnIntent);
                } else {
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                }
                finish();
                overridePendingTransition(R.anim.activity_move_in_left, R.anim.activity_move_out_right);
                return true;
            default:
                return false;
        }
    }

    private void saveDatas() {
        // Flushes the visible text into the current image so its latest edit is included in the
        // loop.
        if (null != mCurImgData) {
            mCurImgData.setInfo(mInformationTv.getText().toString());
        }

        ImageData imgData;
        String tableName = "D_Attachment";
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            imgData = mAdapter.getImageData(i);
            // Only flagged entries are written, and only their Comments column changes.
            if (imgData.mChanged) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("Comments", imgData.getInfo());
                featureProvider.updateFeature(this, tableName, imgData.getID(), map, true);
            }
        }
    }

    public void inflateBottomToolbarMenu(int menuRes, boolean forceVisible) {
        ActionAlwaysMenuInflater.inflate(this.getMenuInflater(), menuRes, mBottomToolbar.getMenu(), forceVisible);
    }

    /**
     * Opens EditImageActivity for the image on the current pager page, passing its id. The outcome
     * comes back through m_editorLauncher, which reloads the pager on RESULT_OK.
     */
    public void onStartEditorClick(View view) {
        ImageData imgData = mAdapter.getImageData(mViewPager.getCurrentItem());
        BitmapWorkerTask.decodeSampledBitmapFromID(MediaViewerActivity.this, imgData.getID(), "Guid", 2500, 2500, true);
        Intent intent = new Intent(MediaViewerActivity.this, EditImageActivity.class);
        intent.putExtra("EXTRA_IMAGE_ID", imgData.getID());
        m_editorLauncher.launch(intent);
    }
}
