/*
 * Holds one colour, black until setColor is called, and fills its whole canvas with it. setColor
 * invalidates, so the next draw shows the change.
 */
package com.jallanor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A solid rectangle of one colour.
 */
public class ColorRectView extends View {
    private int color = Color.BLACK;

    public ColorRectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // This is 48 dp in pixels. View's default measuring never reports a size below these
        // minimums.
        int minimum = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        setMinimumWidth(minimum);
        setMinimumHeight(minimum);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(color);
    }
}
