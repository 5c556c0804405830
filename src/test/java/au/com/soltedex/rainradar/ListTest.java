/*
 * Robolectric tests of navigation and the review prompt. Opening a state lists its radar links,
 * search filters them with the rows changing on the UI thread, and the toolbar arrow pops back.
 * The last state and radar reopen on the next start, and each bottom tab keeps its own fragment
 * stack. Utils.shouldPromptForReview answers by call count and install age. Every test starts
 * StandInServer and then the app through App.start.
 */
package au.com.soltedex.rainradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.data.Radar;
import au.com.soltedex.rainradar.ui.MainActivity;
import au.com.soltedex.rainradar.ui.SettingsFragment;
import au.com.soltedex.rainradar.ui.Utils;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    @Test
    public void aStateOpensItsListWhichSearchFilters() throws Exception {
        MainActivity main = App.start();
        // Row 2 of the List tab is the South Island state.
        App.click(App.list(main, "list"), 2);
        View state = App.fragment(main, "list2").getView();
        assertEquals("South Island", ((Toolbar) state.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView links = App.list(main, "list2");
        assertEquals("[Westland, Christchurch, Southland, Wellington (Cook Strait)]", App.texts(links).toString());
        // The first link, Westland, has both of its ranges joined with a comma.
        assertEquals("300 km, 120 km", App.subTitle(links, 0));
        // A radar without ranges gets an empty subtitle
        assertEquals("", new Radar().getRangesText());

        SearchView search = (SearchView) ((Toolbar) state.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_action_search).getActionView();
        // The filter's worker leaves the shown rows alone; they change on the UI thread only
        Method performFiltering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        performFiltering.setAccessible(true);
        performFiltering.invoke(((Filterable) links.getAdapter()).getFilter(), "CHRIST");
        // After just the background step there are still four rows, so the shown rows change only
        // when the results are published.
        assertEquals(4, links.getAdapter().getItemCount());
        // With submit false the query filters as typed; the result arrives later on the main
        // looper, hence the await.
        search.setQuery("CHRIST", false);
        App.await(() -> links.getAdapter().getItemCount() == 1);
        assertEquals("[Christchurch]", App.texts(links).toString());
        // Clearing the query brings all four links back.
        search.setQuery("", false);
        App.await(() -> links.getAdapter().getItemCount() == 4);

        // The back arrow pops the state's list
        App.navigateUp(state);
        assertNull(App.fragment(main, "list2"));
    }

    @Test
    public void theNextStartReopensTheLastStateAndRadar() {
        MainActivity main = App.start();
        // State 1, link 2 is Wellington in Lower North Island, as the checks after the restart
        // show.
        App.openRadar(main, 1, 2);

        // A second App.start builds a new activity; both restored screens are then looked up by
        // their tags.
        main = App.start();
        assertEquals("Lower North Island", ((Toolbar) App.fragment(main, "list2").getView().findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Wellington", ((Toolbar) App.fragment(main, "radar").getView().findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void eachTabKeepsItsOwnStack() {
        MainActivity main = App.start();
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_more);
        App.idle();
        // Row 7 of the More list opens the settings screen.
        App.click(App.list(main, "more"), 7);
        SettingsFragment settings = (SettingsFragment) App.fragment(main, "settings");
        assertTrue(settings.isVisible());

        navigation.setSelectedItemId(R.id.navigation_list);
        App.idle();
        // After switching to the List tab, no fragment tagged settings is found, and the List root
        // is the one shown.
        assertNull(App.fragment(main, "settings"));
        assertTrue(App.fragment(main, "list").isVisible());

        navigation.setSelectedItemId(R.id.navigation_more);
        App.idle();
        // Returning to More shows the very same SettingsFragment instance, compared with ==, not a
        // new one.
        assertTrue(settings == App.fragment(main, "settings") && settings.isVisible());

        // Choosing the current tab again pops back to its root
        navigation.setSelectedItemId(R.id.navigation_more);
        App.idle();
        assertNull(App.fragment(main, "settings"));
        assertTrue(App.fragment(main, "more").isVisible());
    }

    @Test
    public void theReviewIsAskedForOnEveryFifthOpeningOnceAWeekOld() {
        App.start();
        // Milliseconds in a day. The 24L makes the product, and 8 * day below, long arithmetic.
        long day = 24L * 60 * 60 * 1000;
        PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // An install 8 days old is past the week, so only the call count decides.
        installed.firstInstallTime = System.currentTimeMillis() - 8 * day;
        // Calls 1, 6 and 11 answer true: the first call and every fifth after it.
        assertEquals("[true, false, false, false, false, true, false, false, false, false, true]", answers(11));

        // The 16th call would say yes, but not for an install 6 days old
        installed.firstInstallTime = System.currentTimeMillis() - 6 * day;
        // These are calls 12 to 16, since the count carries on from the first eleven. All answer
        // false because the install is only 6 days old.
        assertEquals("[false, false, false, false, false]", answers(5));
    }

    private static String answers(int calls) {
        List<Boolean> answers = new ArrayList<>();
        for (int i = 0; i < calls; i++) {
            // Each answer depends on how many calls came before it in the test, so the order of
            // the assertions matters.
            answers.add(Utils.shouldPromptForReview());
        }
        return answers.toString();
    }
}
