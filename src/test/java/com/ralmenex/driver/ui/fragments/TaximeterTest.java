/*
 * Checks the taximeter for an order already under way. tripUnderWay marks the server's order
 * started some seconds ago and sets the driver's status to 4, so opening the main screen is
 * expected to land on the taximeter. The first test compares the price, distance and time counters
 * with DispatchServer.price and distance for the elapsed seconds. It then taps the check action
 * twice, expecting the order finished and MainFragment shown. The second test finishes the trip
 * while holding the dispatch lock, so the answer comes only after the taximeter is left.
 */
package com.ralmenex.driver.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmenex.driver.R;
import com.ralmenex.driver.StandInTest;
import com.ralmenex.driver.stubs.Device;
import com.ralmenex.driver.stubs.DispatchServer;
import com.ralmenex.driver.ui.MainActivity;
import com.ralmenex.driver.ui.views.CountDownView;

import java.time.Duration;

import org.junit.Test;

import se.emilsjolander.flipview.FlipView;

public class TaximeterTest extends StandInTest {

    private static CountDownView counter(View taximeter, int container) {
        // The counter is taken as the first child of its container.
        return (CountDownView) ((ViewGroup) taximeter.findViewById(container)).getChildAt(0);
    }

    /** The digits the counter's flip views show. */
    private static String digits(CountDownView counter) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < counter.getChildCount(); i++) {
            // Children that are not FlipView are skipped, so only digit faces add to the string.
            if (counter.getChildAt(i) instanceof FlipView) {
                digits.append(((TextView) ((FlipView) counter.getChildAt(i)).getChildAt(0)).getText());
            }
        }
        return digits.toString();
    }

    /** The driver's order, started that many seconds ago; the driver's status is 4, on a trip. */
    private DispatchServer.Order tripUnderWay(long seconds) {
        DispatchServer.Order order = dispatch.addOrder("Bob Stone", "79001234567", "1 Main Street", "5 Park Lane", 55.75, 37.61, 55.76, 37.64, now());
        order.driver = LOGIN;
        order.status = "started";
        order.timeStart = now() - seconds;
        driver.status = 4;
        return order;
    }

    @Test
    public void theTaximeterFollowsTheTripAndShowsItsCheck() throws Exception {
        DispatchServer.Order order = tripUnderWay(754);
        MainActivity main = openMainScreen().get();
        View taximeter = shown(main).getView();
        CountDownView price = counter(taximeter, R.id.main_counter_container);
        CountDownView distance = counter(taximeter, R.id.distance_counter_container);
        CountDownView time = counter(taximeter, R.id.time_counter_container);

        // Advancing the main looper by five seconds lets the counters tick before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Device.await(() -> time.getValue() > 0);
        // The time counter holds minutes and seconds as MMSS decimal digits, so 1234 is 12 min 34
        // s = 754 s.
        int seconds = time.getValue() / 100 * 60 + time.getValue() % 100;
        // The upper bound of 784 allows 30 seconds of test run time, and the last two digits must
        // stay below 60 to be valid seconds.
        assertTrue(seconds + " s", seconds >= 754 && seconds < 784 && time.getValue() % 100 < 60);
        assertEquals((int) DispatchServer.price(seconds), price.getValue());
        assertEquals(DispatchServer.distance(seconds) / 100, distance.getValue());
        // Counters show five zero-padded digits, so a price of 345 must read "00345".
        assertEquals(String.format("%05d", price.getValue()), digits(price));
        assertEquals(String.format("%05d", time.getValue()), digits(time));

        taximeter.findViewById(R.id.check_action).performClick();
        ViewGroup check = taximeter.findViewById(R.id.check_container);
        Device.await(() -> check.getChildCount() > 0);
        assertEquals("finished", order.status);
        assertTrue(text(check, R.id.price).contains(String.valueOf(order.price)));
        // dist is divided by 1000.0 for display, so 12500 must appear as "12.5".
        assertTrue(text(check, R.id.distance).contains(String.valueOf(order.dist / 1000.0)));
        assertTrue(text(check, R.id.from).endsWith("1 Main Street"));
        // After the first tap the same button carries the finish label, and the second tap leaves
        // the taximeter.
        assertEquals(main.getString(R.string.taximeter_finish), text(taximeter, R.id.check_action));

        taximeter.findViewById(R.id.check_action).performClick();
        assertEquals(MainFragment.class, shown(main).getClass());
        assertEquals(1, prefs("driverSharedPreferences").getInt("stateKey", 0));
    }

    @Test
    public void aTripEndAnsweredAfterTheTaximeterWasLeftStillEndsTheOrder() {
        DispatchServer.Order order = tripUnderWay(60);
        // selectedOrderId is set so that clearing it can serve as the sign that the late answer
        // was handled.
        prefs("driverSharedPreferences").edit().putString("selectedOrderId", order.id).commit();
        MainActivity main = openMainScreen().get();
        View taximeter = shown(main).getView();
        // The server answers only once the taximeter is gone.
        synchronized (dispatch) {
            taximeter.findViewById(R.id.check_action).performClick();
            main.goToMainMenu();
            shown(main);
        }
        // The cleared id and the finished status show that the answer was acted on, though the
        // taximeter was gone when it came.
        Device.await(() -> prefs("driverSharedPreferences").getString("selectedOrderId", "").isEmpty());
        assertEquals("finished", order.status);
    }
}
