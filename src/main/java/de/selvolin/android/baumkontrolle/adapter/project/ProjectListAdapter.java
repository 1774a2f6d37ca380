package de.selvolin.android.baumkontrolle.adapter.project;

import android.content.Context;

import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;

/**
 * The project list: the generic list of ProjectGenericDataListAdapter with the info button on
 * every row, since a project's info is more than its comment.
 */
public class ProjectListAdapter extends ProjectGenericDataListAdapter {

    public ProjectListAdapter(Context ctx, CommonListItemsBtnClickHandler delegate) {
        super(ctx, delegate);
        // mProjectLevel tells the inherited list to show the info button on every row.
        mProjectLevel = true;
    }
}
