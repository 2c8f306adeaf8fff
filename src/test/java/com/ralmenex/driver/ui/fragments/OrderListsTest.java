/*
 * Tests the order lists reached from the main menu, and the order info dialog. order adds an order
 * for this driver with street names built from a given name, and open goes through the menu to a
 * list, waits for its adapter and lays it out at 480×800 so its rows exist. tapRow clicks a row
 * and returns the view of the order_dialog fragment. Pre-orders list only active orders, with the
 * later one in the first row, and starting one selects it. History shows a finished order's cost
 * and distance and hides start, an error page still closes the progress dialog, and the dialog
 * labels each status and stores 200 for missing coordinates.
 */
package com.ralmenex.driver.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.ralmenex.driver.R;
import com.ralmenex.driver.StandInTest;
import com.ralmenex.driver.stubs.Device;
import com.ralmenex.driver.stubs.DispatchServer;
import com.ralmenex.driver.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class OrderListsTest extends StandInTest {
    private MainActivity main;

    private DispatchServer.Order order(String name, String status, long timePlan) {
        // The pickup is name + " Street" and the destination name + " Lane", so "Bob" gives "Bob
        // Street" and "Bob Lane". Coordinates are the same for every order.
        DispatchServer.Order order = dispatch.addOrder(name, "7900", name + " Street", name + " Lane", 55.7, 37.6, 55.8, 37.7, timePlan);
        order.driver = LOGIN;
        order.status = status;
        return order;
    }

    @Before
    public void openTheMainScreen() {
        main = openMainScreen().get();
    }

    private ListView open(int menuItem) {
        main.findViewById(R.id.menu_button).performClick();
        shown(main);
        main.findViewById(menuItem).performClick();
        ListView list = shown(main).getView().findViewById(R.id.list);
        Device.await(() -> list.getAdapter() != null);
        // ListView creates child rows only during layout, so without measure and layout getChildAt
        // would find no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private View tapRow(ListView list, int row) {
        // The row index is passed both as the position and as the id.
        list.performItemClick(list.getChildAt(row), row, row);
        shown(main);
        return ((DialogFragment) main.getFragmentManager().findFragmentByTag("order_dialog")).getView();
    }

    @Test
    public void preOrdersListTheDriversActiveOrdersAndOneCanBeStarted() {
        DispatchServer.Order earlier = order("Ann", "planned", now() + 3600);
        DispatchServer.Order later = order("Bob", "planned", now() + 7200);
        order("Cid", "finished", now() - 7200);

        ListView list = open(R.id.pre_orders);
        // A count of 2 shows that the finished order for "Cid" is left out of the pre-orders list.
        assertEquals(2, list.getCount());
        View row = list.getChildAt(0);
        // Row 0 holds Bob, the order planned 7200 s ahead, ahead of Ann, who is planned 3600 s
        // ahead.
        assertEquals("Bob Street", text(row, R.id.street));
        assertEquals("Bob", text(row, R.id.name));
        // timePlan is in seconds, so it is multiplied by 1000 to build the Date that is formatted
        // for the date and time cells.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date(later.timePlan * 1000)), text(row, R.id.date));
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(later.timePlan * 1000)), text(row, R.id.time));
        assertTrue(dispatch.calls.contains("get_orders_active"));

        // Row 1 is Ann's order, which is why the dialog shows "Ann Lane" and starting it selects
        // the earlier order.
        View dialog = tapRow(list, 1);
        assertEquals(main.getString(R.string.status_planned), text(dialog, R.id.order_info_status));
        assertEquals("Ann Lane", text(dialog, R.id.to));
        // No cost row is shown for an active order.
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_cost).getVisibility());
        dialog.findViewById(R.id.order_info_start).performClick();

        assertEquals(MainFragment.class, shown(main).getClass());
        assertEquals(earlier.id, prefs("driverSharedPreferences").getString("selectedOrderId", ""));
        assertEquals("Ann", text(main, R.id.name));
    }

    @Test
    public void anErrorPageInsteadOfTheListClosesTheProgressDialog() {
        dispatch.errorPage = "<html><body>Bad gateway</body></html>";
        main.findViewById(R.id.menu_button).performClick();
        shown(main);
        main.findViewById(R.id.orders_history).performClick();
        shown(main);
        // An HTML page in place of the list must still remove the progress fragment, otherwise
        // this wait would never end.
        Device.await(() -> main.getFragmentManager().findFragmentByTag("progress") == null);
        assertTrue(dispatch.calls.contains("get_orders_finished"));
    }

    @Test
    public void historyListsFinishedOrdersWithTheirCostAndDistance() {
        DispatchServer.Order finished = order("Cid", "finished", now() - 7200);
        finished.timeEnd = now() - 3600;
        finished.price = 12.5;
        // A dist of 6283 is expected to show divided by 1000 and formatted with %.2f, giving 6.28
        // followed by the km label.
        finished.dist = 6283;

        ListView list = open(R.id.orders_history);
        assertEquals(1, list.getCount());
        assertEquals("Cid Lane", text(list.getChildAt(0), R.id.street));

        View dialog = tapRow(list, 0);
        assertEquals(main.getString(R.string.status_finished), text(dialog, R.id.order_info_status));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_cost).getVisibility());
        // A price of 12.5 is expected to show as "12.5 EUR".
        assertEquals("12.5 EUR", text(dialog, R.id.price));
        assertEquals(String.format("%.2f %s", 6.283, main.getString(R.string.order_info_km)), text(dialog, R.id.distance));
        // A finished order offers no start button.
        assertEquals(View.GONE, dialog.findViewById(R.id.order_info_start).getVisibility());
    }

    @Test
    public void theOrderDialogLabelsEachStatusAndMarksMissingCoordinates() throws Exception {
        // Pairs of a status and its expected label. rejected_by_passenger shares the
        // interrupted-by-passenger label, and the unlisted status "lost" leaves the label empty.
        String[][] labels = {{"started", main.getString(R.string.status_started)},
                {"interrupted", main.getString(R.string.status_interrupted)},
                {"interrupted_by_driver", main.getString(R.string.status_interrupted_by_driver)},
                {"rejected_by_driver", main.getString(R.string.status_rejected_by_driver)},
                {"rejected_by_passenger", main.getString(R.string.status_interrupted_by_passenger)},
                {"lost", ""}};
        for (String[] label : labels) {
            // The JSON holds only a status, so the label is derived from that field alone.
            OrderInfoDialogFragment dialog = OrderInfoDialogFragment.newInstance(new JSONObject().put("status", label[0]), "finished");
            dialog.show(main.getFragmentManager(), label[0]);
            shown(main);
            assertEquals(label[1], text(dialog.getView(), R.id.order_info_status));
            // Each dialog is dismissed before the next one is shown, so views from earlier dialogs
            // do not pile up.
            dialog.dismiss();
        }

        // The order has an id and a status but no coordinates at all.
        OrderInfoDialogFragment planned = OrderInfoDialogFragment.newInstance(new JSONObject().put("id", "77").put("status", "planned"), "finished");
        planned.show(main.getFragmentManager(), "planned");
        shown(main);
        planned.getView().findViewById(R.id.order_info_start).performClick();
        assertEquals("77", prefs("driverSharedPreferences").getString("selectedOrderId", ""));
        // Missing coordinates are stored as 200, a value outside every valid latitude and
        // longitude.
        assertEquals(200, prefs("driverSharedPreferences").getFloat("selectedOrderLatFrom", 0), 0);
        assertEquals(200, prefs("driverSharedPreferences").getFloat("selectedOrderLonTo", 0), 0);
    }
}
