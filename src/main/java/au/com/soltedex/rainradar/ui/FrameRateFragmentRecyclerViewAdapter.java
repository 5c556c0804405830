/*
 * Lists five fixed frame rates, ticks the row whose rate equals Settings.getFrameRate() and passes
 * a clicked rate to the fragment. Each row has its own view type, so every holder is tied to one
 * rate when it is created and is never reused for another row. Clicks are debounced with one
 * timestamp shared by all rows.
 */
package au.com.soltedex.rainradar.ui;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.R;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that lists the selectable frame rates, ticks the active one and
 * passes the selected rate on to the {@link FrameRateFragment}.
 */
public class FrameRateFragmentRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final FrameRateFragment mListener;
	private static final long CLICK_TIME_INTERVAL = 100; //Milliseconds
	private long mLastClickTime = 0;
	/**
	 * Inactive rows get the transparent tick instead of having no image.
	 */
	private Drawable mActiveTick;
	private Drawable mInactiveTick;

	private ArrayList<FrameRate> frameRates = new ArrayList<>();

	public FrameRateFragmentRecyclerViewAdapter(int activePrincipalIndex, FrameRateFragment listener) {
		mListener = listener;

		// getActivity() is read here, so the fragment must be attached when the adapter is built.
		mActiveTick = listener.getActivity().getDrawable(R.drawable.ic_blue_baseline_check_24px);
		mInactiveTick = listener.getActivity().getDrawable(R.drawable.ic_transparent_baseline_check_24px);

		// Rates run from 0.2 to 1.0 in steps of 0.2, and each label is the text shown for its
		// rate.
		frameRates.add(new FrameRate(0.2f, "0.2"));
		frameRates.add(new FrameRate(0.4f, "0.4"));
		frameRates.add(new FrameRate(0.6f, "0.6"));
		frameRates.add(new FrameRate(0.8f, "0.8"));
		frameRates.add(new FrameRate(1.0f, "1.0"));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.fragment_recycler_view_item, parent, false);
		RecyclerViewViewHolderItem<FrameRate> recyclerViewViewHolderItem = new RecyclerViewViewHolderItem<>(layout);

		//The view type is the item position, see getItemViewType
		recyclerViewViewHolderItem.mItem = frameRates.get(viewType);
		recyclerViewViewHolderItem.removeGlyph();
		recyclerViewViewHolderItem.removeSubTitleTextView();

		return recyclerViewViewHolderItem;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		final RecyclerViewViewHolderItem<FrameRate> recyclerViewViewHolderItem = (RecyclerViewViewHolderItem<FrameRate>) holder;

		// The tick compares floats exactly, so a saved 0.6f ticks the third row, while a rate not
		// in the list ticks none.
		recyclerViewViewHolderItem.mTitleTextView.setText(recyclerViewViewHolderItem.mItem.label);
		((ImageView) recyclerViewViewHolderItem.mAccessoryView).setImageDrawable(recyclerViewViewHolderItem.mItem.rate == Settings.getFrameRate() ? mActiveTick : mInactiveTick);

		recyclerViewViewHolderItem.mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Prevent multiple clicks from being fired
				long currentTimeMillis = System.currentTimeMillis();
				// Taps 50 ms apart fall under the 100 ms interval, so only the first is passed on.
				if (currentTimeMillis - mLastClickTime < CLICK_TIME_INTERVAL) {
					return;
				}

				mLastClickTime = currentTimeMillis;

				if (null != mListener) {
					mListener.onListFragmentInteractionFrameRateSelected(recyclerViewViewHolderItem.mItem.rate);
				}
			}
		});
	}

	@Override
	public int getItemViewType(int position) {
		// Each of the five rows gets a distinct type, which onCreateViewHolder uses as an index
		// into frameRates.
		return position;
	}

	@Override
	public int getItemCount() {
		return frameRates.size();
	}

	private class FrameRate {
		public String label;
		public float rate;

		public FrameRate(float rate, String label) {
			this.rate = rate;
			this.label = label;
		}
	}
}
