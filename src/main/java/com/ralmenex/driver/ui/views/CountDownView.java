/*
 * A horizontal row of flip-animated digit views that shows a whole number, with an optional "."
 * divider placed after a chosen digit. Every digit shares one FlipAdapter, so the text size and
 * typeface are common to all of them. During measuring, the first digit's width sets the adapter's
 * text size and the row's height. updateValue splits the number into decimal digits and flips each
 * digit view to its page.
 */
package com.ralmenex.driver.ui.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmenex.driver.R;
import com.ralmenex.driver.ui.adapters.FlipAdapter;

import se.emilsjolander.flipview.FlipView;

public class CountDownView extends LinearLayout {
    private TextView mDivider;
    /**
     * Static, so it is shared by every instance. It only grows, and it keeps counters in the time
     * and distance containers at the same height.
     */
    private static int mHackHeight;
    private int mValue;
    private FlipAdapter mAdapter;

    public float getTextSize() {
        return mAdapter.getTextSize();
    }

    public void setTextSize(float fontSize) {
        mAdapter.setTextSize(fontSize);
    }

    /**
     * Despite its name, padding is given in dp. cursorPosition is 1-based; 0 means no divider.
     */
    public CountDownView(Context context, int numberOfDigits, int fontColor, int padding, int cursorPosition) {
        super(context);

        this.setOrientation(HORIZONTAL);

        mAdapter = new FlipAdapter(getContext(), fontColor);

        LayoutParams llp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        // Each digit gets an equal share of the width: with 4 digits the weight is 0.25.
        llp.weight = 1f / numberOfDigits;

        // This holds pixels converted from the dp value. It serves as each digit's right margin
        // and as the divider's width.
        int paddingInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, getResources()
                .getDisplayMetrics());

        llp.rightMargin = paddingInDp;

        for (int i = 0; i < numberOfDigits; i++) {
            FlipView digit = new FlipView(getContext());
            // Passing a null touch listener stops the user from flipping digits by hand.
            digit.setOnTouchListener(null);
            digit.setAdapter(mAdapter);
            digit.setBackgroundResource(R.drawable.counter_gradient);

            this.addView(digit);

            // With cursorPosition 2, the divider frame goes right after the second digit, which is
            // child index 1.
            if (cursorPosition != 0) {
                if (i + 1 == cursorPosition) {
                    FrameLayout f = new FrameLayout(getContext());
                    LayoutParams flp = new LayoutParams(paddingInDp, LayoutParams.MATCH_PARENT);
                    f.setLayoutParams(flp);
                    mDivider = new TextView(getContext());
                    FrameLayout.LayoutParams tvlp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, Gravity.CENTER);
                    mDivider.setLayoutParams(tvlp);
                    mDivider.setGravity(Gravity.CENTER);
                    mDivider.setTypeface(mAdapter.getTextTypeFace());
                    mDivider.setTextColor(fontColor);
                    mDivider.setText(".");
                    mDivider.measure(0, 0);
                    f.addView(mDivider);
                    this.addView(f);

                    // This digit gets fresh params with no right margin, because the divider frame
                    // right after it already provides that spacing.
                    LayoutParams llp2 = new LayoutParams(0, LayoutParams.MATCH_PARENT);
                    llp2.weight = 1f / numberOfDigits;

                    digit.setLayoutParams(llp2);
                } else {
                    digit.setLayoutParams(llp);
                }
            } else {
                digit.setLayoutParams(llp);
            }
        }
        // The right padding is 0 because the last digit's right margin already provides the
        // spacing on that side.
        this.setPadding(paddingInDp, paddingInDp, 0, paddingInDp);
        this.setBackgroundResource(R.drawable.counter_gradient_light_border);
    }

    public int getValue() {
        return mValue;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // This assumes at least one child exists. It also waits until the first digit has a
        // nonzero width, since the text size is fitted to that width.
        if (this.getChildAt(0).getMeasuredWidth() != 0) {
            int desiredHeight = mAdapter.updateTextSizeForWidthAndGetDesiredHeight(this.getChildAt(0).getMeasuredWidth());

            if (getParent() instanceof LinearLayout
                    && (((LinearLayout) getParent()).getId() == R.id.time_counter_container || ((LinearLayout) getParent())
                    .getId() == R.id.distance_counter_container)) {
                // Both counters in the shared containers take the tallest height any of them has
                // asked for.
                desiredHeight = Math.max(mHackHeight, desiredHeight);
                mHackHeight = desiredHeight;
            }

            LayoutParams childLayoutParams = (LayoutParams) getChildAt(0).getLayoutParams();

            ViewGroup.LayoutParams params = getLayoutParams();
            // Changing the layout params here triggers a further layout request. The divider's
            // text size is then matched to the digits' text size in pixels.
            params.height = childLayoutParams.topMargin + desiredHeight + childLayoutParams.bottomMargin;
            setLayoutParams(params);

            if (mDivider != null) {
                mDivider.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAdapter.getTextSize());
            }
        }
    }

    public void updateValue(int value) {
        mValue = value;
        // Children are walked from last to first, so the rightmost digit takes the least
        // significant place. Divider frames are skipped, and leftover high digits are dropped. For
        // example, 1204 on four digits shows 4, 0, 2 and 1 from right to left.
        for (int i = this.getChildCount() - 1; i >= 0; i--) {
            View view = this.getChildAt(i);
            if (view instanceof FlipView) {
                FlipView digit = (FlipView) view;
                int digitValue = value % 10;
                // A 0 reached from any other page flips forward to page 10 rather than back to
                // page 0. When the digit then moves from page 10 to 1, it first jumps to page 0
                // without animation and then animates to 1.
                if (digitValue == 0 && digit.getCurrentPage() != 0) {
                    digit.smoothFlipTo(10);
                } else if (digitValue == 1 && digit.getCurrentPage() == 10) {
                    digit.flipTo(0);
                    digit.smoothFlipTo(1);
                } else {
                    digit.smoothFlipTo(digitValue);
                }

                value = value / 10;
            }
        }
    }
}
