/*
 * Builds the More tab's list and carries out what its rows ask for. The adapter calls the
 * onListFragmentInteraction methods. Help and settings are forwarded to the hosting activity
 * through OnFragmentInteractionListener. Email, rating and privacy policy each start an outside
 * activity by Intent. The listener is held only between onAttach and onDetach.
 */
package au.com.soltedex.rainradar.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.R;

/**
 * The More tab: version, support and feedback links, and the way to the settings.
 * <p/>
 * Activities that contain this fragment must implement the
 * {@link MoreFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class MoreFragment extends Fragment {
    private OnFragmentInteractionListener mListener;

    public MoreFragment() {
        // Required empty public constructor
    }

    public static MoreFragment newInstance(String param1, String param2) {
        // The parameters are not used
        return new MoreFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.scroll_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter is given this fragment so its rows can call back into the methods below.
        recyclerView.setAdapter(new MoreFragmentRecyclerViewAdapter(1, this));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // A host lacking the listener is rejected while attaching, not on a later tap of help
            // or settings.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void onListFragmentInteractionHelp() {
        mListener.onHelpClicked();
    }

    public void onListFragmentInteractionEmail() {
        // Opens a mail app addressed to the support_email string. With no app handling mailto,
        // startActivity throws ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email))));
    }

    /**
     * The market URI needs an installed store app to handle it; with none, startActivity throws
     * ActivityNotFoundException.
     */
    public void onListFragmentInteractionRate() {
        // The app's own page in the store
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
    }

    public void onListFragmentInteractionPrivacyPolicy() {
        // The address comes from the privacy_policy_url string resource and goes to whatever app
        // handles ACTION_VIEW for it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url))));
    }

    public void onListFragmentInteractionSettings() {
        // Like the help row, this needs the fragment to be attached, or mListener is null.
        mListener.onSettingsClicked();
    }

    public interface OnFragmentInteractionListener {
        void onHelpClicked();
        void onSettingsClicked();
    }
}
