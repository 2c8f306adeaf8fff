/*
 * Lists the orders of one status, given by the "orderStatusKey" argument, fetched from the driver
 * API. onCreateView starts the request and then inflates the list. The response callback fills
 * mList with an OrdersAdapter, and tapping a row opens OrderInfoDialogFragment for that order. A
 * progress dialog covers the request and is dismissed on success and on both failure paths. A
 * wrong-session error makes MainActivity log in again.
 */
package com.ralmenex.driver.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralmenex.driver.R;
import com.ralmenex.driver.ui.MainActivity;
import com.ralmenex.driver.ui.adapters.OrdersAdapter;
import com.ralmenex.driver.util.Util;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class OrdersListFragment extends Fragment {

    /**
     * Assigned in onCreateView and used later by the response callback to show results.
     */
    private ListView mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final String orderStatus = getArguments().getString("orderStatusKey");

        try {
            // The request is sent before the view is inflated; its callback arrives asynchronously
            // afterwards, by which time mList is assigned.
            getOrders(orderStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        View root = inflater.inflate(R.layout.orders_list_fragment, container,
                false);
        mList = (ListView) root.findViewById(R.id.list);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Each adapter item is an order JSONObject; it goes to the dialog with the list's
                // status, which decides whether a start button is shown.
                JSONObject item = (JSONObject) parent.getAdapter()
                        .getItem(position);
                OrderInfoDialogFragment orderDialog = OrderInfoDialogFragment
                        .newInstance(item, orderStatus);
                orderDialog.show(getFragmentManager(), "order_dialog");

            }
        });

        return root;
    }

    /**
     * The request for get orders by the given status
     *
     * @param orderStatus the status which requested orders must have
     * @throws JSONException
     */
    private void getOrders(final String orderStatus) throws JSONException {

        Bundle args = new Bundle();
        // The progress dialog stays up until one of the response callbacks dismisses it.
        args.putInt(AppDialogFragment.PARAM_TYPE, AppDialogFragment.PROGRESS_DIALOG);
        args.putInt(AppDialogFragment.PARAM_TEXT_RES, R.string.wait);
        final AppDialogFragment progressDialog = AppDialogFragment
                .newInstance(args);
        progressDialog.show(getFragmentManager(), "progress");

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The service name is built from the status, so "finished" requests "get_orders_finished".
        params.put("svc", "get_orders_" + orderStatus);
        params.put("sid", ((MainActivity) getActivity()).getSid());

        JSONObject obj = new JSONObject();
        /* Maximum number of orders per page */
        obj.put("limit", 999);
        /* Filter of results by pages */
        obj.put("page", 1);
        // Finished orders are sorted by end time and active ones by planned time, both descending;
        // other statuses send no sort.
        if (orderStatus.equals("finished")) {
            obj.put("sort", "time_end"); /* Whether if the result should sorted by specified value */
            obj.put("order", "desc");
        }
        if (orderStatus.equals("active")) {
            obj.put("sort", "time_plan"); /*
			 * Whether if the result should sorted by specified value
			 */
            obj.put("order", "desc");
        }

        params.put("params", obj.toString());

        client.post("https://sdk.service.example/api/sdkdriver", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                // An "error" field equal to ERROR_SUCCESS means success; a response without it, or
                // with any other code, leaves the list unchanged.
                if (response.has("error")
                        && response.optInt("error") == Util.ERROR_SUCCESS) {

                    OrdersAdapter adapter = new OrdersAdapter(getActivity(),
                            response.optJSONArray("orders"), orderStatus);
                    mList.setAdapter(adapter);
                } else if (response.has("error")
                        && response.optInt("error") == Util.ERROR_WRONG_SESSION) {
                    ((MainActivity) getActivity()).reLogin();
                }
                // Reached on every success outcome, so the progress dialog closes whatever the
                // error code.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                progressDialog.dismiss();
            }

            // A body that is not a JSON object, such as an error page, fails the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Casting null to JSONObject selects the JSONObject failure overload, so this path
                // also just dismisses the progress dialog.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }
}
