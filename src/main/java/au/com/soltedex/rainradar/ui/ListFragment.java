/*
 * Shows one scrolling list with every state followed by every radar link, drawn by
 * ListFragmentRecyclerViewAdapter. Row taps come back through onStateClicked and
 * onRadarLinkClicked, share one debounce clock, and go to the host activity, which must implement
 * OnFragmentInteractionListener. Optional arguments name a last-selected state or radar link; when
 * the view is built the list scrolls to it and reports it, with the state winning if both are set.
 * The view is rebuilt on every onCreateView.
 */
package au.com.soltedex.rainradar.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.Application;
import au.com.soltedex.rainradar.R;
import au.com.soltedex.rainradar.data.RadarLink;
import au.com.soltedex.rainradar.data.State;

public class ListFragment extends Fragment {
    /**
     * Used by both click methods against the single mLastClickTime.
     */
    private static final long CLICK_TIME_INTERVAL = 1000;

    private static final String ARG_PARAM_LAST_SELECTED_RADAR_LINK_ID = "ARG_PARAM_LAST_SELECTED_RADAR_LINK_ID";
    private static final String ARG_PARAM_LAST_SELECTED_STATE_ID = "ARG_PARAM_LAST_SELECTED_STATE_ID";

    private String mParamLastSelectedRadarLinkId = null;
    private String mParamLastSelectedStateId = null;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Starts at construction time, so taps in the first second after creation are ignored.
     */
    private long mLastClickTime = System.currentTimeMillis();
    private OnFragmentInteractionListener mListener;

    public ListFragment() {
        // Required empty public constructor
    }

    public static ListFragment newInstance() {
        ListFragment fragment = new ListFragment();
        return fragment;
    }

    /**
     * Either id may be null; onCreateView decides which one is used.
     */
    public static ListFragment newInstance(String lastSelectedRadarLinkId, String lastSelectedStateId) {
        ListFragment fragment = new ListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_LAST_SELECTED_RADAR_LINK_ID, lastSelectedRadarLinkId);
        args.putString(ARG_PARAM_LAST_SELECTED_STATE_ID, lastSelectedStateId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParamLastSelectedRadarLinkId = getArguments().getString(ARG_PARAM_LAST_SELECTED_RADAR_LINK_ID);
            mParamLastSelectedStateId = getArguments().getString(ARG_PARAM_LAST_SELECTED_STATE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.scroll_view);
        Context context = view.getContext();
        mLinearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // The adapter gets this fragment so that row taps return through the click methods below.
        recyclerView.setAdapter(new ListFragmentRecyclerViewAdapter(this));

        // The radar link id is only consulted when no state id was passed.
        if (mParamLastSelectedStateId != null) {
            showLastSelectedState(mParamLastSelectedStateId);
        } else {
            showLastSelectedRadarLink(mParamLastSelectedRadarLinkId);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener makes attaching fail with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * States and links share one clock: after a state tap forwarded at 0 ms, a link tap at 700 ms
     * is dropped, since 700 < 1000.
     */
    public void onStateClicked(State state) {
        long currentTimeMillis = System.currentTimeMillis();

        if (currentTimeMillis - mLastClickTime < CLICK_TIME_INTERVAL) {
            return;
        }

        mLastClickTime = currentTimeMillis;
        mListener.onStateClicked(state);
    }

    public void onRadarLinkClicked(RadarLink radarLink) {
        long currentTimeMillis = System.currentTimeMillis();

        if (currentTimeMillis - mLastClickTime < CLICK_TIME_INTERVAL) {
            return;
        }

        mLastClickTime = currentTimeMillis;
        mListener.onRadarLinkClicked(radarLink);
    }

    /**
     * Linear search of the model's states. Because the adapter places states first, the match's
     * index i is also its list position. A null id or no match does nothing.
     */
    private void showLastSelectedState(String stateId) {
        if (stateId == null) {
            return;
        }

        int i = -1;
        State destState = null;

        for (State state : Application.getModel().states) {
            ++i;
            if (state.id.equals(stateId)) {
                destState = state;
                break;
            }
        }

        if (destState != null) {
            mLinearLayoutManager.scrollToPosition(i);
            // Reported through onLastSelectedStateClicked rather than onStateClicked, so the
            // debounce does not apply.
            mListener.onLastSelectedStateClicked(destState);
        }
    }

    private void showLastSelectedRadarLink(String radarLinkId) {
        if (radarLinkId == null) {
            return;
        }

        int i = -1;
        RadarLink destRadarLink = null;

        for (RadarLink radarLink : Application.getModel().radarLinks) {
            ++i;
            if (radarLink.getId().equals(radarLinkId)) {
                destRadarLink = radarLink;
                break;
            }
        }

        if (destRadarLink != null) {
            // Radar links follow all states in the adapter, so the index is shifted by the state
            // count: with 8 states, a link at index 3 sits at position 11.
            mLinearLayoutManager.scrollToPosition(i + Application.getModel().states.size());
            mListener.onLastSelectedRadarLinkClicked(destRadarLink);
        }
    }

    /**
     * The LastSelected calls come from the argument-driven scroll in onCreateView; the other two
     * come from user taps.
     */
    public interface OnFragmentInteractionListener {
        void onStateClicked(State state);
        void onLastSelectedStateClicked(State state);
        void onRadarLinkClicked(RadarLink radarLink);
        void onLastSelectedRadarLinkClicked(RadarLink radarLink);
    }
}
