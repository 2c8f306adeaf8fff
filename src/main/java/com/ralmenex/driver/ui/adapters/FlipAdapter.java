/*
 * Supplies eleven flip pages, each showing one digit in the Crystal font, sized to fill a given
 * width. The digit is the last digit of the page position.
 * updateTextSizeForWidthAndGetDesiredHeight finds the size by growing a measuring TextView. Text
 * views made before that call are remembered and resized once the size is known. Later views get
 * the size in getView. Page ids come from a counter shared by every Item, so they stay distinct
 * across adapters.
 */
package com.ralmenex.driver.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralmenex.driver.R;

import java.util.ArrayList;
import java.util.List;

public class FlipAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    private float mTextSize = 1f;
    private int mDesiredHeight = 0;
    private Typeface mTypeFace;
    private int mTextColor;
    private List<Item> items = new ArrayList<Item>();
    private Callback callback;
    /**
     * Views created before sizing is done. Set to null once they are resized, after which views
     * are no longer tracked.
     */
    private List<TextView> showedTextViews = new ArrayList<TextView>();

    public FlipAdapter(Context context, int textColor) {
        mContext = context;
        mTextColor = textColor;
        inflater = LayoutInflater.from(mContext);
        // Positions 0 to 10 show the digits 0 to 9 and then 0 again.
        for (int i = 0; i < 11; ++i)
            items.add(new Item());
        mTypeFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/Crystal.ttf");
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setTextSize(float mTextSize) {
        this.mTextSize = mTextSize;
    }

    public Typeface getTextTypeFace() {
        return mTypeFace;
    }

    /**
     * Computes once, then returns the cached height. Growth starts from the current size in 1 px
     * steps. The height is measured at the last grown size, 7 px above the kept text size.
     */
    public int updateTextSizeForWidthAndGetDesiredHeight(int width) {

        if (mDesiredHeight != 0)
            return mDesiredHeight;

        final TextView textMeasure = new TextView(mContext);

        textMeasure.setTypeface(mTypeFace);
        textMeasure.setText("0");
        float desiredWidth = 0;
        // grow the text until a single digit fills the width
        while (desiredWidth < width) {
            mTextSize += 1f;
            textMeasure.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            // Zero specs are UNSPECIFIED, so the view reports its natural size for the text.
            textMeasure.measure(0, 0);
            desiredWidth = textMeasure.getMeasuredWidth();
        }
        // Example: if "0" first reaches the width at 120 px, the text size kept is 113 px.
        mTextSize -= 7;
        mDesiredHeight = textMeasure.getMeasuredHeight();
        if (showedTextViews != null) {
            for (TextView view : showedTextViews) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            }
            showedTextViews = null;
        }
        return mDesiredHeight;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // The position itself serves as the item; pages carry no data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Ids from Items keep each page's id fixed, matching hasStableIds.
        return items.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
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

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.flip_page, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.text.setTypeface(mTypeFace);
            holder.text.setTextColor(mTextColor);
            convertView.setTag(holder);

            // contains keeps a view from being added twice.
            if (showedTextViews != null && !showedTextViews.contains(holder.text))
                showedTextViews.add(holder.text);
        } else {
            // Get the ViewHolder back to get fast access to the TextView.
            holder = (ViewHolder) convertView.getTag();
        }
        String tmp = String.valueOf(position);

        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);

        // Only the last character of the position is shown, e.g. position 10 shows "0".
        holder.text.setText("" + tmp.charAt(tmp.length() - 1));
        return convertView;
    }

    public interface Callback {
        public void onPageRequested(int page);
    }

    static class Item {
        /**
         * Static, so numbering continues across every adapter made in the process.
         */
        static long id = 0;

        Item() {
            mId = id++;
        }

        long mId;

        long getId() {
            return mId;
        }
    }

    static class ViewHolder {
        TextView text;
    }
}
