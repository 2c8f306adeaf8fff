/*
 * Walks the main screen's menu for a signed-in activity. tap clicks a view, drains the main looper
 * so the fragment transaction commits, and returns the fragment in main_fragment_container. Each
 * list entry must open an OrdersListFragment with the matching status argument and load an
 * adapter. Tapping the menu button again while the menu is shown keeps a single back-stack entry.
 * The free/busy entry returns to MainFragment and empties the back stack.
 */
package com.ralmenex.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.ListView;

import com.ralmenex.driver.R;
import com.ralmenex.driver.StandInTest;
import com.ralmenex.driver.stubs.Device;
import com.ralmenex.driver.ui.fragments.MainFragment;
import com.ralmenex.driver.ui.fragments.MainMenuFragment;
import com.ralmenex.driver.ui.fragments.OrdersListFragment;
import com.ralmenex.driver.ui.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainMenuTest extends StandInTest {
    /**
     * Shared by tap and openList, and set by the test before either helper is called.
     */
    private MainActivity main;

    private Fragment tap(int id) {
        main.findViewById(id).performClick();
        // Idling runs the main-looper work posted by the click, so the new fragment is in the
        // container before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    private void openList(int button, String status) {
        Fragment list = tap(button);
        assertEquals(OrdersListFragment.class, list.getClass());
        assertEquals(status, list.getArguments().getString("orderStatusKey"));
        // Polls until the list has an adapter, so the next tap does not race the list's loading.
        Device.await(() -> ((ListView) list.getView().findViewById(R.id.list)).getAdapter() != null);
    }

    @Test
    public void theMenuOpensEachScreenAndASecondTapReturnsToIt() {
        main = Robolectric.buildActivity(MainActivity.class, signedIn()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainMenuFragment.class, tap(R.id.menu_button).getClass());
        openList(R.id.pre_orders, "active");
        assertEquals(MainMenuFragment.class, tap(R.id.menu_button).getClass());
        openList(R.id.orders_history, "finished");
        assertEquals(MainMenuFragment.class, tap(R.id.menu_button).getClass());
        assertEquals(SettingsFragment.class, tap(R.id.settings).getClass());
        assertEquals(MainMenuFragment.class, tap(R.id.menu_button).getClass());
        // A second consecutive menu tap still shows the menu, and the assertion below proves the
        // back stack holds one entry rather than two.
        assertEquals(MainMenuFragment.class, tap(R.id.menu_button).getClass());
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());

        // The free/busy entry leaves the menu for MainFragment and clears the back stack to 0
        // entries.
        assertEquals(MainFragment.class, tap(R.id.free_busy).getClass());
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
    }
}
