package au.com.soltedex.rainradar.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.R;
import au.com.soltedex.rainradar.data.RadarLink;

import java.util.ArrayList;

/**
 * Lists the radar links nearest to the last location first.
 * <p/>
 * Activities that contain this fragment must implement the
 * {@link NearestFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class NearestFragment extends Fragment implements INearestView {

	private OnFragmentInteractionListener mListener;
	/**
	 * Made with the fragment, so links can be handed on before its view exists.
	 */
	private final NearestFragmentRecyclerViewAdapter mAdapter = new NearestFragmentRecyclerViewAdapter(this);

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public NearestFragment() {
	}

	/**
	 * Takes no arguments, so re-creation by the fragment manager gives the same empty start.
	 */
	public static NearestFragment newInstance() {
		return new NearestFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.fragment_favourites, container, false);

		RecyclerView recycler = layout.findViewById(R.id.scroll_view);
		recycler.setLayoutManager(new LinearLayoutManager(layout.getContext()));
		// The same adapter instance is set on every new view, so links handed on earlier are still
		// listed after the view is rebuilt.
		recycler.setAdapter(mAdapter);

		return layout;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Fails at attach rather than at the first tapped link.
		if (context instanceof NearestFragment.OnFragmentInteractionListener) {
			mListener = (NearestFragment.OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped so the fragment keeps no reference to the activity after detach.
		mListener = null;
	}

	/**
	 * Works with or without a view, since the adapter lives as long as the fragment.
	 */
	@Override
	public void displayRadarLinks(ArrayList<RadarLink> radarLinks) {
		mAdapter.displayRadarLinks(radarLinks);
	}

	/**
	 * Called by the adapter on a tap. It needs the fragment to be attached, since mListener is
	 * null otherwise.
	 */
	public void onRadarLinkClicked(RadarLink radarLink) {
		mListener.onRadarLinkClicked(radarLink);
	}

	public interface OnFragmentInteractionListener {
		void onRadarLinkClicked(RadarLink radarLink);
	}
}
