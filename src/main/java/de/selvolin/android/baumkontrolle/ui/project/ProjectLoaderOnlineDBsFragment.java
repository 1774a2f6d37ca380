/*
 * Shows the project databases that can be downloaded from the server. The fragment registers with
 * the activity's DB file handler and asks it to reload the online list on every resume. The list
 * it gets back goes into an adapter built in online mode. A row tap downloads that project's
 * database with start-after-download set. Checkbox toggles make the activity refresh its bottom
 * buttons, and per-item change callbacks rebind single rows. Empty-state displays cover loading
 * (0), no entries (1) and errors (2).
 */
package de.selvolin.android.baumkontrolle.ui.project;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tylersuehr.esr.EmptyStateRecyclerView;
import com.tylersuehr.esr.TextStateDisplay;

import de.selvolin.android.baumkontrolle.R;

import java.util.ArrayList;

public class ProjectLoaderOnlineDBsFragment extends Fragment implements ProjectDBFileHandler.ProjectDBHandlerDelegate, ProjectLoaderProjectDataListAdapter.ProjectListItemsBtnClickHandler {

    private static final String LOG_TAG = ProjectLoaderOnlineDBsFragment.class.getSimpleName();
    View mRootView;
    EmptyStateRecyclerView m_recyclerView;
    ProjectLoaderProjectDataListAdapter m_adapter;


    /**
     * Row tap handler. Passing true makes ProjectLoaderProjectData start the project once the
     * downloaded database has been moved into place.
     */
    ProjectLoaderProjectDataListAdapter.OnItemClickListener m_adapterClickListener = new ProjectLoaderProjectDataListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick ( View view,  int position, ProjectLoaderProjectData project) {
            project.downloadDatabase(true);
        }
    };


    @Override
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.project_loader_localdbs, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated ( @NonNull  View view, @Nullable Bundle savedInstanceState ) {
        super.onViewCreated(view, savedInstanceState);

        m_recyclerView = (EmptyStateRecyclerView) view.findViewById(R.id.recyclerView);
        m_recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // No online avilable data
            m_recyclerView.setStateDisplay((byte) 1, new TextStateDisplay(getContext(), "Keine Datenbanken online verfügbar", ""));

        // List is loading
            m_recyclerView.setStateDisplay((byte) 0, new TextStateDisplay(getContext(), "Liste wird geladen", ""));

        // Both state displays are registered first, so the loading text can show right away and
        // stays until the handler answers with a list or an error.
        m_recyclerView.invokeState((byte) 0);

        // Returning true lets change animations reuse the same view holder, so per-item
        // notifyItemChanged calls during a download update the row in place instead of
        // cross-fading a second copy.
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        };
        m_recyclerView.setItemAnimator(itemAnimator);

        // True selects online mode: rows show the remote metadata path, and projects that are
        // already downloaded are dimmed and disabled.
        m_adapter = new ProjectLoaderProjectDataListAdapter(true,m_adapterClickListener);
        m_adapter.mDelegate = this;
        m_recyclerView.setAdapter(m_adapter);

        // The cast assumes the host activity is a ProjectLoaderActivity. The listener registration
        // is what routes the list, error and change callbacks below to this fragment.
        ProjectLoaderActivity activity = (ProjectLoaderActivity) getActivity();
        activity.getDBFileHander().addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ProjectLoaderActivity activity = (ProjectLoaderActivity) getActivity();
        // The list is reloaded on every resume, so it reflects downloads made while the fragment
        // was hidden.
        activity.getDBFileHander().loadOnlineDBList();
    }

    @Override
    public void onOnlineProjectListLoaded ( ArrayList<ProjectLoaderProjectData> datas ) {
        m_adapter.setData(datas);
        m_recyclerView.setAdapter(m_adapter);
        m_adapter.notifyDataSetChanged();
        // An empty list shows state 1. Any other list invokes state 3, the state this fragment
        // uses when rows exist.
        if ( datas.size() == 0 ) {
            m_recyclerView.invokeState((byte) 1);
        } else {
            m_recyclerView.invokeState((byte) 3);
        }
    }

    @Override
    public void onLocalProjectListLoaded ( ArrayList<ProjectLoaderProjectData> datas ) {

    }

    @Override
    public void onErrorHappens ( int reason, String extmessage ) {
        try {
            // Reason -1 picks the no-network text. Any other reason appends extmessage to the
            // generic error text; for example, extmessage "timeout" shows the error string
            // followed by " timeout".
            if (reason == -1) {
                m_recyclerView.setStateDisplay((byte) 2, new TextStateDisplay(getContext(), getContext().getString(R.string.project_loader_online_no_net), ""));
            } else {
                m_recyclerView.setStateDisplay((byte) 2, new TextStateDisplay(getContext(),  getContext().getString(R.string.project_loader_online_error) + " " + extmessage, ""));
            }
            m_recyclerView.invokeState((byte) 2);
        } catch (Exception ex) {}
    }

    @Override
    public int getSelectedItems () {
        if ( m_adapter == null) {
            return 0;
        }

        if ( m_adapter.getSelectedItems() == null) {
            return  0;
        }
        return m_adapter.getSelectedItems().size();
    }

    @Override
    public void onProjectDataChanged ( ProjectLoaderProjectData data ) {
        // An item missing from the current list, or no list at all, leaves index at -1 and forces
        // a full refresh. A found item rebinds only its own row, which is the path download
        // progress takes.
        int index = -1;
        if ( m_adapter.m_datas == null) {
            index = -1;
        }
        else {
            index = m_adapter.m_datas.indexOf(data);
        }
        if (index == -1) {
            m_adapter.notifyDataSetChanged();
        } else {
            m_adapter.notifyItemChanged(index);
        }
    }

    @Override
    public void CommonListItemBtnClicked(ProjectLoaderProjectData project) {
        if ( m_adapter == null) {
            return;
        }

        ProjectLoaderActivity activity = (ProjectLoaderActivity) getActivity();
        activity.updateBottomButtons();
    }
}
