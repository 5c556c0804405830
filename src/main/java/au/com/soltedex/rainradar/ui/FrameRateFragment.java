/*
 * Shows the frame-rate choices as a list under a toolbar and passes the user's pick on to the
 * hosting activity. onAttach requires the host to implement OnFragmentInteractionListener. The
 * adapter calls onListFragmentInteractionFrameRateSelected, which forwards to that listener. The
 * host can then call frameRateChanged so the ticked row is redrawn. Enter and exit animations are
 * skipped while the shared FragmentUtils flag is set.
 */
package au.com.soltedex.rainradar.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.R;

/**
 * Frame-rate screen: the rates to choose from, the active one ticked, with a toolbar back
 * arrow that pops the fragment back stack.
 */
public class FrameRateFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so anything that forwards to it works only while
     * the fragment is attached.
     */
    private OnFragmentInteractionListener mListener;
    private FrameRateFragmentRecyclerViewAdapter mAdapter;

    public FrameRateFragment() {
        // Required empty public constructor
    }

    public static FrameRateFragment newInstance(String param1, String param2) {
        // The parameters are not used
        return new FrameRateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle("Frame Rate");
        toolbar.setNavigationIcon(R.drawable.ic_white_baseline_arrow_back_24px);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reverses the top transaction on the activity's fragment back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.scroll_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter reads its ticks through getActivity(), so it is made once attached
        mAdapter = new FrameRateFragmentRecyclerViewAdapter(0, this);
        recyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // A host without the listener fails here, at attach time, rather than at the first tap
            // on a rate.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void onListFragmentInteractionFrameRateSelected(float frameRate) {
        // mListener is null after onDetach, so a call reaching here from a detached fragment
        // throws NullPointerException.
        mListener.onFrameRateSelected(frameRate);
    }

    /**
     * Moves the tick to the rate now in the settings.
     */
    public void frameRateChanged() {
        // mAdapter stays null until onCreateView, so an earlier call does nothing. A full refresh
        // is used because both the old and the new ticked rows can change.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (FragmentUtils.sDisableFragmentAnimations) {
            // An empty, zero-length animation makes the transaction complete at once with no
            // visible transition.
            Animation a = new Animation() {};
            a.setDuration(0);

            return a;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    public interface OnFragmentInteractionListener {
        void onFrameRateSelected(float frameRate);
    }
}
