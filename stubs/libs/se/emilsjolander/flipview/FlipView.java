package se.emilsjolander.flipview;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * Stand-in for the FlipView library (not served by any registry): shows the adapter's view for
 * the current page. A flip, smooth or not, changes the page at once; nothing is animated.
 */
public class FlipView extends FrameLayout {
    private ListAdapter adapter;
    private int currentPage;

    public FlipView(Context context) {
        super(context);
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        currentPage = 0;
        showCurrentPage();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void flipTo(int page) {
        if (page < 0 || page >= adapter.getCount()) {
            throw new IllegalArgumentException("page " + page + " is not between 0 and " + (adapter.getCount() - 1));
        }
        currentPage = page;
        showCurrentPage();
    }

    public void smoothFlipTo(int page) {
        flipTo(page);
    }

    private void showCurrentPage() {
        View recycled = getChildCount() > 0 ? getChildAt(0) : null;
        View page = adapter.getView(currentPage, recycled, this);
        if (page != recycled) {
            removeAllViews();
            addView(page);
        }
    }
}
