/*
 * Starts the app through App.start and checks the first screen: five bottom-navigation tabs in
 * order, the List tab selected, an AdView in the layout, and the list of regions with its last
 * row's text and subtitle.
 */
package au.com.soltedex.rainradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.ui.MainActivity;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashBuildsTheModelAndOpensTheListTab() {
        MainActivity main = App.start();

        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        Menu menu = navigation.getMenu();
        // Exactly five items, and the loop checks each title by position.
        assertEquals(5, menu.size());
        String[] titles = {"Favourites", "Nearest", "Map", "List", "More"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
        }
        assertEquals(R.id.navigation_list, navigation.getSelectedItemId());
        assertNotNull(main.findViewById(R.id.adView));
        assertTrue(main.findViewById(R.id.adView) instanceof AdView);

        RecyclerView list = App.visibleList(main);
        // The first argument is the failure message, so a mismatch prints the actual rows.
        assertEquals(App.texts(list).toString(), "[Upper North Island, Lower North Island, South Island, New Zealand]", App.texts(list).toString());
        // Both the row's toString and its subtitle read New Zealand for the last region.
        assertEquals("New Zealand", App.row(list, 3).toString());
        assertEquals("New Zealand", App.subTitle(list, 3));
    }
}
