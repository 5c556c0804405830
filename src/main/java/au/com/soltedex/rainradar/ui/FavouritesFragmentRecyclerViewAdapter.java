/*
 * Fills rows from the favourites list in the application model and reads that list live on every
 * bind and count, so the fragment's notify calls show edits. Row clicks are debounced with one
 * timestamp shared by all rows and passed on to the fragment.
 */
package au.com.soltedex.rainradar.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.Application;
import au.com.soltedex.rainradar.R;
import au.com.soltedex.rainradar.data.Model;
import au.com.soltedex.rainradar.data.RadarLink;

/**
 * {@link RecyclerView.Adapter} that displays the favourite {@link RadarLink}s and passes clicks
 * on to the {@link FavouritesFragment}.
 */
public class FavouritesFragmentRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final long CLICK_TIME_INTERVAL = 500; //Milliseconds
	private final FavouritesFragment mListener;
	private final Model mModel;
	/**
	 * Starting at 0 lets the first click through, since the current time far exceeds the interval.
	 */
	private long mLastClickTime = 0;

	public FavouritesFragmentRecyclerViewAdapter(FavouritesFragment listener) {
		mListener = listener;
		mModel = Application.getModel();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.fragment_recycler_view_item, parent, false);
		RecyclerViewViewHolderItem<RadarLink> recyclerViewViewHolderItem = new RecyclerViewViewHolderItem<>(layout);

		recyclerViewViewHolderItem.removeGlyph();

		return recyclerViewViewHolderItem;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		// The unchecked cast holds because onCreateViewHolder only creates
		// RecyclerViewViewHolderItem.
		final RecyclerViewViewHolderItem<RadarLink> favouriteHolder = (RecyclerViewViewHolderItem<RadarLink>) holder;
		// The item is set on every bind because holders are recycled across positions.
		favouriteHolder.mItem = mModel.favourites.get(position);
		favouriteHolder.mTitleTextView.setText(favouriteHolder.mItem.name);
		favouriteHolder.mSubTitleTextView.setText(favouriteHolder.mItem.radar.getRangesText());

		// A new listener replaces the old one on each bind, so clicks reach the row's current
		// item.
		favouriteHolder.mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Prevent multiple clicks from being fired
				long currentTimeMillis = System.currentTimeMillis();
				// With clicks at 1000 ms and 1300 ms, the gap of 300 is under 500, so the second
				// is dropped, whichever row it hit.
				if (currentTimeMillis - mLastClickTime < CLICK_TIME_INTERVAL) {
					return;
				}

				mLastClickTime = currentTimeMillis;

				if (null != mListener) {
					// Notify the active callbacks interface (the activity, if the
					// fragment is attached to one) that an item has been selected.
					mListener.onFavouriteClicked(favouriteHolder.mItem);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return mModel.favourites.size();
	}
}
