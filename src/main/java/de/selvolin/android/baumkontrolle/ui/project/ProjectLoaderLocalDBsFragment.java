/*
 * Shows the local project databases in an empty-state RecyclerView and reports its selection size
 * to the hosting ProjectLoaderActivity. Once the view is built, it registers with the activity's
 * ProjectDBFileHandler and asks it to load the local list. The result arrives in
 * onLocalProjectListLoaded, which fills the adapter and picks the empty state or the data state.
 * Tapping an entry starts the projects with that database, and selection changes refresh the
 * activity's toolbar.
 */
package de.selvolin.android.baumkontrolle.ui.project;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.tylersuehr.esr.EmptyStateRecyclerView;
import com.tylersuehr.esr.TextStateDisplay;

import de.selvolin.android.baumkontrolle.R;

import java.util.ArrayList;

public class ProjectLoaderLocalDBsFragment extends Fragment  implements ProjectDBFileHandler.ProjectDBHandlerDelegate, ProjectLoaderProjectDataListAdapter.ProjectListItemsBtnClickHandler {

    private final static String TAG = ProjectLoaderLocalDBsFragment.class.getSimpleName();
    AsyncTask<Void, Void, Void> m_loader;
    ArrayList<ProjectLoaderProjectData> m_datas;
    ProjectLoaderProjectDataListAdapter m_adapter;
    EmptyStateRecyclerView m_recyclerView;

    View mRootView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(de.selvolin.android.baumkontrolle.R.layout.project_loader_localdbs, container, false);
        return mRootView;
    }


    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {

        super.onViewCreated(rootView, savedInstanceState);
        m_recyclerView = rootView.findViewById(R.id.recyclerView);
        m_recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // state 1: empty, state 0: loading
        m_recyclerView.setStateDisplay((byte) 1, new TextStateDisplay(getContext(), "Keine Datenbanken verf\u00fcgbar", ""));
        m_recyclerView.setStateDisplay((byte) 0, new TextStateDisplay(getContext(), "Liste wird geladen", ""));
        // The loading state stays until onLocalProjectListLoaded replaces it.
        m_recyclerView.invokeState((byte) 0);


        m_adapter =
                new ProjectLoaderProjectDataListAdapter(false, (view, position, item) -> {
                    ProjectDBFileHandler.startProjectsWithDB(getActivity(),item);
                });

        // Lets the adapter report its item button clicks back to CommonListItemBtnClicked.
        m_adapter.mDelegate = this ;
        m_recyclerView.setAdapter(m_adapter);
        ((ProjectLoaderActivity)getActivity()).getDBFileHander().addListener(this);
        ((ProjectLoaderActivity)getActivity()).getDBFileHander().loadLocalDBList();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onOnlineProjectListLoaded(ArrayList<ProjectLoaderProjectData> list) {}

    @Override
    public void onLocalProjectListLoaded(ArrayList<ProjectLoaderProjectData> list) {
        // Any exception while updating the views or the host activity is only logged.
        try {
            m_adapter.setData(list);
            m_recyclerView.setAdapter(m_adapter);
            m_adapter.notifyDataSetChanged();
            // An empty local list shows the empty state and also switches the pager to the online
            // page.
            if (list.size() == 0) {
                m_recyclerView.invokeState((byte) 1);
                ((ProjectLoaderActivity) getActivity()).showTab(1);

            } else

                // state 3: show data
                m_recyclerView.invokeState((byte) 3);

            ((ProjectLoaderActivity) getActivity()).updateBottomButtons();

        }
        catch (Exception e){ Log.e(TAG,"onLocalProjectListLoaded");}
    }

    @Override
    public void onProjectDataChanged(ProjectLoaderProjectData item) {
    }

    @Override
    public void onErrorHappens(int errorCode, String description) {}

    @Override
    public int getSelectedItems() {

        // Reports 0 before onViewCreated has built the adapter and when the adapter has no
        // selection list.
        if (m_adapter == null)
            return 0;

        if (m_adapter.getSelectedItems() == null)
            return 0;

        return m_adapter.getSelectedItems().size();
    }

    @Override
    public void CommonListItemBtnClicked(ProjectLoaderProjectData item)
    {
        // Only refreshes the host toolbar, so that its enabled actions follow the new selection
        // count.
        if (m_adapter == null)
            return;

        ((ProjectLoaderActivity) getActivity()).updateBottomButtons();
    }
}
