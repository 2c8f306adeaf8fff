package com.ralmenex.driver.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralmenex.driver.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists orders from a JSON array. For status "active" it shows from and time_plan; for any other
 * status it shows to and time_end.
 */
public class OrdersAdapter extends BaseAdapter {

  private final SimpleDateFormat dateFormat;
  private final SimpleDateFormat timeFormat;
  private Context mContext;
  private JSONArray mArray;
  private boolean isActiveOrders;
  private String[] item = {"УЛ. ЛЕСНАЯ 12", "ПЕТР", "14.03.14", "22:30:35"};

  public OrdersAdapter(Context context, JSONArray array, String status) {
    mContext = context;
    mArray = array;
    // Both formats use the default locale and time zone.
    dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    timeFormat = new SimpleDateFormat("HH:mm:ss");
    // status must not be null.
    isActiveOrders = status.equals("active");
  }

  @Override
  public int getCount() {
    return mArray.length();
  }

  @Override
  public Object getItem(int position) {
    try {
      return mArray.get(position);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Returned when position is outside the array.
    return null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A ViewHolder keeps references to children views to avoid unnecessary calls
    // to findViewById() on each row.
    ViewHolder holder;

    // When convertView is not null, we can reuse it directly, there is no need
    // to reinflate it. We only inflate a new View when the convertView supplied
    // by ListView is null.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) mContext
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.order_list_item, parent, false);

      holder = new ViewHolder();
      holder.street = (TextView) convertView.findViewById(R.id.street);
      holder.name = (TextView) convertView.findViewById(R.id.name);
      holder.date = (TextView) convertView.findViewById(R.id.date);
      holder.time = (TextView) convertView.findViewById(R.id.time);

      // The ViewHolder object is stored as a tag for quick access.
      convertView.setTag(holder);
    } else {
      // Get the ViewHolder back to get fast access to the TextView.
      holder = (ViewHolder) convertView.getTag();
    }

    // Set text in the list row
    String name = mArray.optJSONObject(position).optString("p_name");
    // optString yields "null" for a JSON null, which is shown as empty, so a recycled row does not
    // keep its previous name.
    if (!name.equals("null")) {
      holder.name.setText(name);
    } else {
      holder.name.setText("");
    }
    String address;
    Date date;
    if (isActiveOrders) {
      address = mArray.optJSONObject(position).optString("from");
      // Server times are in seconds: 1400000000 becomes 1400000000000 ms. A missing value gives 0,
      // the epoch.
      date = new Date(mArray.optJSONObject(position).optLong("time_plan") * 1000);
    } else {
      address = mArray.optJSONObject(position).optString("to");
      if (address.equals("null")) {
        mArray.optJSONObject(position).optString("to");
      }
      date = new Date(mArray.optJSONObject(position).optLong("time_end") * 1000);
    }

    // A JSON null address is shown as empty. A missing key is already empty.
    if (address.equals("null")) {
      address = "";
    }

    holder.street.setText(address);
    holder.date.setText(dateFormat.format(date));
    holder.time.setText(timeFormat.format(date));
    return convertView;
  }

  private final class ViewHolder {
    public TextView date;
    public TextView name;
    public TextView street;
    public TextView time;
  }
}
