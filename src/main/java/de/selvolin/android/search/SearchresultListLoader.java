package de.selvolin.android.search;

import android.content.AsyncTaskLoader;
import android.content.Context;

import de.selvolin.android.exception.SystemException;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.FeatureProvider;
import de.selvolin.android.feature.provider.QueryData;

import java.util.ArrayList;
import java.util.List;

/**
 * android loader for featureIterator (we use to show a list)
 */
public class SearchresultListLoader extends AsyncTaskLoader<List<Feature>> {

    protected String error = null;
    protected final String appId;
    protected final QueryData requestParams;


    private List<Feature> items;

    public SearchresultListLoader(Context ctx, String appId, QueryData requestParams) {
        super(ctx);
        this.appId = appId;
        this.requestParams = requestParams;
    }

    /**
     * This is where the bulk of our work is done.  This function is
     * called in a background thread and should generate a new set of
     * data to be published by the loader.
     */
    @Override public List<Feature> loadInBackground() {

        // Without query data it returns an empty list rather than null, and the error from an
        // earlier run stays as it was.
        if( this.requestParams == null) {
            return new ArrayList<>(0);
        }

        // The error is cleared only when a new query really runs, so getError describes the latest
        // load.
        error = null;
        List<Feature> list = null;

        FeatureProvider featureProvider =  new FeatureProvider(this.appId);
        try {
            FeatureIterator fit =  featureProvider.loadFeatures(getContext(), this.requestParams);

            list = new ArrayList<Feature>();
            while (fit.hasNext()) {
                Feature f = fit.next();
                // Subclasses can enrich each feature here before it is added to the list.
                setExtras(featureProvider, f);
                list.add(f);
            }
        }
        catch(SystemException sex) {
            list = new ArrayList<Feature>(0);
            String msg = "Search could not retrieve searchresult " + requestParams + ": " + sex.getMessage();
            if (sex.getCause() != null) {
                msg = msg + " - cause: " + sex.getCause();
            }
            error = msg;
        }
        return list;

    }

    /**
     * Called for every loaded feature on the background thread; does nothing by default.
     */
    protected void setExtras(FeatureProvider provider, Feature f){

    }


    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override public void deliverResult(List<Feature> items) {
        if (isReset()) {
            if (items != null) {
                onReleaseResources(items);
            }
        }
        List<Feature> oldItems = this.items;
        this.items = items;

        if (isStarted()) {
            super.deliverResult(items);
        }

        if (oldItems != null && oldItems != items) {
            onReleaseResources(oldItems);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        // Cached items are delivered at once and a new load is forced only when there is no cache.
        if (items != null) {
            deliverResult(items);
        }

        if (items == null) {
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override protected void onStopLoading() {
        cancelLoad();
    }
    @Override public void onCanceled(List<Feature> items) {
        super.onCanceled(items);

        // A cancelled result is never delivered, so its resources are released here.
        onReleaseResources(items);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        // Stops loading, drops cached items and clears the error, so the next start loads from
        // scratch.
        super.onReset();

        onStopLoading();

        if (items != null) {
            onReleaseResources(items);
            items = null;
        }
        error = null;
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(List<Feature> items) {
        // nothing in case of arraylist, but subclass may need to clear data
    }

    /**
     * Null when the last load succeeded or the loader has been reset.
     */
    public String getError(){
        return error;
    }

}
