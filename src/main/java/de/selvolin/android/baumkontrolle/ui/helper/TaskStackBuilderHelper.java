package de.selvolin.android.baumkontrolle.ui.helper;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.baumkontrolle.ui.MainActivity;
import de.selvolin.android.baumkontrolle.ui.project.ProjectGenericDataListActivity;
import de.selvolin.android.baumkontrolle.ui.project.ProjectLoaderActivity;
import de.selvolin.android.baumkontrolle.ui.tree.TreeDetailActivity;
import de.selvolin.android.baumkontrolle.ui.tree.TreeGroupDetailActivity;
import de.selvolin.android.baumkontrolle.ui.tree.TreeListActivity;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.feature.provider.QueryData;

import java.util.ArrayList;

/**
 * start tree detail view with a synthetic back stack
 */
public class TaskStackBuilderHelper {
    private static final String TAG = TaskStackBuilderHelper.class.getSimpleName();

    /**
     * Builds the back stack MainActivity, ProjectLoaderActivity, project list, project view, the
     * level chain from the outermost parent inward, TreeListActivity and the tree detail, then
     * starts them all so that Back walks up that hierarchy.
     */
    public void createTreeTaskStackBuilder(final Activity activitySource, Feature treeFeature){
        ArrayList<Intent> intents = new ArrayList<Intent>();
        String levelId = treeFeature.getString("LevelGuid");
        // Without a level GUID no level chain can be built, so only the detail view is opened,
        // with no synthetic stack.
        if (levelId == null){
            // something is wrong with the level of this tree
            // launch the simple TreeDetail instead
            GeneralUtils.startDetailView(activitySource, treeFeature, -1);
            return;
        }
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(activitySource)
                .addNextIntent(new Intent(activitySource, MainActivity.class));
        // projectLoaderActivity
        stackBuilder.addNextIntent(new Intent(activitySource, ProjectLoaderActivity.class));
        // project task list
        intents.add(new Intent(activitySource, ProjectGenericDataListActivity.class)
                .putExtra("EXTRA_KEY_PROJECT_RESET_PROJECT_ID", "yes")
                .putExtra("EXTRA_KEY_PROJECT_DATA_TITLE", "Projekte")
                .putExtra("EXTRA_KEY_PROJECT_DATA_TYPE", 0));
        // project list
        intents.add(new Intent(activitySource, ProjectGenericDataListActivity.class)
                .putExtra("EXTRA_KEY_PROJECT_DATA_TITLE", getProjectTitle(activitySource))
                .putExtra("EXTRA_KEY_PROJECT_DATA_TYPE", 1));
        // level list
        String areauid = levelId;
        // Set once the GUID being looked up is empty, which happens after the topmost level has no
        // ParentGuid, or finds no level, such as a deleted one; the query for an empty GUID still
        // runs once more before the loop ends.
        boolean breakit = false;
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        // Walks from the tree's own level up through ParentGuid links, and ends at a GUID that
        // finds no row.
        do {
            QueryData qd = new QueryData();
            qd.setTable("D_Level");
            qd.setFilter(NLSearchSupport.Is("Guid", areauid));
            FeatureIterator results = featureProvider.queryFeatures(activitySource, qd);
            if(TextUtils.isEmpty(areauid) || results == null || !results.hasNext()){
                breakit = true;
            }
            if (results != null) {
                while (results.hasNext()) { // get only one area
                    Feature f = results.next();
                    if (f == null) continue;
                    // The tree's own level is skipped because TreeListActivity stands for it
                    // further down.
                    if (!areauid.equalsIgnoreCase(levelId)) {
                        Log.d(TAG, "Generic area: " + areauid + " Name: '" + getLevelTitlePath(activitySource,areauid) + "'");
                        // Each parent is inserted at index 2, right after the two project entries,
                        // so a parent found later ends up before its child. With levels A > B >
                        // tree, B is inserted first and A goes in front of it, giving projects, A,
                        // B.
                        intents.add(2, new Intent(activitySource, ProjectGenericDataListActivity.class)
                                .putExtra("EXTRA_KEY_PROJECT_AREA_DATA_GUID", areauid)
                                .putExtra("EXTRA_KEY_PROJECT_LEVELSETTINGS_GUID", f.getString("LevelSettingsGuid"))
                                .putExtra("EXTRA_KEY_PROJECT_DATA_TITLE", getLevelTitlePath(activitySource,areauid))
                                .putExtra("EXTRA_KEY_PROJECT_DATA_TYPE", 1));
                    }
                    // Only the first row is used, since a Guid should match just one level; a null
                    // ParentGuid ends the walk on the next pass.
                    areauid = f.getString("ParentGuid");
                    break; // break inner loop
                }
                // finish the query
                results.close();
            }
        } while (!breakit);
        // TreeListActivity
        intents.add(new Intent(activitySource, TreeListActivity.class)
                .putExtra("EXTRA_KEY_CONTROL_ZONE",levelId)
                .putExtra("EXTRA_KEY_CONTROL_ZONE_NAME_STR","Zone")
                .putExtra("EXTRA_ATTRIBUTE_LAST_SELECTED", treeFeature.getID())
                .putExtra("EXTRA_KEY_CONTROL_ZONE_TITLE", getLevelTitlePath(activitySource,treeFeature.getString("LevelGuid"))));
        // tree detail
        intents.add(new Intent(activitySource, getTreeDetail(treeFeature))
                .putExtra("EXTRA_KEY_DETAIL_TREE_ID", treeFeature.getID())
                .putExtra("EXTRA_KEY_DETAIL_TITLE", activitySource.getString(R.string.treelist_listitem_title,
                        GeneralUtils.getSecureFeatureValueString(treeFeature, "Number"), GeneralUtils.getSecureFeatureValueString(treeFeature, "Tag")))
                .putExtra("EXTRA_KEY_DETAIL_SUBTITLE", getLevelTitlePath(activitySource,treeFeature.getString("LevelGuid"))));

        // The collected intents go after MainActivity and ProjectLoaderActivity, which were added
        // directly to the builder.
        for (int i = 0; i < intents.size(); i++) {
            stackBuilder.addNextIntent(intents.get(i));
        }
        stackBuilder.startActivities();
    }


    /**
     * Returns the Name of the current project from CommonDao.sProjectId, or "" when there is no
     * match or the query returns null.
     */
    private String getProjectTitle(Context ctx) {
        String result ="";
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        QueryData qd = new QueryData();
        qd.setTable("D_Project");
        qd.setFilter(NLSearchSupport.Is("Guid", CommonDao.sProjectId));
        FeatureIterator results = featureProvider.queryFeatures(ctx, qd);
        if (results != null) {
            while (results.hasNext()) { // should be only one project
                Feature f = results.next();
                if (f == null) continue;
                result = f.getString("Name");
                break;
            }
            // finish the query
            results.close();
        }
        return result;
    }

    /**
     * Builds a breadcrumb from the given level up to the project, innermost first, joined with " <
     * ", for example "Row 3 < Park North < Project X". It follows the same ParentGuid walk as
     * createTreeTaskStackBuilder and likewise ends at a GUID that matches no row.
     */
    String getLevelTitlePath(Context ctx, String uid){
        ArrayList<String> titles = new ArrayList<String>();
        String result ="";
        boolean breakit = false;
        String areauid = uid;
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        do {
            QueryData qd = new QueryData();
            qd.setTable("D_Level");
            qd.setFilter(NLSearchSupport.Is("Guid", areauid));
            FeatureIterator results = featureProvider.queryFeatures(ctx, qd);
            if(TextUtils.isEmpty(areauid) || results == null || !results.hasNext()){
                breakit = true;
            }
            if (results != null) {
                while (results.hasNext()) { // get only one area
                    Feature f = results.next();
                    if (f == null) continue;
                    titles.add(f.getString("Name"));
                    areauid = f.getString("ParentGuid");
                    break; // break inner loop
                }
                // finish the query
                results.close();
            }
        } while (!breakit);
        // The project name always comes last, even when it is "".
        titles.add(getProjectTitle(ctx));

        for(int i=0;i<titles.size();i++){
            result += titles.get(i);
            if(i<titles.size() -1){
                result += " < ";
            }
        }
        return result;
    }


    /**
     * A Type of 1 marks a tree group; any other value opens the single-tree detail.
     */
    private Class<?> getTreeDetail(Feature treeFeature) {
        if (treeFeature.getInteger("Type") == 1) {
            return TreeGroupDetailActivity.class;
        } else {
            return TreeDetailActivity.class;
        }
    }

}
