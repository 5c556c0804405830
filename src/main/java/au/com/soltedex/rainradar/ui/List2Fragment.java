/*
 * Lists the radar links of the model's selected state and narrows them by name through a toolbar
 * SearchView wired to the adapter's filter. Flag fields make onCreate read arguments once and
 * onCreateView build the view once, with later calls returning the cached view. Row taps arrive
 * from the adapter at onRadarLinkClicked, are debounced, and go to the host activity, which must
 * implement OnFragmentInteractionListener. Given a last-selected radar link id, the list scrolls
 * to that link and reports it; level-one instances get no back arrow or title.
 */
package au.com.soltedex.rainradar.ui;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.Application;
import au.com.soltedex.rainradar.R;
import au.com.soltedex.rainradar.data.RadarLink;

public class List2Fragment extends Fragment {
    /**
     * Minimum gap in milliseconds between forwarded taps; a tap less than 1000 ms after the last
     * forwarded one is dropped.
     */
    private static final long CLICK_TIME_INTERVAL = 1000;

    private static final String ARG_PARAM_LEVEL_ONE = "ARG_PARAM_LEVEL_ONE"; // True if this is level 1 of this fragment
    private static final String ARG_PARAM_LAST_SELECTED_RADAR_LINK_ID = "ARG_PARAM_LAST_SELECTED_RADAR_LINK_ID";

    private List2FragmentRecyclerViewAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Id of the radar link to scroll to and report when the view is built; null means none.
     */
    private String mParamLastSelectedRadarLinkId = null;
    /**
     * When false, the toolbar shows a back arrow and the selected state's name; it is also false
     * for instances made by the no-argument newInstance().
     */
    private boolean mParamLevelOne = false;
    private OnFragmentInteractionListener mListener;
    private SearchView searchView;
    private boolean onCreateAlreadyCalled = false;
    private View mView = null;
    private boolean onCreateViewAlreadyCalled = false;
    /**
     * Starts at construction time, so taps in the first second after the object is created are
     * ignored as well.
     */
    private long mLastClickTime = System.currentTimeMillis();

    public List2Fragment() {
        // Required empty public constructor
    }

    public static List2Fragment newInstance() {
        List2Fragment fragment = new List2Fragment();
        return fragment;
    }

    public static List2Fragment newInstance(String lastSelectedRadarLinkId, boolean levelOne) {
        List2Fragment fragment = new List2Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_LAST_SELECTED_RADAR_LINK_ID, lastSelectedRadarLinkId);
        args.putBoolean(ARG_PARAM_LEVEL_ONE, levelOne);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read once per instance even if onCreate runs again on it.
        if (onCreateAlreadyCalled) {
            return;
        } else {
            onCreateAlreadyCalled = true;
        }

        if (getArguments() != null) {
            mParamLastSelectedRadarLinkId = getArguments().getString(ARG_PARAM_LAST_SELECTED_RADAR_LINK_ID);
            mParamLevelOne = getArguments().getBoolean(ARG_PARAM_LEVEL_ONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls reuse the first view, keeping the adapter, its filter and the search box
        // state.
        if (onCreateViewAlreadyCalled) {
            return mView;
        } else {
            onCreateViewAlreadyCalled = true;
        }

        View view = inflater.inflate(R.layout.fragment_list, container, false);
        mView = view;

        // View
        RecyclerView recyclerView = view.findViewById(R.id.scroll_view);
        Context context = view.getContext();
        mLinearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        mAdapter = new List2FragmentRecyclerViewAdapter(this);
        recyclerView.setAdapter(mAdapter);

        // Toolbar (only if level over 1)
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (!mParamLevelOne) {
            toolbar.setNavigationIcon(R.drawable.ic_white_baseline_arrow_back_24px);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
            // The title is taken from mSelectedState at build time, so the model must have a
            // selected state before this view is created.
            toolbar.setTitle(Application.getModel().mSelectedState.name);
        }

        // Search filters the links by name
        toolbar.inflateMenu(R.menu.menu_search);
        formatSearch(toolbar.getMenu());
        searchView = (SearchView) toolbar.getMenu().findItem(R.id.menu_action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit and every text change both feed the adapter's filter, so the list narrows
                // per keystroke; returning false keeps the SearchView's default handling.
                mAdapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mAdapter.getFilter().filter(newText);
                return false;
            }
        });

        showLastSelectedRadarLink(mParamLastSelectedRadarLinkId);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface; any other host makes attaching fail with
        // a RuntimeException.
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
     * Points the SearchView at the activity's searchable configuration, keeps it collapsed to an
     * icon until tapped, and colours its text, hint, search icon and close icon white through the
     * appcompat child view ids.
     */
    private void formatSearch(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_action_search);
        SearchView searchView = (SearchView) menuItem.getActionView();

        // Configure the search info and add any event listeners
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);

        EditText searchSrcText = searchView.findViewById(R.id.search_src_text);
        searchSrcText.setTextColor(getResources().getColor(R.color.white));
        searchSrcText.setHintTextColor(getResources().getColor(R.color.white));

        ImageView searchButton = searchView.findViewById(R.id.search_button);
        searchButton.setColorFilter(getContext().getResources().getColor(R.color.white));

        ImageView searchCloseIcon = searchView.findViewById(R.id.search_close_btn);
        searchCloseIcon.setColorFilter(getContext().getResources().getColor(R.color.white));

        searchView.setQueryHint(getResources().getString(R.string.menu_action_search_hint));
    }

    /**
     * Hides the soft keyboard a search may have opened before the back navigation; when nothing
     * has focus a new View stands in for the focused one.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View v = getActivity().getCurrentFocus();
        if (v == null)
            v = new View(Application.getContext());
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * This is a second debounce after the adapter's 500 ms one. For example, after a tap forwarded
     * at 5000 ms, a tap at 5600 ms is dropped (600 < 1000) and one at 6100 ms passes (1100 since
     * the last forwarded).
     */
    public void onRadarLinkClicked(RadarLink radarLink) {
        long currentTimeMillis = System.currentTimeMillis();

        if (currentTimeMillis - mLastClickTime < CLICK_TIME_INTERVAL) {
            return;
        }

        mLastClickTime = currentTimeMillis;

        mListener.onRadarLinkClicked(radarLink);
    }

    /**
     * Scans the selected state's full link list; i ends at the match's index, which equals its
     * adapter position because no search has run yet when onCreateView calls this. A match in
     * third place gives i = 2. A null id or no match does nothing.
     */
    private void showLastSelectedRadarLink(String radarLinkId) {
        if (radarLinkId == null) {
            return;
        }

        int i = -1;
        RadarLink destRadarLink = null;

        for (RadarLink radarLink : Application.getModel().mSelectedState.radarLinks) {
            ++i;
            if (radarLink.getId().equals(radarLinkId)) {
                destRadarLink = radarLink;
                break;
            }
        }

        if (destRadarLink != null) {
            mLinearLayoutManager.scrollToPosition(i);
            // Reported through onLastSelectedRadarLinkClicked, not onRadarLinkClicked, so the tap
            // debounce does not apply.
            mListener.onLastSelectedRadarLinkClicked(destRadarLink);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (FragmentUtils.sDisableFragmentAnimations) {
            Animation a = new Animation() {};
            a.setDuration(0);

            return a;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    public interface OnFragmentInteractionListener {
        void onLastSelectedRadarLinkClicked(RadarLink radarLink);
        void onRadarLinkClicked(RadarLink radarLink);
    }
}
