package au.com.soltedex.rainradar.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.Application;
import au.com.soltedex.rainradar.R;
import au.com.soltedex.rainradar.data.RadarLink;

/**
 * A Favourites Fragment interface.
 * <p/>
 * Activities that contain this fragment must implement the
 * {@link FavouritesFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FavouritesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FavouritesFragment extends Fragment {

	private static final long CLICK_TIME_INTERVAL = 1000; //Milliseconds
	private OnFragmentInteractionListener mListener;
	/**
	 * Starting from the current time means clicks in the first second after creation are ignored.
	 */
	private long mLastClickTime = System.currentTimeMillis();
	private RecyclerView mRecycler;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public FavouritesFragment() {
	}

	@SuppressWarnings("unused")
	public static FavouritesFragment newInstance() {
		return new FavouritesFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.fragment_favourites, container, false);

		mRecycler = layout.findViewById(R.id.scroll_view);
		// Set the adapter
		Context context = layout.getContext();
		mRecycler.setLayoutManager(new LinearLayoutManager(context));
		FavouritesFragmentRecyclerViewAdapter favouritesFragmentRecyclerViewAdapter = new FavouritesFragmentRecyclerViewAdapter(this);
		mRecycler.setAdapter(favouritesFragmentRecyclerViewAdapter);

		SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(layout.getContext()) {
			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				// The position is taken from the adapter, so it is still right after earlier
				// removals.
				int position = viewHolder.getAdapterPosition();
				// The model must be updated before notifyItemRemoved, or the adapter's item count
				// would not match.
				Application.getModel().favourites.remove(position);
				mRecycler.getAdapter().notifyItemRemoved(position);
				// Saves after every swipe, so the stored list always matches what is shown.
				Application.saveFavourites();
			}
		};

		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeToDeleteCallback);
		itemTouchHelper.attachToRecyclerView(mRecycler);

		return layout;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host context must implement the listener, or attaching fails at once.
		if (context instanceof FavouritesFragment.OnFragmentInteractionListener) {
			mListener = (FavouritesFragment.OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared when detached. A click after that reaches the null listener and throws.
		mListener = null;
	}

	public void onFavouriteClicked(RadarLink favouriteItem) {
		//Prevent multiple clicks from being fired
		long currentTimeMillis = System.currentTimeMillis();
		// Debounces for one second, on top of the adapter's own 500 ms debounce.
		if (currentTimeMillis - mLastClickTime < CLICK_TIME_INTERVAL) {
			return;
		}

		mLastClickTime = currentTimeMillis;

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mListener.onFavouriteClicked(favouriteItem);
	}

	/**
	 * Refreshes the whole list, since the position of the change is not passed in.
	 */
	public void favouriteAdded() {
		mRecycler.getAdapter().notifyDataSetChanged();
	}

	public void favouriteRemoved() {
		mRecycler.getAdapter().notifyDataSetChanged();
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 * <p/>
	 * See the Android Training lesson <a href=
	 * "http://developer.android.com/training/basics/fragments/communicating.html"
	 * >Communicating with Other Fragments</a> for more information.
	 */
	public interface OnFragmentInteractionListener {
		void onFavouriteClicked(RadarLink favourite);
	}
}
