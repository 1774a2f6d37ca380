/*
 * A base activity that plays a slide animation on back press and runs the map workflow for tree
 * features. startMap picks a MapActivity mode and request code from the feature count and
 * geometry. It either starts the map at once or first shows a choice dialog. showMap posts the
 * intent start to the main looper. onActivityResult sends the returned geometries to handler hooks
 * by request code. The request codes match those set in startMap. The field mMapFeatures holds the
 * features of the last request, and handleNewPointCollection updates its first element, so
 * startMap has to run before a point result arrives.
 */
package de.selvolin.android.baumkontrolle.ui.general;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mapbox.geojson.Point;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.Konstanten;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.ui.helper.AlertViewListItem;
import de.selvolin.android.baumkontrolle.ui.tree.TreeDetailActivity;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.map.MapActivity;
import de.selvolin.android.ui.GUISupport;

import java.util.ArrayList;

public class BackPressAnimationActivity extends StyledAppCompatActivity {

    @Override
    public void onBackPressed() {
        // The animation is set after super.onBackPressed so that it applies to the closing
        // transition started by that call.
        super.onBackPressed();
        overridePendingTransition (R.anim.activity_move_in_left, R.anim.activity_move_out_right);
    }

    /**
     * Set by startMap and by its dialog choice. handleNewPointCollection writes coordinates into
     * element 0.
     */
    protected ArrayList<Feature> mMapFeatures = null;


    /**
     * Wraps the single feature in a one-element list and uses the list overload.
     */
    public void startMap(final Feature feature, Boolean useSelectionMode)
    {
        ArrayList<Feature>features = new ArrayList<Feature>();
        features.add(feature);
        startMap(features,useSelectionMode);
    }

    public void startMap(final ArrayList<Feature> features, Boolean useSelectionMode)
    {
        mMapFeatures = new ArrayList<Feature>(features);
        final AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
        final ArrayList<AlertViewListItem> listItems = new ArrayList<AlertViewListItem>();

        if (features == null)
            return;

        // The ids are used only when several features are shown at once.
        ArrayList<String> featureIds = new ArrayList<String>();
        for (int index=0; index <  features.size();index++)
        {
            featureIds.add(features.get(index).getID());
        }


        // With no features, the dialog offers three capture choices: serial, single tree and tree
        // group.
        if (features.size() == 0)
        {
            listItems.add(new AlertViewListItem(getResources().getString(R.string.treelist_toolbar_show_map_serial_geo), 0, R.id.treelist_toolbar_action_show_map_serial_geo));
            listItems.add(new AlertViewListItem(getResources().getString(R.string.treelist_toolbar_show_map_single_tree_geo), 0, R.id.treelist_toolbar_action_show_map_single_tree_geo));
            listItems.add(new AlertViewListItem(getResources().getString(R.string.treelist_toolbar_show_map_single_treegroup_geo), 0, R.id.treelist_toolbar_action_show_map_single_treegroup_geo));
        }
        else
        {
            // With more than one feature, the map opens in view mode 0 with all ids and no dialog.
            if (features.size() != 1) {
                showMap(featureIds, this, 0, "",Konstanten.REQUEST_MAP_SHOW);
                return;
            }
            Feature feature = features.get(0);
            // A single feature without geometry goes straight to capture mode 1. It uses request
            // 91 when Type is 1 and request 90 otherwise.
            if (feature.hasGeometry() == false) {
                int type = (int) feature.getAttribute("Type");
                if (type == 1)
                    showMap(features,this,1,91);
                else
                    showMap(features,this,1,90);
                return;
            }
            // A single feature with geometry gets a dialog offering "show on map" or "update
            // geometry".
            listItems.add(new AlertViewListItem(getResources().getString(R.string.treelist_toolbar_show_map), 0, R.id.treelist_toolbar_action_show_tree_on_map));
            listItems.add(new AlertViewListItem(getResources().getString(R.string.treelist_toolbar_show_map_update_geo),0,R.id.treelist_toolbar_action_show_map_update_geo));
        }

        ArrayAdapter<AlertViewListItem> adapter = createAlertViewListAdapter(listItems);

        adBuilder.setAdapter(adapter,new DialogInterface.OnClickListener()
        {
            @Override
            public  void onClick(DialogInterface dlg, int idx)
            {
                // The choice is found by the item's id rather than its position, so the order of
                // items does not matter.
                int clickedEntry = adapter.getItem(idx).id;

                // The list is cleared first. The serial, show and update choices refill it with
                // the features. The single-tree and tree-group choices leave it empty and pass
                // null.
                mMapFeatures = new ArrayList<Feature>();

                if (clickedEntry == R.id.treelist_toolbar_action_show_map_update_geo || clickedEntry == R.id.treelist_toolbar_action_show_map_set_geo)
                {
                    mMapFeatures = new ArrayList<Feature>(features);
                    // When updating a single feature whose Type is 1, request 96 is used. Every
                    // other update uses 94.
                    if (mMapFeatures.size() == 1 && mMapFeatures.get(0).getInteger("Type") == 1)
                        showMap(mMapFeatures,BackPressAnimationActivity.this,1,96);
                    else
                        showMap(mMapFeatures, BackPressAnimationActivity.this, 1, 94);
                }
                else
                {
                    if (clickedEntry == R.id.treelist_toolbar_action_show_tree_on_map)
                    {
                        mMapFeatures = new ArrayList<Feature>(features);
                        showMap(mMapFeatures, BackPressAnimationActivity.this, 0,Konstanten.REQUEST_MAP_SHOW);
                    }
                    else
                    {
                        if (clickedEntry == R.id.treelist_toolbar_action_show_map_serial_geo) {
                            mMapFeatures = new ArrayList<Feature>(features);
                            showMap(mMapFeatures, BackPressAnimationActivity.this, 1,92);
                        }
                        else if (clickedEntry == R.id.treelist_toolbar_action_show_map_single_tree_geo) {
                            // A null list reaches showMap as an empty id list. Mode 1 lets it
                            // through the empty-list check.
                            showMap(null, BackPressAnimationActivity.this, 1,90);
                        }
                        else if (clickedEntry == R.id.treelist_toolbar_action_show_map_single_treegroup_geo) {
                            showMap(null, BackPressAnimationActivity.this, 1,91);
                        }
                    }
                }
            }
        }).show();
    }

    /**
     * Dialog list adapter showing each item's icon left of its text; disabled items cannot be
     * chosen.
     */
    protected ArrayAdapter<AlertViewListItem> createAlertViewListAdapter(final ArrayList<AlertViewListItem> listItems)
    {
        // Each row uses the platform's select_dialog_item layout with its text1 view.
        return new ArrayAdapter<AlertViewListItem>(this, android.R.layout.select_dialog_item, android.R.id.text1, listItems)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                // Disabled items are also drawn as disabled, in step with isEnabled.
                view.setEnabled(isEnabled(position));

                //Put the image on the TextView
                tv.setCompoundDrawablesWithIntrinsicBounds(listItems.get(position).icon, 0, 0, 0);

                //Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);

                return view;
            }

            @Override
            public boolean isEnabled(int position)
            {
                // Negative or out-of-range positions count as disabled, so the list lookup is
                // never done with a bad index.
                if(position < 0)
                {
                    return false;
                }
                if(position < listItems.size() && listItems.get(position).enabled)
                    return true;
                return false;
            }
        };
    }

    /**
     * Turns the features into their ids, with an empty title. A null list becomes an empty id
     * list.
     */
    public static void showMap(final ArrayList<Feature> trees ,Activity ctx,int mode,int requestCode) {
        ArrayList<String> treeIds = new ArrayList<String>();
        if (trees != null) {
            for (int i = 0; i < trees.size(); i++) {
                treeIds.add(trees.get(i).getID());
            }
        }
        showMap(treeIds, ctx,mode,"",requestCode);
    }

    public static void showMap(final ArrayList<String> treeIds ,Activity ctx,int mode,String title,int requestCode) {
        // Only view mode 0 needs ids. If there are none, an error notice is posted instead of
        // opening the map.
        if (mode == 0 && (treeIds == null || treeIds.size() == 0)) {
            // The notice is posted to the main looper, so this method can be called from any
            // thread.
            Handler mainHandler = new Handler(ctx.getMainLooper());
            Runnable myRunnable = new Runnable() {
               @Override
               public void run() {
                   GUISupport.notifyError(ctx, "Keine B\u00E4ume vorhanden");
               };
            };
            mainHandler.post(myRunnable);
            return;
        }

        // The map is also started through a post, so it opens after the current main-thread work
        // has finished.
        Handler mainHandler = new Handler(ctx.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Intent showMapIntent = new Intent(ctx, MapActivity.class);
                    showMapIntent.putStringArrayListExtra("EXTRA_TREE_GUIDS", treeIds);
                    showMapIntent.putExtra("EXTRA_TITLE", title);
                    showMapIntent.putExtra("EXTRA_MODE", mode);
                    showMapIntent.putExtra("EXTRA_ACTION_MODE", requestCode);
                    
                    // Mode 0 starts the map without a result. Mode 1 starts it for a result, so
                    // onActivityResult receives requestCode. Any other mode starts nothing.
                    if (mode == 0)
                       ctx.startActivity(showMapIntent);
                    else if (mode == 1)
                       ctx.startActivityForResult(showMapIntent, requestCode);
                } catch (Exception ex) {

                }
            }
        };
        mainHandler.post(myRunnable);


    }

    /**
     * An empty hook for subclasses, called with JTS geometries from the point, points and polygon
     * requests.
     */
    protected void handleNewGeometryCollection(GeometryCollection collection,int requestCode, Intent data)
    {
    }

    /**
     * An empty hook for subclasses, called with the polygon string returned for requests 91 and
     * 96.
     */
    protected void handleNewGeometryCollection(String treegroupgeometry,int requestCode,Intent data)
    {

    }

    /**
     * Writes the first returned point into the stored record for the tree whose id is in
     * EXTRA_TREE_ID. It also mirrors the point into mMapFeatures element 0. When the update
     * succeeds inside a TreeDetailActivity, the GPS icon is refreshed.
     */
    protected void handleNewPointCollection(ArrayList<Point> collection,int requestCode,Intent data) {
        String guid = data.getStringExtra("EXTRA_TREE_ID");

        // Nothing happens when the tree id is empty or no point came back.
        if (TextUtils.isEmpty(guid) == false && collection.size() > 0)
        {
            Feature feature = null;
            LocalFeatureProvider featureProvider = new LocalFeatureProvider();

            final String[] TREE_ATTRS = {
                    "Guid",
                    "ProjectGuid",
                    "GpsLatitude",
                    "GpsLongitude",
                    "GroupGeometry"
            };


            // Fetches only the listed attributes from D_InventoryItem for the row matching the
            // Guid. Only the first result is used.
            FeatureIterator fit = featureProvider.queryFeatures(this, "D_InventoryItem", TREE_ATTRS, NLSearchSupport.Is("Guid",guid),null);
            feature = fit.next();
            fit.close();

            // Only the first point counts. For example, a point at longitude 13.4 and latitude
            // 52.5 sets GpsLongitude to 13.4 and GpsLatitude to 52.5.
            Point pt = collection.get(0);
            feature.setAttribute("GpsLongitude",pt.longitude());
            feature.setAttribute("GpsLatitude",pt.latitude());

            // Keeps the in-memory feature in step with the stored record.
            mMapFeatures.get(0).setAttribute("GpsLongitude",pt.longitude());
            mMapFeatures.get(0).setAttribute("GpsLatitude",pt.latitude());
            
            // The icon is refreshed only when the update reports success.
            boolean done = featureProvider.updateFeature(this, feature);
            if (done) {
                if (this instanceof TreeDetailActivity)
                {
                    TreeDetailActivity ta = (TreeDetailActivity) this;
                    ta.updateGpsIcon( ta.getGpsIcon());
                }
                Log.d("f","ok");
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The point, points and polygon requests return JTS geometries; a single geometry for the
      // point request is wrapped in a one-element collection so all share one handler.
      if (requestCode == Konstanten.REQUEST_MAP_POINTS || requestCode == Konstanten.REQUEST_MAP_POINT || requestCode == Konstanten.REQUEST_MAP_POLYGON) {
        if (resultCode == RESULT_OK) {          
          GeometryCollection collection = null;
          Bundle bundle = data.getExtras();
          if (requestCode == Konstanten.REQUEST_MAP_POINTS) {
              Object geoms = bundle.get("de.selvolin.intent.extra.geoms.points");
              if (geoms instanceof GeometryCollection) {
                  collection = (GeometryCollection) geoms;
              }
          }
          else if (requestCode == Konstanten.REQUEST_MAP_POINT) {
              Object geoms = bundle.get("de.selvolin.intent.extra.geometry");
              if (geoms instanceof Geometry) {
                  Geometry geo = (Geometry) geoms;
                  collection = new GeometryCollection(new Geometry[] {geo},new GeometryFactory());
              }
          }
          else if (requestCode == Konstanten.REQUEST_MAP_POLYGON) {
              Object geoms = bundle.get("de.selvolin.intent.extra.geoms.polygon");
              if (geoms instanceof GeometryCollection) {
                  collection = (GeometryCollection) geoms;
              }

              // The polygon request passes the collection even if it is null or empty, unlike the
              // point and points requests.
              handleNewGeometryCollection(collection,requestCode,data);

              return;
          }
          // A missing or empty result from the point or points request is ignored.
          if (collection != null && !collection.isEmpty()) {
              
              handleNewGeometryCollection(collection,requestCode,data);
          }
        }
      }
      else if (requestCode == 90) {
        if (resultCode == RESULT_OK) {
          Object pointsObj = data.getExtras().get("EXTRA_ADDED_POINTS");
          if (pointsObj instanceof ArrayList) {
              ArrayList<Point> addedPoints = (ArrayList<Point>) pointsObj;
              handleNewPointCollection(addedPoints,requestCode,data);
          }
        }
      }
      else if (requestCode == 91) {
        if (resultCode == RESULT_OK) {
          Bundle bundle = data.getExtras();
          String groupgemetry = bundle.getString("EXTRA_ADDED_POLYGONE");
          handleNewGeometryCollection(groupgemetry,requestCode,data);
        }
      }
      else if (requestCode == 96) {
        if (resultCode == RESULT_OK) {
          Bundle bundle = data.getExtras();
          String groupgemetry = bundle.getString("EXTRA_ADDED_POLYGONE");
          handleNewGeometryCollection(groupgemetry,requestCode,data);
        }
      }
      else if (requestCode == 92) {
        if (resultCode == RESULT_OK) {
          ArrayList<Point> points = (ArrayList<Point>) data.getSerializableExtra("EXTRA_SERIAL_ADDED_TREES");
          handleNewPointCollection(points,requestCode,data);
        }
      }
      else if (requestCode == 94 && resultCode == RESULT_OK) {
        Object pointsObj = data.getExtras().get("EXTRA_TREE_EDITIED");
        if (pointsObj instanceof ArrayList) {
            ArrayList<Point> addedPoints = (ArrayList<Point>) pointsObj;
            handleNewPointCollection(addedPoints,requestCode,data);
        }
      }
    }




}
