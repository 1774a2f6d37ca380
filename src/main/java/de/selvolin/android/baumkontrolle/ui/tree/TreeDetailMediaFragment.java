/*
 * Shows the tree's image attachments from the local D_Attachment table and lets the user add
 * pictures by camera or gallery, select them, open them in the media viewer and delete them.
 * setPageData fills the adapter through loadImages, binds it to the list and can open the viewer
 * straight away. Toolbar and list taps lead to startImageViewer, toggleSelection or the inherited
 * showDeleteWarning, whose confirmation comes back through processDeleteWarning. After a deletion
 * or a successful viewer result the list is reloaded and TreeListActivity.sForceReload is set, so
 * the tree list reloads its data on resume.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.media.ImageData;
import de.selvolin.android.baumkontrolle.adapter.tree.TreeDetailMediaAdapter;
import de.selvolin.android.baumkontrolle.dao.media.MediaDao;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.ui.helper.CameraActivity;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.media.MediaViewerActivity;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.feature.provider.QueryData;
import de.selvolin.android.ui.GUISupport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Implements CommonListItemsBtnClickHandler because the adapter gets this fragment as its handler
 * and reports checkbox clicks back, which keeps the toolbar icons in step with the selection.
 */
public class TreeDetailMediaFragment extends TreeFragment implements CommonListItemsBtnClickHandler {
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// members
	//	
 	///////////////////////////////////////////////////////////////////////////////////////////////
	   
    ViewGroup			mToolbar					= null;
    /**
     * The adapter is attached to this list in setPageData, not in onCreateView.
     */
    ListView 			mListView;
    
    private TreeDetailMediaAdapter 	mAdapter;
    
    
	/**
	 * Static, so the external-files hint appears at most once per process across every instance of
	 * this fragment.
	 */
	public static boolean		sExternalFilesHintShown	= false;	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // overrides
    //  
    ///////////////////////////////////////////////////////////////////////////////////////////////
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tree_detail_media_page, container, false);
        
        mListView = (ListView) rootView.findViewById(R.id.tree_detail_media_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				startImageViewer(position);				
			}
        });
        
        // add toolbar
        mToolbar = GeneralUtils.inflateToolbar(rootView, R.id.tree_detail_media_top_toolbar, R.layout.tree_detail_media_toolbar_top, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gallery and camera cast the host to CameraActivity, so the fragment must live in
                // a CameraActivity or these taps throw ClassCastException.
                if (v.getId() == R.id.tree_detail_toolbar_media_action_gallery) {
            	    ((CameraActivity) getActivity()).startPicturePicker(REQUEST_CODE_PICKIMAGE, mTreeFeature.getID());
                }
                else if (v.getId() == R.id.tree_detail_toolbar_media_action_camera) {
                    ((CameraActivity) getActivity()).startCamera(REQUEST_CODE_TAKEIMAGE, mTreeFeature.getID());
                }
                else if (v.getId() == R.id.tree_detail_toolbar_media_action_list_select) {
                    toggleSelection();
                }
                else if (v.getId() == R.id.tree_detail_toolbar_media_action_edit) {
            	    // A position of -1 is ignored by startImageViewer, so this tap does nothing
            	    // when it gets -1.
            	    startImageViewer(mAdapter.getFirstSelectedPosition());
                }
                else if (v.getId() == R.id.tree_detail_toolbar_media_action_delete) {
            	    // The selected count picks the plural form of the warning, and Yes calls
            	    // processDeleteWarning with REQUEST_CODE_DELETE.
            	    showDeleteWarning(REQUEST_CODE_DELETE, mAdapter.getSelectedFeatureCount());
                }
            }
        });	
        
        // The adapter is created here with this fragment as its click handler but stays empty
        // until loadImages runs.
        mAdapter = new TreeDetailMediaAdapter(getContext(), R.layout.tree_detail_media_list_item, this);
        
        return rootView;
    }    
    
    @Override
    public void tabSelected() {
        // show hint once when tab is selected
    	if (!sExternalFilesHintShown && !DataProvider.sDataProvider.isMediaEnabled()) {
	        // The dialog is posted to the main looper, so it opens after the current message (the
	        // tab switch) has been handled.
	        new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                	GUISupport.showDialog(getActivity(), R.string.common_dialog_title_warning, R.string.database_external_files_not_shown_hint);
                }
            });
	        // The flag is set right away rather than when the dialog shows, so a second tab switch
	        // before the post runs cannot queue a second hint.
	        sExternalFilesHintShown = true;
        }
    }
    
   @Override
    protected void processDeleteWarning(int requestcode) {
        
        // Selections are taken before anything is deleted, so later changes to the adapter do not
        // change the list being walked.
        ArrayList<ImageData> selections = mAdapter.getSelectedFeatures();
        
        switch (requestcode) {
        
        case REQUEST_CODE_DELETE:
            LocalFeatureProvider featureProvider = new LocalFeatureProvider();
            
            // tell activity which makes sure on resume forced reload of data
            TreeListActivity.sForceReload = true;
            
            // Walks the selection from last to first and removes each item from the adapter by
            // object, not by position.
            for (int i = selections.size() - 1; i >= 0; i--) {
                ImageData imgD = selections.get(i);
            	Feature f = imgD.getFeature();            
	            // The database row is deleted first, and the image file is removed only when that
	            // succeeds. An IOException from the file delete is printed and the loop goes on
	            // with the next item.
	            boolean ret = featureProvider.delete(getActivity(), "D_Attachment", f.getID());
	            
	            // loadImages() is called once after the loop, not inside it
	            if (ret)
				{
	            	mAdapter.remove(selections.get(i));
	            	try {
	            		FileUtils.forceDelete(new File(imgD.mPath));
	            	} catch (IOException e) {
						e.printStackTrace();
					}
				}
            }

            // Reloading rebuilds the adapter from the database, and the toolbar then gets the new
            // selected and total counts.
            loadImages();
            updateTopToolbarSelectedIcon(mAdapter.getSelectedFeatureCount(), mAdapter.getCount());
            break; 
      }
   }    
   
   /**
    * Enables the select, delete and edit toolbar actions according to how many of the total items
    * are selected.
    */
   protected void updateTopToolbarSelectedIcon(int selectedItems, int totalItems)
   {
       GeneralUtils.updateToolbarSelectedIcon(mToolbar, R.id.tree_detail_toolbar_media_action_list_select,
               R.id.tree_detail_toolbar_media_action_delete, R.id.tree_detail_toolbar_media_action_edit, selectedItems, totalItems);
   }   
   
    private void toggleSelection ()
    {
 	   // Clears everything when anything is selected, otherwise selects everything. With 2 of 5
 	   // checked, select is false and all 5 become unchecked; with 0 of 5 checked, all 5 become
 	   // checked.
 	   boolean select = (mAdapter.getSelectedFeatureCount() <= 0);
 	   
 	   for (int i = 0; i < mAdapter.getCount(); i++)
        {
 		   ImageData feature = mAdapter.getItem(i);
 		   if (feature != null)
 		   {
 			  feature.mChecked = select;
 		   }
        }
 	   mAdapter.notifyDataSetChanged();
 	   updateTopToolbarSelectedIcon(mAdapter.getSelectedFeatureCount(), mAdapter.getCount());
    }
    
  
    private void startImageViewer (int position)
    {
    	// -1 stands for no selection, so nothing is opened.
    	if (position == -1)
    		return;
    	
        ImageData img = mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), MediaViewerActivity.class);
        // Sends the tree ID, plus Number and Tag only when those attributes exist, and the image
        // name the viewer uses to pick the file.
        intent.putExtra("EXTRA_KEY_TREE_ID_STR", mTreeFeature.getID());
        if (mTreeFeature.getAttribute("Number") != null)
        	intent.putExtra("EXTRA_KEY_TREE_NR_STR", mTreeFeature.getAttribute("Number").toString());
        if (mTreeFeature.getAttribute("Tag") != null)
        	intent.putExtra("EXTRA_KEY_TREE_ARBO_STR", mTreeFeature.getAttribute("Tag").toString());
		intent.putExtra("EXTRA_KEY_FILENAME", img.getName());

		// Started on the activity, so the result reaches the activity's onActivityResult first.
		getActivity().startActivityForResult(intent, REQUEST_CODE_IMAGEVIEWER);
		getActivity().overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // overrides
    //  
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean checkAllPflichtfelderFilled() {
        // Replaces the base check of registered fields: when the image preference is on (default
        // true), the page counts as filled only if at least one image is listed.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());        
        boolean mustCheck = sharedPref.getBoolean(getString(R.string.project_settings_preference_image_key), true);
        if (mustCheck)
        	return (mAdapter.getCount() > 0);
        else
        	return true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);    
        
        // Only a viewer result with RESULT_OK reloads the images and marks the tree list for
        // reload; other codes and results are left to super.
        if (requestCode == REQUEST_CODE_IMAGEVIEWER)
        {
        	if (resultCode == Activity.RESULT_OK)
        	{
        	    loadImages();
        	    TreeListActivity.sForceReload = true;
        	}
        }
    }
    
    /**
     * Queries this tree's D_Attachment rows that hold inline data (no DiskStorageFileName, Data
     * present), ordered by LastChange. Each row becomes an ImageData whose path is the row's Name
     * inside the picture save folder. Returns without a tree feature or when the query yields
     * null, and in that case the current adapter content stays unchanged.
     */
    private void loadImages ()
    {
    	if (mTreeFeature == null)
    		return;
    	
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        QueryData qd = new QueryData();
        qd.setTable("D_Attachment");
        qd.setAttributes(MediaDao.MEDIA_ATTRS);
        qd.setFilter(NLSearchSupport.Is("InventoryItemGuid", mTreeFeature.getID()) + " and (DiskStorageFileName is null AND Data is not null)");
        qd.setOrderBy("LastChange");
        FeatureIterator results = featureProvider.queryFeatures(getContext(), qd);
        if (results == null)
        	return;
        
        mAdapter.clear();
        
        while(results.hasNext()) 
		{    
        	ImageData newImgData = new ImageData();
        	
    	    Feature feature = results.next();
    	    newImgData.mPath = new File(GeneralUtils.getPictureSaveFolder(getContext(), true, false), feature.getString("Name")).getPath();
    	    newImgData.setFeature(feature);
    	    mAdapter.add(newImgData);
	    }
		
		// Closes the iterator once every row has been read.
		results.close();
    }        

  /**
   * Loads the images and binds the adapter, then, when obj is given, opens the viewer for the
   * image whose ID equals obj (ignoring case) or else for the last image. A non-String obj leaves
   * newId null, so nothing matches and the last entry opens. With an empty list that is position
   * -1, which startImageViewer ignores.
   */
  @Override
    public void setPageData(Object obj, Context ctx) {
        
    	loadImages();
    	updateTopToolbarSelectedIcon(mAdapter.getSelectedFeatureCount(), mAdapter.getCount());
    	mListView.setAdapter(mAdapter);

    	
    	if (obj != null)
    	{
    		String newId = null;
    		if (obj instanceof String)
    		{
    			newId = obj.toString(); 
    		}
    		
    		int index = -1;
    		for (int i = 0; i < mAdapter.getCount(); i++)
    		{
    			ImageData img = mAdapter.getItem(i);
    			if (img != null && img.getFeature() != null && newId != null)
    			{
    				Log.d("TAG", "!!!" + newId + " - " + img.getID());
    				if (newId.equalsIgnoreCase(img.getID()))
    				{
    					index = i;
    					break;
    				}
    			}
    		}
    		// The upper bound cannot be hit by the loop's own result; the lower bound catches the
    		// no-match case.
    		if (index < 0 || index >= mAdapter.getCount())
    		{
    			startImageViewer(mAdapter.getCount() - 1); // open last entry
    			return;
    		}
    		startImageViewer(index); // open matching entry
    	
    	}
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // implementation details
    //  
    ///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void CommonListItemBtnClicked(int viewId, Feature feature) {
		// Any list-item button click only refreshes the toolbar icons from the adapter's current
		// selection.
		updateTopToolbarSelectedIcon(mAdapter.getSelectedFeatureCount(), mAdapter.getCount());
	}
}
