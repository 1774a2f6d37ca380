/*
 * RecyclerView adapter over a list of ProjectLoaderProjectData. setData stores the given list
 * itself, so the owner and the adapter share it. Row taps go to the OnItemClickListener from the
 * constructor. Checkbox toggles write m_checked on the item and call mDelegate, and
 * getSelectedItems collects the checked items. The online flag fixed at construction switches the
 * second text line to the remote metadata path and dims and disables rows whose project is already
 * downloaded.
 */
package de.selvolin.android.baumkontrolle.ui.project;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.ui.widget.ToggleImageButton;

import java.util.ArrayList;

public class ProjectLoaderProjectDataListAdapter extends RecyclerView.Adapter<ProjectLoaderProjectDataListAdapter.ViewHolder> {
    private static final String TAG = ProjectLoaderProjectDataListAdapter.class.getSimpleName();

    /**
     * Null until setData is called. Until then getItemCount returns 0 and binding does nothing.
     */
    ArrayList<ProjectLoaderProjectData> m_datas = null;

    private final OnItemClickListener mOnItemClickListener;
    private boolean m_online = false;

    public ProjectListItemsBtnClickHandler mDelegate;

    public interface OnItemClickListener {
        void onItemClick ( View view, int position, ProjectLoaderProjectData project);
    }

    public ProjectLoaderProjectDataListAdapter (boolean online, OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
        m_online = online;
    }


    /**
     * Builds a new list on each call, and returns it empty when there is no data.
     */
    public ArrayList<ProjectLoaderProjectData> getSelectedItems() {
        ArrayList<ProjectLoaderProjectData> result = new ArrayList<ProjectLoaderProjectData>();

        if ( m_datas == null) {
            return  result;
        }

        for ( int i=0; i<m_datas.size(); i++) {
            if ( m_datas.get(i).m_checked) {
                result.add(m_datas.get(i));
            }
        }
        return result;
    }

    public void setData( ArrayList<ProjectLoaderProjectData> data ) {
        m_datas = data;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView m_nameTv;
        public TextView m_filenameTv;
        public TextView m_descriptionTv;
        public ProgressBar m_progresbar;
        public ToggleImageButton m_checkBtn;

        public ViewHolder( View v ) {
            super(v);
            m_nameTv = (TextView) v.findViewById(R.id.project_loader_list_item_title);
            m_filenameTv = (TextView) v.findViewById(R.id.project_loader_list_item_information);
            m_progresbar = (ProgressBar)  v.findViewById(R.id.project_loader_proressbar);
            m_descriptionTv = (TextView)  v.findViewById(R.id.project_loader_list_item_description);
            m_checkBtn = (ToggleImageButton) v.findViewById(R.id.project_loader_list_item_checkbox_button);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder( ViewGroup viewGroup, int viewType) {

        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.project_loader_list_item, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);

        // Set once per created view holder rather than on every bind.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it tracks moves. It can be NO_POSITION
                // (-1) during a layout change, and then the click is ignored.
                int position = vh.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                mOnItemClickListener.onItemClick(v, position, m_datas.get(position));
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder( final ViewHolder viewHolder, int position) {
        Log.d(TAG, "Element " + position + " set." );
        // The position argument is replaced by the holder's adapter position before the lookups
        // below.
        position = viewHolder.getAdapterPosition();
        final int positionCopy = position;
        if ( m_datas == null) {
            return;
        }
        viewHolder.m_nameTv.setText(m_datas.get(position).m_name);
        if ( m_online ) {
            viewHolder.m_filenameTv.setText(m_datas.get(position).m_metaFileRemotePath);
            viewHolder.m_progresbar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.m_filenameTv.setText("");
            viewHolder.m_progresbar.setVisibility(View.VISIBLE);
        }

        viewHolder.m_descriptionTv.setText(m_datas.get(position).m_description);
        // Progress is rounded, and exactly 100 is shown as 0. For example, 99.6 rounds to 100 and
        // shows an empty bar, while 99.4 shows 99.
        int val = Math.round(m_datas.get(position).m_progress);
        if (val == 100) {
            val = 0;
        }

        // Only in online mode, an entry whose uuid is already downloaded is greyed to half opacity
        // and made unclickable. Every other row is reset, because views are recycled.
        if ( m_online &&  ProjectDBFileHandler.isDownloaded(m_datas.get(position).m_uuid) ) {
            viewHolder.itemView.setEnabled(false);
            viewHolder.itemView.setAlpha(0.5f);
        } else {
            viewHolder.itemView.setEnabled(true);
            viewHolder.itemView.setAlpha(1.0f);
        }

        viewHolder.m_progresbar.setProgress(val);
        if (viewHolder.m_checkBtn != null) {
            // The new listener captures positionCopy from this bind and replaces any listener from
            // an earlier bind of the recycled view. It is attached before the row's stored checked
            // state is applied.
            viewHolder.m_checkBtn.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked) {
                    m_datas.get(positionCopy).m_checked = isChecked;
                    if ( mDelegate != null) {
                        mDelegate.CommonListItemBtnClicked(m_datas.get(positionCopy));
                    }
                }
            });

            viewHolder.m_checkBtn.setChecked(m_datas.get(position).m_checked, true);
        }
    }



    @Override
    public int getItemCount() {
        if (m_datas == null) {
            return 0;
        }
        return m_datas.size();
    }


    /**
     * Receives checkbox toggles after the item's m_checked has been updated.
     */
    public interface ProjectListItemsBtnClickHandler {
        void CommonListItemBtnClicked(ProjectLoaderProjectData project );
    }
}
