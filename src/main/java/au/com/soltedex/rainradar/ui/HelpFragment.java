/*
 * Shows bundled help pages in a WebView under a toolbar whose back arrow pops the fragment back
 * stack. The view is inflated and the page loaded only on the first onCreateView; later calls hand
 * back the cached mView, so the page is not loaded again. When
 * FragmentUtils.sDisableFragmentAnimations is set, transitions get a zero-length animation instead
 * of the default one.
 */
package au.com.soltedex.rainradar.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import au.com.soltedex.rainradar.R;

public class HelpFragment extends Fragment {
    private View mView = null;

    public HelpFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment HelpFragment.
     */
    public static HelpFragment newInstance() {
        HelpFragment fragment = new HelpFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) { // Inflate only once and reuse the view afterwards
            final View view = inflater.inflate(R.layout.fragment_help, container, false);

            // Toolbar
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_white_baseline_arrow_back_24px);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pops the most recent fragment back stack entry to leave the help screen.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });

            // WebView
            WebView webView = view.findViewById(R.id.web_view);
            webView.loadUrl("file:///android_asset/help/index.html");

            mView = view;
        }

        return mView;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (FragmentUtils.sDisableFragmentAnimations) {
            // An anonymous Animation with no transformation and zero duration ends at once, so the
            // enter or exit happens without visible motion.
            Animation a = new Animation() {};
            a.setDuration(0);

            return a;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }
}
