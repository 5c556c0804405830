/*
 * Shows a list of radar links, each row giving the link's name and its formatted distance and
 * bearing, and hands a tapped link to the owning NearestFragment. displayRadarLinks replaces the
 * whole list and redraws every row. A single last-tap time is shared by all rows, so a tap on any
 * row within half a second of the previous accepted tap is ignored.
 */
package au.com.soltedex.rainradar.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.R;
import au.com.soltedex.rainradar.data.RadarLink;

import java.util.ArrayList;

public class NearestFragmentRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Minimum gap in milliseconds between two accepted taps.
	 */
	private static final long CLICK_TIME_INTERVAL = 500;
	public ArrayList<RadarLink> mRadarLinks = new ArrayList<>();
	private final NearestFragment mListener;
	private long mLastClickTime = 0;

	public NearestFragmentRecyclerViewAdapter(NearestFragment listener) {
		mListener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.fragment_recycler_view_item, parent, false);
		RecyclerViewViewHolderItem vh = new RecyclerViewViewHolderItem<RadarLink>(view);
		vh.removeGlyph();
		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final RecyclerViewViewHolderItem<RadarLink> radarLinkHolder = (RecyclerViewViewHolderItem<RadarLink>) holder;
		radarLinkHolder.mItem = mRadarLinks.get(position);
		radarLinkHolder.mTitleTextView.setText(radarLinkHolder.mItem.name);
		radarLinkHolder.mSubTitleTextView.setText(radarLinkHolder.mItem.radar.getFormattedDistanceAndBearing());
		radarLinkHolder.mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long now = System.currentTimeMillis();
				// A dropped tap does not move mLastClickTime: taps at 1000, 1300 and 1550 ms keep
				// the first, drop the second (300 < 500) and accept the third (550 ≥ 500).
				if (now - mLastClickTime < CLICK_TIME_INTERVAL) {
					return;
				}
				mLastClickTime = now;
				if (null != mListener) {
					mListener.onRadarLinkClicked(radarLinkHolder.mItem);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return mRadarLinks.size();
	}

	public void displayRadarLinks(ArrayList<RadarLink> radarLinks) {
		// The caller's list is held by reference, so later changes to it show up only on the next
		// redraw.
		mRadarLinks = radarLinks;
		notifyDataSetChanged();
	}
}
