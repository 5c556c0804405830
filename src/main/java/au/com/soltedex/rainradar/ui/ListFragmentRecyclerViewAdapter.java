/*
 * Presents two model lists as one: positions below states.size() are states and the rest are radar
 * links offset by that size. getItemViewType marks states 0 and links 1, and onCreateViewHolder
 * uses it to drop the subtitle on state rows. State taps are debounced here before ListFragment's
 * own check; radar link taps go straight to the fragment, which debounces them.
 */
package au.com.soltedex.rainradar.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.Application;
import au.com.soltedex.rainradar.R;
import au.com.soltedex.rainradar.data.Model;
import au.com.soltedex.rainradar.data.RadarLink;
import au.com.soltedex.rainradar.data.State;

/**
 * {@link RecyclerView.Adapter} that can display a {State} or a {RadarLink}
 */
public class ListFragmentRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Applies to state rows only; mLastClickTime starts at 0, so the first state tap passes.
     */
    private static final long CLICK_TIME_INTERVAL = 500;

    private final ListFragment mListener;
    private final Model mModel;
    private long mLastClickTime = 0;

    public ListFragmentRecyclerViewAdapter(ListFragment listener) {
        mListener = listener;
        mModel = Application.getModel();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ConstraintLayout constraintLayout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_recycler_view_item, parent, false);
        RecyclerViewViewHolderItem viewHolder;
        // Type 0, a state row, shows only a title; type 1 keeps the subtitle for the radar's
        // ranges text.
        if (viewType == 0) {
            viewHolder = new RecyclerViewViewHolderItem(constraintLayout);
            viewHolder.removeGlyph();
            viewHolder.removeSubTitleTextView();
            return viewHolder;
        }

        viewHolder = new RecyclerViewViewHolderItem(constraintLayout);
        viewHolder.removeGlyph();
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Same boundary as getItemViewType, so the holder here was built for this kind of row.
        if (position < mModel.states.size()) {
            final RecyclerViewViewHolderItem<State> stateHolder = (RecyclerViewViewHolderItem) holder;
            stateHolder.mItem = mModel.states.get(position);
            stateHolder.mTitleTextView.setText(stateHolder.mItem.name);
            // The listener reads mItem when clicked, so a recycled holder reports its current
            // state.
            stateHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long currentTimeMillis = System.currentTimeMillis();

                    if (currentTimeMillis - mLastClickTime < CLICK_TIME_INTERVAL) {
                        return;
                    }

                    mLastClickTime = currentTimeMillis;

                    if (null != mListener) {
                        // Notify the fragment that an item has been selected.
                        mListener.onStateClicked(stateHolder.mItem);
                    }
                }
            });
        } else {
            final RecyclerViewViewHolderItem<RadarLink> radarLinkHolder = (RecyclerViewViewHolderItem) holder;
            // With 8 states, position 8 maps to radarLinks[0] and position 12 to radarLinks[4].
            radarLinkHolder.mItem = mModel.radarLinks.get(position - mModel.states.size());
            radarLinkHolder.mTitleTextView.setText(radarLinkHolder.mItem.name);
            radarLinkHolder.mSubTitleTextView.setText(radarLinkHolder.mItem.radar.getRangesText());
            radarLinkHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No debounce here; ListFragment.onRadarLinkClicked applies its 1000 ms check.
                    if (null != mListener) {
                        // Notify the fragment that an item has been selected.
                        mListener.onRadarLinkClicked(radarLinkHolder.mItem);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // For example, 8 states and 60 radar links give 68 rows.
        return mModel.states.size() + mModel.radarLinks.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < mModel.states.size()) {
            return 0;
        }

        return 1;
    }
}
