/*
 * Backs List2Fragment's list with the radar links of the model's selected state, narrowed by a
 * name filter. mRadarLinksFiltered starts as the model's own list; performFiltering builds a
 * replacement and publishResults swaps it in and redraws. Each row shows the link name and its
 * radar's ranges text, and taps are debounced here before reaching the fragment's
 * onRadarLinkClicked, which applies its own one-second check.
 */
package au.com.soltedex.rainradar.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.Application;
import au.com.soltedex.rainradar.R;
import au.com.soltedex.rainradar.data.Model;
import au.com.soltedex.rainradar.data.RadarLink;

import java.util.ArrayList;

public class List2FragmentRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Filterable {
    /**
     * Shared by every row; mLastClickTime starts at 0, so the first tap always passes.
     */
    private static final long CLICK_TIME_INTERVAL = 500;

    private final List2Fragment mListener;
    private final Model mModel;
    private Drawable mPrimaryRadarLinkGlyph;
    private Drawable mSecondaryRadarLinkGlyph;
    private long mLastClickTime = 0;
    /**
     * Rows currently shown: the selected state's list itself when the query is empty, otherwise a
     * new list of matches.
     */
    private ArrayList<RadarLink> mRadarLinksFiltered;

    public List2FragmentRecyclerViewAdapter(List2Fragment listener) {
        mListener = listener;
        mModel = Application.getModel();
        // The filter rereads mModel.mSelectedState on each run rather than using this initial
        // reference.
        mRadarLinksFiltered = mModel.mSelectedState.radarLinks;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ConstraintLayout constraintLayout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_recycler_view_item, parent, false);
        RecyclerViewViewHolderItem viewHolder = new RecyclerViewViewHolderItem(constraintLayout);
        viewHolder.removeGlyph();

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RecyclerViewViewHolderItem<RadarLink> radarLinkHolder = (RecyclerViewViewHolderItem) holder;
        // position indexes the filtered list, so after a search row 0 is the first match.
        radarLinkHolder.mItem = mRadarLinksFiltered.get(position);
        radarLinkHolder.mTitleTextView.setText(radarLinkHolder.mItem.name);
        radarLinkHolder.mSubTitleTextView.setText(radarLinkHolder.mItem.radar.getRangesText());
        // The listener reads mItem at click time, so a recycled holder reports the link it is
        // bound to now.
        radarLinkHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTimeMillis = System.currentTimeMillis();

                // For example, with taps at 1000 ms and 1300 ms the gap is 300 < 500, so the
                // second tap is dropped.
                if (currentTimeMillis - mLastClickTime < CLICK_TIME_INTERVAL) {
                    return;
                }

                mLastClickTime = currentTimeMillis;

                if (null != mListener) {
                    mListener.onRadarLinkClicked(radarLinkHolder.mItem);
                }
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) mListener.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View v = mListener.getActivity().getCurrentFocus();
        if (v == null)
            v = new View(Application.getContext());
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public int getItemCount() {
        return mRadarLinksFiltered.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call; List2Fragment calls filter() on it for every query
        // change.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                ArrayList<RadarLink> radarLinksFiltered;

                // An empty query restores the full list object, so clearing the search box shows
                // every link again.
                if (charString.isEmpty()) {
                    radarLinksFiltered = mModel.mSelectedState.radarLinks;
                } else {
                    ArrayList<RadarLink> filteredList = new ArrayList<>();

                    for (RadarLink radarLink : mModel.mSelectedState.radarLinks) {
                        // Case-insensitive substring match: the query "ART" becomes "art" and
                        // matches a link named "Hobart".
                        if (radarLink.name.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(radarLink);
                        }
                    }

                    // This runs on the worker thread; only publishResults sets the field, on the
                    // UI thread.
                    radarLinksFiltered = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = radarLinksFiltered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // performFiltering stores an ArrayList<RadarLink> in values on both branches,
                // which this cast relies on.
                mRadarLinksFiltered = (ArrayList<RadarLink>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
