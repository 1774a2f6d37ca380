/*
 * Shows one tree group as five tabbed pages (general data, tree list, measures, custom data,
 * media) stored in mPages by the base activity. onCreate sets the layout, runs the base setup,
 * then starts a loader whose list of measure features is handed to the measures page on the main
 * thread. Results from the image viewer, camera, image picker, measure editor and request code 96
 * are sent to the matching page by request code. The page index constants only hold as long as
 * addTabs adds the pages in that same order.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.loader.tree.TreeMeasureListLoader;
import de.selvolin.android.feature.Feature;

import java.util.List;

public class TreeGroupDetailActivity extends TreeDetailBaseActivity
		implements LoaderManager.LoaderCallbacks<List<Feature>> {


    /**
     * Indices into mPages that match the order of the addTabData calls in addTabs, so reordering
     * or removing a tab means renumbering these.
     */
    private static final int PAGE_DETAIL_GENERAL = 0;
    private static final int PAGE_DETAIL_TREELIST = 1;
    private static final int PAGE_DETAIL_MEASURES = 2;
    private static final int PAGE_DETAIL_CUSTOM_DATA = 3;
    private static final int PAGE_DETAIL_MEDIA = 4;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_treegroup_detail);
		internalBaseInit();
		// Loader id -1 with no arguments; onCreateLoader ignores both and builds its filter from
		// mTreeId, so mTreeId must already be set when this runs.
		getLoaderManager().initLoader(-1, null, this);// fuer Measures
	}
	
	@Override
	protected int getActionbarId()
	{
		return R.id.treegroup_detail_toolbar_actionbar;
	}

	@Override
	protected int getGroupChk() {
		return 1;
	}

	@Override
	protected void addTabs() {
		addTabData(new TreeGroupDetailGeneralFragment(), R.drawable.tab_detail_general_a,
				R.drawable.tab_detail_general_ia, this.getString(R.string.tree_detail_tooltip_general));
		addTabData(new TreeGroupDetailTreeListFragment(), R.drawable.ic_action_deciduous_tree_group,
				R.drawable.ic_action_deciduous_tree_group_disabled,
                this.getString(R.string.tree_detail_tooltip_treelist));
		addTabData(new TreeDetailMeasuresFragment(), R.drawable.tab_detail_measure_a,
				R.drawable.tab_detail_measure_ia, this.getString(R.string.tree_detail_tooltip_measures));
		addTabData(new TreeDetailCustomDataFragment(), R.drawable.tab_detail_customdata_a,
				R.drawable.tab_detail_customdata_ia, this.getString(R.string.tree_detail_tooltip_custom_data));
		addTabData(new TreeDetailMediaFragment(), R.drawable.tab_detail_media_a,
				R.drawable.tab_detail_media_ia, this.getString(R.string.tree_detail_tooltip_medias));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// The size check on the media branches keeps a page list without a fifth entry from
		// throwing IndexOutOfBoundsException.
		if (requestCode == TreeFragment.REQUEST_CODE_IMAGEVIEWER) {
			if (resultCode == RESULT_OK && this.mPages.size() > PAGE_DETAIL_MEDIA)
                this.mPages.get(PAGE_DETAIL_MEDIA).onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == TreeFragment.REQUEST_CODE_TAKEIMAGE
                || requestCode == TreeFragment.REQUEST_CODE_PICKIMAGE) {
            // Taken and picked images refresh the media page with m_newInsertedMediaId rather than
            // passing the intent on.
            if (resultCode == RESULT_OK && this.mPages.size() > PAGE_DETAIL_MEDIA)
            this.mPages.get(PAGE_DETAIL_MEDIA).setPageData(m_newInsertedMediaId,this);
        } else if (requestCode == TreeFragment.REQUEST_CODE_MEASURE) {
            if (resultCode == RESULT_OK)
                this.mPages.get(PAGE_DETAIL_MEASURES).onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 96) {
            if (resultCode == RESULT_OK)
                this.mPages.get(PAGE_DETAIL_GENERAL).onActivityResult(requestCode, resultCode, data);
        }
	}

	@Override
	public Loader<List<Feature>> onCreateLoader(int id, Bundle args) {
		//TODO anpassen fuer Gruppen (groupnumber...)
		String order = "";
		// Filter that matches features whose fid_baum equals mTreeId, with an empty sort order.
		String filter = NLSearchSupport.Is("fid_baum", mTreeId);				
		
		return new TreeMeasureListLoader(this, filter, order, true);
	}

	@Override
	public void onLoadFinished(Loader<List<Feature>> loader, final List<Feature> data) {
        // Posting to the main looper makes the page updates run on the UI thread, whatever thread
        // delivers the load result.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mPages.get(PAGE_DETAIL_MEASURES).setPageData(data, TreeGroupDetailActivity.this);
                // cleanup MEDIA
                if ( mPages.size() > PAGE_DETAIL_MEDIA )
                    mPages.get(PAGE_DETAIL_MEDIA).setPageData(null, TreeGroupDetailActivity.this);
            }
        });
	}
	
	@Override
	public void onLoaderReset(Loader<List<Feature>> loader) {
	}

	@Override
	protected void updateVerortungIcon(){
        // The cast holds because addTabs puts a TreeGroupDetailGeneralFragment at
        // PAGE_DETAIL_GENERAL.
        TreeGroupDetailGeneralFragment genPage = (TreeGroupDetailGeneralFragment) mPages.get(PAGE_DETAIL_GENERAL);
        genPage.updateVerortungIcon();
    }
}
