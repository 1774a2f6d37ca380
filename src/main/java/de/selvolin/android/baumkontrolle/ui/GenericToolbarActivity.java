package de.selvolin.android.baumkontrolle.ui;

import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.CommonFeatureAdapter;
import de.selvolin.android.baumkontrolle.ui.general.BackPressAnimationActivity;
import de.selvolin.android.baumkontrolle.ui.helper.AlertViewListItem;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.feature.Feature;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list screens: a list with wait and empty views, a top toolbar inflated from a layout
 * into a ViewStub and a bottom toolbar menu whose "more" entry opens mBottomMenuMoreOptionItems.
 * Subclasses set mLayoutRes and mListViewRes before super.onCreate and build the loaders.
 */
public class GenericToolbarActivity extends BackPressAnimationActivity
        implements LoaderManager.LoaderCallbacks<List<Feature>>, AdapterView.OnItemClickListener {

    protected int mLayoutRes = R.layout.activity_generic_toolbar;
    protected int mListViewRes = R.id.activity_generic_toolbar_list;

    protected ViewGroup mTopToolbar = null;
    protected Toolbar mBottomToolbar = null;
    protected View mWaitProgressBar = null;
    protected View mNoDataEmptyView = null;
    protected ArrayList<AlertViewListItem> mBottomMenuMoreOptionItems = new ArrayList<AlertViewListItem>();

    /**
     * TreeListActivity sets this before a reload so the list scrolls to the clicked row afterwards.
     */
    protected boolean mScrollToFeatureAfterLoaded = false;

    private ListView mListView = null;
    private CommonFeatureAdapter mAdapter = null;
    private Parcelable mListState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mLayoutRes);

        mListView = findViewById(mListViewRes);
        mListView.setOnItemClickListener(this);
        mWaitProgressBar = findViewById(R.id.activity_generic_toolbar_progressbar);
        mNoDataEmptyView = findViewById(R.id.activity_generic_toolbar_empty_view);
        // Screens that load without a loader hide the wait view themselves when their data is in.
        mWaitProgressBar.setVisibility(View.VISIBLE);

        mBottomToolbar = findViewById(R.id.activity_generic_toolbar_bottom_toolbar);
        mBottomToolbar.setOnMenuItemClickListener(item -> onBottomToolbarMenuItemClick(item.getItemId()));
    }

    public ListView getListView() {
        return mListView;
    }

    public CommonFeatureAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(CommonFeatureAdapter adapter) {
        mAdapter = adapter;
        mListView.setAdapter(adapter);
    }

    public ViewGroup getTopToolbar() {
        return mTopToolbar;
    }

    public Toolbar getBottomToolbar() {
        return mBottomToolbar;
    }

    /**
     * Inflates the toolbar layout into the top ViewStub; a click on a direct child calls
     * onTopToolbarMenuItemClick, a long click onTopToolbarMenuItemLongClick with the child's tag.
     */
    public void inflateTopToolbarMenu(int layoutResId) {
        mTopToolbar = GeneralUtils.inflateToolbar(getWindow().getDecorView(), R.id.activity_generic_toolbar_top_toolbar, layoutResId,
                v -> onTopToolbarMenuItemClick(v.getId()),
                v -> onTopToolbarMenuItemLongClick(v.getId(), v.getTag() == null ? "" : v.getTag().toString()));
    }

    /**
     * Replaces the bottom menu (also when called again, e.g. after a configuration change) and
     * rebuilds the "more" list for it.
     */
    public void inflateBottomToolbarMenu(int menuResId, boolean showText) {
        mBottomToolbar.getMenu().clear();
        GeneralUtils.inflateToolbarMenu(menuResId, mBottomToolbar, getMenuInflater(), showText);
        createBottomToolbarMoreOptions();
    }

    /**
     * Fills mBottomMenuMoreOptionItems with the actions that the bottom toolbar has no room for;
     * the generic screen has none.
     */
    protected void createBottomToolbarMoreOptions() {
        mBottomMenuMoreOptionItems = new ArrayList<AlertViewListItem>();
    }

    public AlertViewListItem findBottomMoreOptionsItemById(int id) {
        for (AlertViewListItem item : mBottomMenuMoreOptionItems) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    public boolean onTopToolbarMenuItemClick(int itemId) {
        return false;
    }

    /**
     * Shows the tooltip of the button unless a subclass handles the long click.
     */
    public boolean onTopToolbarMenuItemLongClick(int itemId, String tag) {
        return GeneralUtils.showTooltipToast(this, itemId, tag);
    }

    /**
     * Handles the "more" entry: its list reports the chosen action back through this method.
     */
    public boolean onBottomToolbarMenuItemClick(int itemId) {
        if (itemId != R.id.generic_toolbar_action_more_options || mBottomMenuMoreOptionItems.isEmpty()) {
            return false;
        }
        final ArrayAdapter<AlertViewListItem> adapter = createAlertViewListAdapter(mBottomMenuMoreOptionItems);
        new AlertDialog.Builder(this)
                .setAdapter(adapter, (dialog, which) -> onBottomToolbarMenuItemClick(adapter.getItem(which).id))
                .show();
        return true;
    }

    protected void updateTopToolbarSelectedIcon(int selectedItems, int totalItems) {
        GeneralUtils.updateToolbarSelectedIcon(mTopToolbar, R.id.generic_toolbar_action_list_select,
                R.id.generic_toolbar_action_delete, R.id.generic_toolbar_action_edit, selectedItems, totalItems);
    }

    /**
     * Marks the row with this id as the last clicked one; the adapter colours it when drawn.
     */
    protected void prepareClickedItemColoring(String itemId, CommonFeatureAdapter adapter) {
        adapter.setLastClickedItem(itemId);
    }

    protected void setScrollToFeatureAfterLoaded() {
        mScrollToFeatureAfterLoaded = true;
    }

    public void saveCurrentListState() {
        mListState = mListView.onSaveInstanceState();
    }

    protected void loadCurrentListState() {
        if (mListState != null) {
            mListView.onRestoreInstanceState(mListState);
        }
    }

    protected void deleteEntriesWithConfirmation(final ArrayList<Feature> features) {
        if (features == null || features.size() == 0) {
            return;
        }
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                deleteEntries(features);
            }
        };
        Resources res = getResources();
        new AlertDialog.Builder(this)
                .setTitle(res.getString(R.string.common_dialog_title_warning))
                .setMessage(res.getQuantityString(R.plurals.common_dialog_delete_entry_warning, features.size()))
                .setPositiveButton(res.getString(R.string.common_dialog_yes), dialogClickListener)
                .setNegativeButton(res.getString(R.string.common_dialog_no), dialogClickListener).show();
    }

    /**
     * Called after the user confirmed; screens that offer delete override it.
     */
    protected void deleteEntries(ArrayList<Feature> features) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Switches the list to its wait view; subclasses call this and return their own loader.
     */
    @Override
    public Loader<List<Feature>> onCreateLoader(int id, Bundle args) {
        mNoDataEmptyView.setVisibility(View.GONE);
        mWaitProgressBar.setVisibility(View.VISIBLE);
        mListView.setEmptyView(mWaitProgressBar);
        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<Feature>> loader, List<Feature> data) {
        mWaitProgressBar.setVisibility(View.GONE);
        mListView.setEmptyView(mNoDataEmptyView);
        mAdapter.setData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<Feature>> loader) {
        mAdapter.setData(null);
    }
}
