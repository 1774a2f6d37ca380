package de.selvolin.android.baumkontrolle.ui.task;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.task.TaskListViewAdapter;
import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.baumkontrolle.dao.task.TaskListViewDao;
import de.selvolin.android.baumkontrolle.loader.task.TaskListViewLoader;
import de.selvolin.android.baumkontrolle.ui.GenericToolbarActivity;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.feature.provider.QueryData;
import de.selvolin.android.ui.GUISupport;

import java.util.List;

/**
 * Activity to show the list of available tasks
 *
 */
public class TaskListActivity extends GenericToolbarActivity implements SearchView.OnQueryTextListener, CommonListItemsBtnClickHandler, DialogInterface.OnDismissListener
{
    public static final int REQUEST_CODE_EDIT = 2;
    /**
     * if another activity forces the list view to reload, this flag is set
     * and the list reload is performed in onResume
     */
    private boolean sForceReload = false;
    public static final String EXTRA_KEY_TASK_ID_STR = "EXTRA_KEY_TASK_ID_STR";
    public static final String EXTRA_KEY_TASK_NUMBER_STR = "EXTRA_KEY_TASK_NUMBER_STR";
    public static final String EXTRA_KEY_TASK_LEVEL_ID_STR = "EXTRA_KEY_TASK_LEVEL_ID_STR";
    private static final String LOADER_BUNDLE_SEARCH_QUERY = "LOADER_BUNDLE_SEARCH_QUERY";

    public TaskListActivity()
    {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        inflateBottomToolbarMenu(R.menu.generic_toolbar_bottom_menu, true);
        inflateTopToolbarMenu(R.layout.task_toolbar_top);

        // create the generic list view adapter
        setAdapter(new TaskListViewAdapter(this, R.layout.demo_tree_list, (CommonListItemsBtnClickHandler)this));

        SearchView searchView = (SearchView)getTopToolbar().findViewById(R.id.generic_toolbar_action_search);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar)
        {
            actionBar.setTitle(getResources().getString(R.string.tasklist_title));
        }

        // start loading the task list
        getLoaderManager().initLoader(-1, null, this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // mm ... the listview only dis-/enables the def. view buttons
        // state of bottom buttons must be set separately here
        updateBottomToolbarButtonStates();

        // The flag is set in onItemClick before the task's control zone list opens, so returning
        // to this screen reloads the task list exactly once.
        if (sForceReload)
        {
            // refresh list
            sForceReload = false;
            // Restarting rather than init-ing the loader discards the cached result, so the list
            // reflects changes made by the activity opened from an item click.
            getLoaderManager().restartLoader(-1, null, this);
        }
    }

    /**
     * handles results from other activities.
     *
     * @param requestCode request code given on startActivityForResult()
     * @param resultCode 0 for cancelled; -1 for done
     * @param data resultcode details
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {

            case REQUEST_CODE_EDIT:
                // -1 and 0 are the values of Activity.RESULT_OK and RESULT_CANCELED; any other
                // result code falls through with no toast and no reload.
                if (-1 == resultCode)
                {
                    GUISupport.toast(this, R.string.tasklist_edit_create_success);

                    // successfully created; refresh list
                    getLoaderManager().restartLoader(-1, null, this);
                }
                else if (0 == resultCode)
                {
                    GUISupport.toast(this, R.string.tasklist_edit_create_cancel);

                    // Editor cancelled, not much we need to do
                    // but display toolbar
                    updateBottomToolbarButtonStates();
                }
                break;
            default:
                break;
        }
    }

    /**
     * keeps the inherited "more options" of the bottom toolbar.
     */
    @Override
    protected void createBottomToolbarMoreOptions()
    {
        super.createBottomToolbarMoreOptions();
    }

    /**
     * Listener for item click events from the adapter. Opens the control zone list of the clicked task.
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Set before leaving so onResume reloads the list when the user comes back from the
        // control zone list.
        sForceReload = true;
        Intent intent = new Intent(this, TaskControlZoneListActivity.class);
        // Assumes every loaded task carries a non-null "Number" attribute; a missing one throws
        // here before the next activity starts.
        intent.putExtra(EXTRA_KEY_TASK_NUMBER_STR,  getAdapter().getItem(position).getAttribute("Number").toString());
        intent.putExtra(EXTRA_KEY_TASK_ID_STR, getAdapter().getItem(position).getID());
        // The task level id is passed through from this activity's own intent unchanged; if it was
        // never supplied, the extra is null.
        intent.putExtra(EXTRA_KEY_TASK_LEVEL_ID_STR, getIntent().getStringExtra(EXTRA_KEY_TASK_LEVEL_ID_STR));
        startActivity(intent);
        // animation for the transition
        overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
    }

    /**
     * Called when the user submits a full query; executes the search on the task column
     * Number.
     *
     * @param query query from user input
     * @return
     */
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Single quotes are doubled so the text can sit inside the quoted literal of the "like"
        // filter built in onCreateLoader. For example, O'Brien becomes O''Brien.
        if (query.contains("'"))
        {
            query = query.replaceAll("[']", "''");
        }
        Bundle searchValue = new Bundle();
        searchValue.putString(LOADER_BUNDLE_SEARCH_QUERY, query);
        // Loader id -1 is the only id this activity uses, so every search replaces the running
        // load instead of adding another loader.
        getLoaderManager().restartLoader(-1, searchValue, this);

        return true;
    }

    /**
     * Called when the user enters and modifies the query; should restart the list view loader with
     * LoaderBundleSearchQuery
     *
     * @param newText
     * @return
     */
    @Override
    public boolean onQueryTextChange(String newText)
    {
        // The same quote doubling as on submit; the loader restarts on every keystroke, so the
        // list filters as the user types.
        if (newText.contains("'"))
        {
            newText = newText.replaceAll("[']", "''");
        }

        Bundle args = new Bundle();
        args.putString(LOADER_BUNDLE_SEARCH_QUERY, newText);
        getLoaderManager().restartLoader(-1, args, this);

        return true;
    }


    /**
     *
     * @param id
     * @param args
     * @return
     */
    @Override
    public Loader<List<Feature>> onCreateLoader(int id, Bundle args)
    {
        // With no bundle, or a bundle without a query, the filter is the project only. With a
        // query, the filter becomes a substring match on Number combined with the project filter.
        super.onCreateLoader(id, args);

        // check parameters
        String filter;
        if (null == args)
        {
            filter = NLSearchSupport.Is("ProjectGuid", CommonDao.sProjectId);   // CommonDao must know the key
        }
        else
        {
            if (args.containsKey(LOADER_BUNDLE_SEARCH_QUERY))
            {
                // An empty query yields "like '%%'", which matches every Number; this is the same
                // set as the project-only filter, apart from any rows whose Number is null.
                filter = "Number like '%" + args.getString(LOADER_BUNDLE_SEARCH_QUERY) + "%'";
                filter += " and " + NLSearchSupport.Is("ProjectGuid", CommonDao.sProjectId);
            }
            else
            {
                filter = NLSearchSupport.Is("ProjectGuid", CommonDao.sProjectId);
            }
        }
        return (new TaskListViewLoader(this, filter));
    }

    @Override
    public void onLoadFinished(Loader<List<Feature>> loader, List<Feature> data)
    {
        super.onLoadFinished(loader, data);

        // reset visibility of edit buttons in lower toolbar
        updateBottomToolbarButtonStates();
    }


    /**
     * Click event listener of the buttons of a list item.
     *
     * @param buttonId id of the clicked button
     * @param feature given feature
     */
    @Override
    public void CommonListItemBtnClicked(int buttonId, Feature feature)
    {
        switch (buttonId)
        {
            case R.id.project_generic_list_item_checkbox_button:
                // get checked state and update toolbar buttons
                updateBottomToolbarButtonStates();
                break;
            case R.id.project_generic_list_item_right_button:
                showInformationOverlay(feature);
                break;
            default:
                break;
        }
    }

    /**
     * shows the information dialog for the selected task.
     *
     * @param feature to show details of
     */
    private void showInformationOverlay(Feature feature)
    {
        // query for the tuple/feature
        LocalFeatureProvider fp = new LocalFeatureProvider();

        QueryData qd = new QueryData();
        qd.setTable("V_WorkOrder");
        qd.setAttributes(TaskListViewDao.TASK_ATTRS_FULL);
        qd.setFilter(NLSearchSupport.Is("Guid", feature.getID()));

        FeatureIterator it = fp.queryFeatures(this, qd);
        // Only the first matching row is used. A Guid lookup is expected to return exactly one
        // row.
        Feature result = it.next();
        TaskFeatureDialog dlgFeature = new TaskFeatureDialog(this, result);
        dlgFeature.setOnDismissListener(this);
        dlgFeature.show();
    }

    /**
     * Click event listener for the top toolbar.
     *
     * @param itemId
     * @return
     */
    @Override
    public boolean onTopToolbarMenuItemClick(int itemId)
    {
        switch (itemId)
        {
            case R.id.generic_toolbar_action_list_select:
                toggleSelection();
                return true;
            case R.id.generic_toolbar_action_map:
                return false;
            default:
                return false;
        }
    }

    /**
     * called when a bottom toolbar item has been clicked
     *
     * @param itemId
     * @return
     */
    @Override
    public boolean onBottomToolbarMenuItemClick(int itemId)
    {
        return false;
    }

    /**
     * toggles the selection of all items.
     */
    private void toggleSelection()
    {
        // If any item is checked, all items are cleared. If none is checked, all are checked. So a
        // partial selection always clears on the first toggle.
        boolean isChecked = (getAdapter().getSelectedFeaturesCount() > 0) ? false : true;

        for (int i = 0; i < getAdapter().getCount(); i++)
        {
            Feature feature = getAdapter().getItem(i);
            if (null != feature)
            {
                feature.setExtraAttribute("isChecked", isChecked);
            }
        }
        // The "isChecked" extra attribute drives the checkboxes in the adapter; the adapter is
        // notified so the list redraws with the new state.
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Hides the delete, add and edit buttons of the bottom toolbar.
     */
    private void updateBottomToolbarButtonStates()
    {
        // Hide delete/edit/add buttons
        setMenuItemVisible(getBottomToolbar(), R.id.generic_toolbar_action_delete, false);
        setMenuItemVisible(getBottomToolbar(), R.id.generic_toolbar_action_add, false);
        setMenuItemVisible(getBottomToolbar(), R.id.generic_toolbar_action_edit, false);
    }

    /**
     * enables/disables a menu item in a given toolbar.
     *
     * @param toolbar Toolbar object to be updated
     * @param menuItemId menu item id, the menu items are configured in the "generic_toolbar_bottom_menu"
     * @param enable true = enable ; false disable menu item
     */
    private void enableMenuItem(Toolbar toolbar, int menuItemId, boolean enable)
    {
        // Each null check returns silently, so this can be called before the toolbar menu has been
        // inflated.
        if (null == toolbar)
        {
            return;
        }

        if (null == toolbar.getMenu())
        {
            return;
        }
        MenuItem mi = toolbar.getMenu().findItem(menuItemId);
        if (null == mi)
        {
            return;
        }
        mi.setEnabled(enable);
    }

    /**
     * shows or hides a menu item in a given toolbar.
     *
     * @param toolbar Toolbar object to be updated
     * @param menuItemId menu item id, the menu items are configured in the "generic_toolbar_bottom_menu"
     * @param visible true = show ; false = hide menu item
     */
    private void setMenuItemVisible(Toolbar toolbar, int menuItemId, boolean visible)
    {
        if (null == toolbar)
        {
            return;
        }

        if (null == toolbar.getMenu())
        {
            return;
        }
        MenuItem mi = toolbar.getMenu().findItem(menuItemId);
        if (null == mi)
        {
            return;
        }
        mi.setVisible(visible);
    }

    /**
     * Called by TaskFeatureDialog if it is about to be closed.
     *
     * @param dialog
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // close the dialog
        dialog.dismiss();

        // restart loader
        getLoaderManager().restartLoader(-1, getIntent().getExtras(), this);
    }
}
