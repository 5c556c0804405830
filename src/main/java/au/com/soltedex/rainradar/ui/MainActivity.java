/*
 * Hosts the app's main screen: five root fragments (favourites, nearest, map, list, more) are
 * added once and then shown or hidden from a bottom navigation bar. Further screens such as state
 * lists, radar views, help, settings and frame rate are pushed above the roots on the back stack.
 * When the user switches tabs, the extra fragments of the tab being left are popped into a per-tab
 * saved stack, and the saved stack of the new tab is re-added. Navigation taps and fragment
 * callbacks are forwarded to an IMainPresenter, and screen changes are made in the IMainView
 * methods this activity implements. The activity also starts a LocationService after a short
 * delay, loads a banner ad, and can launch the Play in-app review flow when a radar screen opens.
 */
package au.com.soltedex.rainradar.ui;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import au.com.soltedex.rainradar.Application;
import au.com.soltedex.rainradar.R;
import au.com.soltedex.rainradar.data.RadarLink;
import au.com.soltedex.rainradar.data.State;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vorlonsoft.android.rate.AppRate;
import com.vorlonsoft.android.rate.StoreType;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Implements the interaction listener of each hosted fragment, so those fragments can hand clicks
 * and selections to this activity, which passes most of them on to the presenter.
 */
public class MainActivity extends AppCompatActivity implements IMainView, FavouritesFragment.OnFragmentInteractionListener, NearestFragment.OnFragmentInteractionListener, MapFragment.OnFragmentInteractionListener, ListFragment.OnFragmentInteractionListener, List2Fragment.OnFragmentInteractionListener, MoreFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener,  FrameRateFragment.OnFragmentInteractionListener,  RadarFragment.OnFragmentInteractionListener
{
    private IMainPresenter mPresenter = null;
    private FavouritesFragment mFavouritesFragment = null;
    private NearestFragment mNearestFragment = null;
    private MapFragment mMapFragment;
    private ListFragment mListFragment;
    private MoreFragment mMoreFragment;
    /**
     * showRadarLink and showLastSelectedRadarLink set this when they create a radar screen, and
     * the back stack listener resets it after every back stack change, to null if no RadarFragment
     * is present.
     */
    private RadarFragment mRadarFragment = null; // Current fragment
    // An array of Fragment stacks - one for each of the 5 root Fragments. These contain the Fragments following the root Fragment. These are saved off when a bottom navigation item is selected
    private ArrayList <Stack <FragmentTagPair>> mExtraFragmentStacks = new ArrayList<>();
    private int mStatesCount = 0;
    /**
     * Assigned at the start of onCreate, so getContext returns null before the first onCreate and
     * otherwise the most recently created MainActivity.
     */
    private static MainActivity mInstance;
    /**
     * Holds the last ad view bounds seen by the layout listener, as a joined string. Starting
     * empty means the first layout always counts as a change.
     */
    private String mPreviousAdViewLayout = "";
    public static Context getContext() { return mInstance; }

    /**
     * These request codes are passed to requestPermissions so a permission result can be matched
     * to the coarse or the fine request.
     */
    private int MY_PERMISSION_ACCESS_COARSE_LOCATION = 1;
    private int MY_PERMISSION_ACCESS_FINE_LOCATION = 2;
    private AdView mAdView;
    private ConstraintLayout mAdViewHolder;

    // The BottomNavigationView at the bottom of the screen
    private BottomNavigationView mBottomNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before anything else runs, so code reaching the activity through getContext during
        // creation finds this instance.
        mInstance = this;
        // The saved bundle is not passed on, so the framework does not restore fragments from an
        // earlier instance. The five root fragments are created afresh below, and the extra
        // fragment stacks start empty.
        super.onCreate(null);
        FirebaseCrashlytics
                .getInstance()
                .log("MainActivity.onCreate savedInstanceState " + (savedInstanceState != null ? "is not null" : "is null"));
        mStatesCount = Application.getModel().states.size();
        // Creates one stack per bottom navigation item, indexed 0 favourites, 1 nearest, 2 map, 3
        // list, 4 more, the same mapping getIndexFromBottomNavigationViewId returns.
        for(int i = 0; i < 5; i++)
            mExtraFragmentStacks.add(new Stack());

        setContentView(R.layout.activity_main);

        mBottomNavigationView = findViewById(R.id.navigation);
        mBottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        mBottomNavigationView.setOnNavigationItemReselectedListener(mOnNavigationItemReselectedListener);

        // Either id is null when nothing has been saved under its key, and both are handed as they
        // are to ListFragment.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        String stateID = sharedPrefs.getString("LAST_SELECTED_STATE_ID", null);
        String radarLinkID = sharedPrefs.getString("LAST_SELECTED_RADAR_LINK_ID", null);

        // Create the fragments but don't add them to the backstack
        mFavouritesFragment = FavouritesFragment.newInstance();
        mNearestFragment = NearestFragment.newInstance();
        mMapFragment = MapFragment.newInstance();
        mListFragment = ListFragment.newInstance(radarLinkID,stateID);

        // Any exception while reading the stored location is swallowed, and a null result leaves
        // the model's current location untouched.
        try {
            Location lastKnownLocation = Utils.getLastKnownLocation();
            if (lastKnownLocation != null) {
                Application.getModel().mLastKnownLocation = lastKnownLocation;
            }
        }
        catch (Exception e) {}

        mMoreFragment = MoreFragment.newInstance("MoreFragment", "");
        // Add order matters. getFragments lists fragments in the order they were added, so the
        // roots fill indexes 0 to 4 and every fragment pushed later starts at index 5, which the
        // back stack code depends on. The roots get no back stack entry, so back stack pops never
        // remove them.
        getSupportFragmentManager().beginTransaction().disallowAddToBackStack()
                .add(R.id.content_frame, mMoreFragment, "more")
                .add(R.id.content_frame, mListFragment, "list")
                .add(R.id.content_frame, mMapFragment, "map")
                .add(R.id.content_frame, mNearestFragment, "nearest")
                .add(R.id.content_frame, mFavouritesFragment, "favourites")
                .commit();

        // Create the Presenter
        mPresenter = new MainPresenter();
        // Attach the Presenter to the View
        mPresenter.attach(this);
        // attach runs first, so the presenter has its view before onViewInitialized is called.
        mPresenter.onViewInitialized();

        // Registered after the root transaction. From here on, every back stack change refreshes
        // mRadarFragment and prunes the saved stack of the selected item.
        getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);

        // Delay for a couple of seconds before registering for location updates
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs 2000 ms after onCreate, unless the activity is destroyed by then. Until then
                // mLocationService is null, and onResume and onPause skip it.
                if (!isDestroyed())
                    registerForLocationUpdates();
            }
        }, 2000);

        // Get the ad holder and add a listener so that we can tell when the ad is displayed after the ad is loaded
        mAdViewHolder = findViewById(R.id.ad_holder);
        mAdView = findViewById(R.id.adView);
        // The four bounds are joined without separators; for example left 0, top 1800, right 1080,
        // bottom 1968 give "0180010801968". The RadarFragments are only told to adjust when this
        // string differs from the previous one, so repeated layouts at the same bounds do nothing.
        mAdView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View a_View, int a_Left, int a_Top, int a_Right, int a_Bottom, int a_OldLeft, int a_OldTop, int a_OldRight, int a_OldBottom)
            {
                // Check that the ad view dimensions have actually changed since we last checked them
                String localLayout = "" + a_Left + a_Top + a_Right + a_Bottom;
                if (!mPreviousAdViewLayout.equals(localLayout))
                {
                    // Inform the RadarFragment so that it can re-align the zoom control icons
                    mPreviousAdViewLayout = localLayout;

                    // Every RadarFragment in the manager is notified, not just the one held in
                    // mRadarFragment.
                    for(Fragment fragment : getSupportFragmentManager().getFragments())
                    {
                        if (fragment instanceof RadarFragment)
                            ((RadarFragment)fragment).adjustZoomWhenAdIsDisplayed();
                    }
                }
            }
        });

        // The listener only records ad load, open and close events in the Crashlytics log.
        mAdView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                FirebaseCrashlytics.getInstance().log("MainActivity.onAdLoaded");
            }
            @Override
            public void onAdOpened()
            {
                FirebaseCrashlytics.getInstance().log("MainActivity.onAdOpened");
            }
            @Override
            public void onAdClosed()
            {
                FirebaseCrashlytics.getInstance().log("MainActivity.onAdClosed");
            }
        });

        // Get some ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            // The banner request is built and loaded only in the Mobile Ads initialisation
            // callback, after the SDK reports that it is ready.
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus)
            {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        });

        // Selecting the item fires mOnNavigationItemSelectedListener, which calls
        // mPresenter.onShowList. This line must therefore run after the presenter is created and
        // attached. It makes the list tab the starting tab.
        mBottomNavigationView.setSelectedItemId(R.id.navigation_list);
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        FirebaseCrashlytics.getInstance().log("MainActivity.onStart");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("MainActivity.onRestoreInstanceState");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        FirebaseCrashlytics.getInstance().log("MainActivity.onSaveInstanceState");
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();
        FirebaseCrashlytics.getInstance().log("MainActivity.onRestart");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // mLocationService stays null until the delayed registration runs, so onResume before then
        // skips it. After that, resume and pause follow the activity's lifecycle.
        if (mLocationService != null)
            mLocationService.resume();

        FirebaseCrashlytics.getInstance().log("MainActivity.onResume");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mLocationService != null)
            mLocationService.pause();
        FirebaseCrashlytics.getInstance().log("MainActivity.onPause");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FirebaseCrashlytics.getInstance().log("MainActivity.onStop");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        FirebaseCrashlytics.getInstance().log("MainActivity.onDestroy");
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        FirebaseCrashlytics.getInstance().log("MainActivity.onAttachedToWindow");
    }


    // Register for notifications of the location of the user
    private LocationService mLocationService = null;
    /**
     * Asks for coarse and fine location as two separate requests, each only if not already
     * granted. It does not wait for the answers: the LocationService is created and resumed
     * straight away, and onResume and onPause drive it through the field afterwards.
     */
    private void registerForLocationUpdates()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSION_ACCESS_COARSE_LOCATION);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_ACCESS_FINE_LOCATION);

        mLocationService = new LocationService(this);
        mLocationService.resume();
    }


    // These are the 5 root fragments plus any number of additional Fragments left on top of these. The 5 root Fragments will be created and remain for the life of the Activity. When the user selects a bottom navigation item, the current stack of additional fragments are saved off (using popBackStackImmediate()) and then restored when the user re-selects that item.
    @Override
    public void showFavourites()
    {
        // Every show method follows the same steps. It reveals its root, hides the other four and
        // commits without a back stack entry. It then moves the extra fragments of the tab being
        // left into that tab's saved stack and re-adds the ones saved for this tab, here stack 0.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.disallowAddToBackStack();
        ft.show(mFavouritesFragment);
        ft.hide(mNearestFragment);
        ft.hide(mMapFragment);
        ft.hide(mListFragment);
        ft.hide(mMoreFragment);
        ft.commit();
        saveAndRemoveExtraFragments();
        restoreExtraFragments(0);
    }

    @Override
    public void showNearest()
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.disallowAddToBackStack();
        ft.show(mNearestFragment);
        ft.hide(mFavouritesFragment);
        ft.hide(mMapFragment);
        ft.hide(mListFragment);
        ft.hide(mMoreFragment);
        ft.commit();
        saveAndRemoveExtraFragments();
        // Stack 1 holds the extra fragments saved for the nearest tab.
        restoreExtraFragments(1);
    }

    @Override
    public void showMap()
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.disallowAddToBackStack();
        ft.show(mMapFragment);
        ft.hide(mFavouritesFragment);
        ft.hide(mNearestFragment);
        ft.hide(mListFragment);
        ft.hide(mMoreFragment);
        ft.commit();
        saveAndRemoveExtraFragments();
        restoreExtraFragments(2);
        // Runs after the fragments are rearranged, so initialiseMap is called every time the map
        // tab is shown, not only the first time.
        mMapFragment.initialiseMap();
    }

    @Override
    public void showList()
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.disallowAddToBackStack();
        ft.show(mListFragment);
        ft.hide(mFavouritesFragment);
        ft.hide(mNearestFragment);
        ft.hide(mMapFragment);
        ft.hide(mMoreFragment);
        ft.commit();
        saveAndRemoveExtraFragments();
        // Stack 3 belongs to the list tab, which also owns "list2" fragments because of their
        // "list" tag prefix.
        restoreExtraFragments(3);
    }



    @Override
    public void showMore()
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.disallowAddToBackStack();
        ft.show(mMoreFragment);
        ft.hide(mFavouritesFragment);
        ft.hide(mNearestFragment);
        ft.hide(mMapFragment);
        ft.hide(mListFragment);
        ft.commit();
        saveAndRemoveExtraFragments();
        // Stack 4 belongs to the more tab, which also owns help, settings and frame rate screens
        // pushed from it.
        restoreExtraFragments(4);
    }

    @Override
    public void onLocationChanged(Location a_Location)
    {
        // Record the last known location so it can be used next time immediately
        try {
            // An exception while storing the location is ignored, and the presenter still receives
            // the new location.
            Utils.setLastKnownLocation(a_Location);
        }
        catch (Exception e) {}

        mPresenter.onLocationChanged(a_Location);
    }

    @Override
    public void showNearestRadarLinks(ArrayList<RadarLink> a_NearestLinks)
    {
        mNearestFragment.displayRadarLinks(a_NearestLinks);
    }

    @Override
    public void showRadarLink()
    {
        // The radar fragment goes into root_view, not into content_frame like the other pushed
        // screens. Its tag and back stack name are both "radar". Keeping names equal to tags is
        // what lets the pops by a fragment's tag elsewhere in this class find its entry.
        String tag = "radar";
        mRadarFragment = RadarFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_left, R.anim.slide_right, R.anim.slide_left, R.anim.slide_right)
                .add(R.id.root_view, mRadarFragment, tag)
                .addToBackStack(tag)
                .commit();
        // The review prompt is checked each time a radar link is opened this way.
        PromptForReviewIfRequired();
    }

    @Override
    public void showLastSelectedRadarLink()
    {
        String tag = "radar";
        mRadarFragment = RadarFragment.newInstance();
        // Differs from showRadarLink only in passing none as the third animation argument, the one
        // used for pop enter.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_left, R.anim.slide_right, R.anim.none, R.anim.slide_right)
                .add(R.id.root_view, mRadarFragment, tag)
                .addToBackStack(tag)
                .commit();
        PromptForReviewIfRequired();
    }

    /**
     * Runs the Play In-App Review flow only when Utils.shouldPromptForReview agrees. A failed
     * review info request is ignored, and nothing is done when the flow completes.
     */
    private void PromptForReviewIfRequired() {
        if(Utils.shouldPromptForReview()) {
            ReviewManager manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(requestTask -> {
                if(requestTask.isSuccessful()) {
                    Task<Void> flow =  manager.launchReviewFlow(this, requestTask.getResult());
                    // Flow complete - do nothing
                    flow.addOnCompleteListener(flowTask -> {});
                }
            });
        }
    }

    @Override
    public void showState()
    {
        // Pushed screens like this go into content_frame above the roots, each with a back stack
        // entry named by its tag. saveAndRemoveExtraFragments later files "list2" under the list
        // tab because of its "list" prefix.
        List2Fragment fragment2 = List2Fragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_left, R.anim.slide_right, R.anim.slide_left, R.anim.slide_right)
                .add(R.id.content_frame, fragment2, "list2")
                .addToBackStack("list2")
                .commit();
    }

    @Override
    public void showHelp()
    {
        // saveAndRemoveExtraFragments files "help" under the more tab, index 4.
        HelpFragment fragment2 = HelpFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_left, R.anim.slide_right, R.anim.slide_left, R.anim.slide_right)
                .add(R.id.content_frame, fragment2, "help")
                .addToBackStack("help")
                .commit();
    }

    @Override
    public void showSettings()
    {
        // "settings" is also filed under the more tab when the user switches away.
        SettingsFragment fragment2 = SettingsFragment.newInstance("", "");
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_left, R.anim.slide_right, R.anim.slide_left, R.anim.slide_right)
                .add(R.id.content_frame, fragment2, "settings")
                .addToBackStack("settings")
                .commit();
    }

    @Override
    public void showFrameRate()
    {
        // "frame_rate" is the last of the prefixes that saveAndRemoveExtraFragments files under
        // the more tab.
        FrameRateFragment fragment2 = FrameRateFragment.newInstance("", "");
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_left, R.anim.slide_right, R.anim.slide_left, R.anim.slide_right)
                .add(R.id.content_frame, fragment2, "frame_rate")
                .addToBackStack("frame_rate")
                .commit();
    }

    @Override
    public void showLastSelectedState()
    {
        // Preferences are read again on each call, so the latest saved choice is used. Only the
        // radar link id goes to List2Fragment.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        String stateID = sharedPrefs.getString("LAST_SELECTED_STATE_ID", null);
        String radarLinkID = sharedPrefs.getString("LAST_SELECTED_RADAR_LINK_ID", null);
        List2Fragment fragment2 = List2Fragment.newInstance(radarLinkID, false);
        // Using none as the enter animation makes the restored state list appear at once instead
        // of sliding in; popping it still slides it out to the right.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.none, R.anim.slide_right, R.anim.none, R.anim.slide_right)
                .add(R.id.content_frame, fragment2, "list2")
                .addToBackStack("list2")
                .commit();
    }

    @Override
    public void onFavouriteClicked(RadarLink a_RadarLink)
    {
        // A favourite tap goes through the same presenter path as any other radar link tap.
        mPresenter.onRadarLinkClicked(a_RadarLink);
    }

    @Override
    public void onRadarLinkClicked(RadarLink a_RadarLink)
    {
        mPresenter.onRadarLinkClicked(a_RadarLink);
    }

    @Override
    public void onLastSelectedRadarLinkClicked(RadarLink a_RadarLink)
    {
        mPresenter.onLastSelectedRadarLinkClicked(a_RadarLink);
    }

    @Override
    public void onStateClicked(State a_State)
    {
        mPresenter.onStateClicked(a_State);
    }

    @Override
    public void onLastSelectedStateClicked(State a_State)
    {
        mPresenter.onLastSelectedStateClicked(a_State);
    }

    /**
     * This no-argument overload toggles the favourite through the presenter, while the overload
     * taking a RadarLink opens that link.
     */
    @Override
    public void onFavouriteClicked()
    {
        mPresenter.onFavouriteToggled();
    }

    @Override
    public void favouriteAdded()
    {
        // Notify both RadarFragment and FavouritesFragment that the Favourites have changed
        mRadarFragment.favouriteAdded();
        // mRadarFragment is the reference kept up to date by mOnBackStackChangedListener, so this
        // reaches the RadarFragment currently in the fragment manager.
        mFavouritesFragment.favouriteAdded();
    }


    @Override
    public void favouriteRemoved()
    {
        mRadarFragment.favouriteRemoved();
        mFavouritesFragment.favouriteRemoved();
    }

    @Override
    public void onHelpClicked()
    {
        mPresenter.onHelpClicked();
    }

    @Override
    public void onSettingsClicked()
    {
        mPresenter.onSettingsClicked();
    }

    @Override
    public void onFrameRateClicked()
    {
        mPresenter.onFrameRateClicked();
    }


    @Override
    public void onFrameRateSelected(float a_Rate)
    {
        mPresenter.onFrameRateSelected(a_Rate);
    }


    @Override
    public void frameRateChanged()
    {
        // A settings screen and a frame rate screen can both be in the manager at once, so every
        // fragment is checked and each match is refreshed.
        for(Fragment fragment : getSupportFragmentManager().getFragments())
        {
            if (fragment instanceof SettingsFragment)
                ((SettingsFragment)fragment).frameRateChanged();
            if (fragment instanceof FrameRateFragment)
                ((FrameRateFragment)fragment).frameRateChanged();
        }
    }


    private void rateIfMeetsConditions()
    {
        // One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, well inside int range. The
        // same value is used for the first wait and the reminder wait.
        int delayMilliSeconds = 1000 * 60 * 60 * 24;
        // AppRate is configured and monitor is called before showRateDialogIfMeetsConditions, so
        // this launch is counted before the dialog conditions are checked.
        AppRate.with(this)
            .setStoreType(StoreType.GOOGLEPLAY)
            .setTimeToWait(delayMilliSeconds, (short) 10)
            .setLaunchTimes((byte) 10)
            .setRemindTimeToWait(delayMilliSeconds, (short) 2)
            .setRemindLaunchesNumber((byte) 1)
            .setSelectedAppLaunches((byte) 1)
            .setShowLaterButton(true)
            .set365DayPeriodMaxNumberDialogLaunchTimes((short) 5)
            .setVersionCodeCheck(false)
            .setVersionNameCheck(false)
            .setDebug(false)
            .setTitle(R.string.new_rate_dialog_title)
            .setMessage(R.string.new_rate_dialog_message)
            .setTextRateNow(R.string.new_rate_dialog_ok)
            .setTextNever(R.string.new_rate_dialog_never)
            .setTextLater(R.string.new_rate_dialog_later)
            .monitor();


        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);
    }


    // This will be called when the user selects a bottom navigation item
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener()
    {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item)
        {
            // Returning true keeps the tapped item shown as selected. An id matching none of the
            // cases still returns true but calls no presenter method.
            switch(item.getItemId())
            {
                case R.id.navigation_favourites:
                    mPresenter.onShowFavourites();
                    break;
                case R.id.navigation_nearest:
                    mPresenter.onShowNearest();
                    break;
                case R.id.navigation_map:
                    mPresenter.onShowMap();
                    break;
                case R.id.navigation_list:
                    mPresenter.onShowList();
                    break;
                case R.id.navigation_more:
                    mPresenter.onShowMore();
                    break;
            }
            return true;
        }
    };


    // This will be called when the user selects a bottom navigation bar item which is currently being displayed
    private BottomNavigationView.OnNavigationItemReselectedListener mOnNavigationItemReselectedListener = new BottomNavigationView.OnNavigationItemReselectedListener()
    {
        @Override
        public void onNavigationItemReselected(@NonNull MenuItem item)
        {
            FirebaseCrashlytics.getInstance().log("BottomNavigationView.OnNavigationItemReselectedListener.onNavigationItemReselected");

            // Pop any fragments above the 5 root navigation Fragments off the stack
            FragmentManager fm = getSupportFragmentManager();
            List<Fragment> fragments = fm.getFragments();
            // Indexes 0 to 4 hold the roots, so a size above 5 means extra screens are on top.
            // Popping inclusively to the entry named by the first extra fragment's tag removes it
            // and everything above it. For example, with list2 and radar above the roots, popping
            // "list2" leaves only the roots.
            if (fragments.size() > 5)
            {
                FirebaseCrashlytics.getInstance().log("BottomNavigationView.OnNavigationItemReselectedListener.onNavigationItemReselected (fragments.size() > 5) is true");
                fm.popBackStackImmediate(fragments.get(5).getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }


    };


    // Maps a bottom navigation item id to the index of its stack in mExtraFragmentStacks
    private int getIndexFromBottomNavigationViewId(int viewId)
    {
        // Returns -1 for an id that none of the five navigation cases match.
        int result = -1;
        switch (viewId)
        {
            case R.id.navigation_favourites:
                result = 0;
                break;
            case R.id.navigation_nearest:
                result = 1;
                break;
            case R.id.navigation_map:
                result = 2;
                break;
            case R.id.navigation_list:
                result = 3;
                break;
            case R.id.navigation_more:
                result = 4;
                break;
        }
        return result;
    }

    // Saves the fragments above the 5 root fragments into the stack of their navigation item and pops them off the back stack
    private void saveAndRemoveExtraFragments()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        // Example: with fragments [more, list, map, nearest, favourites, list2, radar], the stack
        // becomes [list2, radar]. Index 3 is chosen because "list2" starts with "list", and
        // popping "list2" inclusively leaves the five roots.
        if (fragments.size() > 5)
        {
            // There are fragments on top of the root navigation fragment - save off the fragment tag
            Stack <FragmentTagPair> fragmentStack = new Stack<>();
            // The stack is filled from the lowest extra fragment upward. Iterating it later
            // re-adds the fragments in their original order.
            for (int index = 5; index < fragments.size(); index++)
            {
                Fragment fragment = fragments.get(index);
                FragmentTagPair fragmentTagPair = new FragmentTagPair(fragment, fragment.getTag());
                fragmentStack.add(fragmentTagPair);
            }
            String rootNavigationFragmentTag = fragments.get(5).getTag();

            int index = -1;
            // The owning tab is decided by the tag prefix of the lowest extra fragment. The stack
            // stored for that tab replaces whatever was saved there before.
            if (fragments.get(5).getTag().startsWith("favourites"))
                index = 0;
            else if (fragments.get(5).getTag().startsWith("nearest"))
                index = 1;
            else if (fragments.get(5).getTag().startsWith("map"))
                index = 2;
            else if (fragments.get(5).getTag().startsWith("list"))
                index = 3;
            else if ( fragments.get(5).getTag().startsWith("more") ||
                        fragments.get(5).getTag().startsWith("help") ||
                        fragments.get(5).getTag().startsWith("settings") ||
                        fragments.get(5).getTag().startsWith("frame_rate") )
                index = 4;

            mExtraFragmentStacks.set(index, fragmentStack);

            // The flag is true only around this synchronous pop. Anything reading
            // FragmentUtils.sDisableFragmentAnimations sees it set only while these fragments are
            // being removed.
            FragmentUtils.sDisableFragmentAnimations = true;
            // popBackStackImmediate completes before returning. The fragment objects are no longer
            // in the manager, but they stay reachable through the saved stack for
            // restoreExtraFragments.
            fragmentManager.popBackStackImmediate(rootNavigationFragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentUtils.sDisableFragmentAnimations = false;
        }
    }

    /**
     * Builds callbacks that write each lifecycle step of a fragment to the Crashlytics log under
     * its class name.
     */
    private void registerFragmentLifecycleCallbacks()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentManager.FragmentLifecycleCallbacks fragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks()
        {
            @Override
            public void onFragmentPreAttached(@NonNull  FragmentManager fm, @NonNull  Fragment f, @NonNull  Context context)
            {
                super.onFragmentPreAttached(fm, f, context);
                FirebaseCrashlytics.getInstance().log(f.getClass().getSimpleName() + ".onFragmentPreAttached");
            }

            @Override
            public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context)
            {
                super.onFragmentAttached(fm, f, context);
                FirebaseCrashlytics.getInstance().log(f.getClass().getSimpleName() + ".onFragmentAttached");
            }
            @Override
            public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState)
            {
                super.onFragmentCreated(fm, f, savedInstanceState);
                FirebaseCrashlytics.getInstance().log(f.getClass().getSimpleName() + ".onFragmentCreated");
            }
            @Override
            public void onFragmentActivityCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState)
            {
                super.onFragmentActivityCreated(fm, f, savedInstanceState);
                FirebaseCrashlytics.getInstance().log(f.getClass().getSimpleName() + ".onFragmentActivityCreated");
            }
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState)
            {
                super.onFragmentViewCreated(fm, f, v, savedInstanceState);
                FirebaseCrashlytics.getInstance().log(f.getClass().getSimpleName() + ".onFragmentViewCreated");
            }
            @Override
            public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull  Fragment f)
            {
                super.onFragmentStarted(fm, f);
                FirebaseCrashlytics.getInstance().log(f.getClass().getSimpleName() + ".onFragmentStarted");
            }


            @Override
            public void onFragmentResumed(@NonNull  FragmentManager fm, @NonNull  Fragment f)
            {
                super.onFragmentResumed(fm, f);
                FirebaseCrashlytics.getInstance().log(f.getClass().getSimpleName() + ".onFragmentResumed");
            }
            @Override
            public void onFragmentPaused(@NonNull FragmentManager fm, @NonNull Fragment f)
            {
                super.onFragmentPaused(fm, f);
                FirebaseCrashlytics.getInstance().log(f.getClass().getSimpleName() + ".onFragmentPaused");
            }

            @Override
            public void onFragmentStopped(@NonNull FragmentManager fm, @NonNull Fragment f)
            {
                super.onFragmentStopped(fm, f);
                FirebaseCrashlytics.getInstance().log(f.getClass().getSimpleName() + ".onFragmentStopped");
            }

            @Override
            public void onFragmentSaveInstanceState(@NonNull FragmentManager fm, @NonNull  Fragment f, @NonNull Bundle outState)
            {
                super.onFragmentSaveInstanceState(fm, f, outState);
                FirebaseCrashlytics.getInstance().log(f.getClass().getSimpleName() + ".onFragmentSaveInstanceState");
            }

            @Override
            public void onFragmentViewDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f)
            {
                super.onFragmentViewDestroyed(fm, f);
                FirebaseCrashlytics.getInstance().log(f.getClass().getSimpleName() + ".onFragmentViewDestroyed");
            }
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f)
            {
                super.onFragmentDestroyed(fm, f);
                FirebaseCrashlytics.getInstance().log(f.getClass().getSimpleName() + ".onFragmentDestroyed");
            }
            @Override
            public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull  Fragment f)
            {
                super.onFragmentDetached(fm, f);
                FirebaseCrashlytics.getInstance().log(f.getClass().getSimpleName() + ".onFragmentDetached");
            }
        };
        boolean recursive = true;
        // Passing true also reports fragments held by child fragment managers, not only those
        // added directly to this activity.
        fragmentManager.registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, recursive);
    }


    /**
     * Re-adds the saved fragments bottom first, each in its own transaction with a back stack
     * entry named by its tag, so names and tags match again for later pops. The saved stack is not
     * cleared here; the back stack listener removes each entry once its fragment is back in the
     * manager.
     */
    private void restoreExtraFragments(int index)
    {
        // Add the saved off Fragments for this navigation item back in again
        Stack<FragmentTagPair> fragments = mExtraFragmentStacks.get(index);
        if (fragments.size() > 0)
        {
            for (FragmentTagPair fragmentPair : fragments)
            {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // none is used as the enter animation so restored screens appear at once. Pop exit
                // still slides them out to the right.
                fragmentTransaction.setCustomAnimations(R.anim.none, R.anim.slide_right, R.anim.none, R.anim.slide_right);
                fragmentTransaction.add(R.id.content_frame, fragmentPair.mFragment, fragmentPair.mTag);
                fragmentTransaction.addToBackStack(fragmentPair.mTag);
                // commit is asynchronous, so the fragments appear and the back stack listener
                // fires when the pending transactions run.
                fragmentTransaction.commit();
            }
        }
    }


    private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener = new FragmentManager.OnBackStackChangedListener()
    {
        @Override
        public void onBackStackChanged()
        {
            // The saved stack of the selected tab loses every fragment that is back in the
            // manager. After a restore it therefore empties, and saveAndRemoveExtraFragments fills
            // it afresh when the user leaves the tab.
            int index = getIndexFromBottomNavigationViewId(mBottomNavigationView.getSelectedItemId());
            Stack<FragmentTagPair> fragmentStack = mExtraFragmentStacks.get(index);
            FragmentManager fm = getSupportFragmentManager();
            List<Fragment> fragments = fm.getFragments();
            RadarFragment currentRadarFragment = null;
            for (int index2 = 0; index2 < fragments.size(); index2++)
            {
                Fragment fragment = fragments.get(index2);
                // If several RadarFragments are present, the last one in the list ends up in
                // mRadarFragment.
                if (fragment instanceof RadarFragment)
                    currentRadarFragment = (RadarFragment) fragment;
                // Remove this fragment from the saved stack since it is in use
                for(int i = 0; i < fragmentStack.size(); i++)
                {
                    // Fragment equality is identity, so only the very same instance is removed
                    // from the saved stack.
                    if (fragmentStack.get(i).mFragment.equals(fragment))
                    {
                        fragmentStack.remove(i);
                    }
                }
            }

            // Store a reference to the current radar fragment
            MainActivity.this.mRadarFragment = currentRadarFragment;
        }
    };
}
