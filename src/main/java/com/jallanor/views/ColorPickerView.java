/*
 * Turns touches on a drawn palette into colours. onTouchEvent converts each down or move position
 * with colorAt and stores the result through setColor from ColorRectView. onDraw paints the
 * gradients and then a swatch of the stored colour. colorAt and onDraw both split the width at
 * HUE_PART, so what is touched lines up with what is drawn.
 */
package com.jallanor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

/**
 * A palette on which a touch picks a colour, shown in the top right corner. Across the hue field (the left nine tenths) the hue
 * runs from red back to red; down it the colour runs from white through full colour to black. The
 * last tenth is a grey scale from white to black.
 */
public class ColorPickerView extends ColorRectView {
    private static final float HUE_PART = 0.9f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int defaultSize;

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // This is 240 dp converted to pixels for this display, and it is the preferred size in
        // both directions.
        defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps 240 dp unless the parent's spec is exact or caps the size below it.
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Consuming the down event is what makes the following move events arrive, so a drag keeps
        // updating the colour. Up and cancel fall through to the default handling.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            setColor(colorAt(event.getX(), event.getY()));
            return true;
        }
        return super.onTouchEvent(event);
    }

    private int colorAt(float x, float y) {
        float width = getWidth();
        float height = getHeight();
        // Row is clamped to 0..1, so a drag above or below the view picks the edge colour.
        float row = Math.max(0, Math.min(1, y / height));
        float hueWidth = width * HUE_PART;
        // Example with a 400 by 200 view: hueWidth is 360, so x from 360 on lands in the grey
        // strip, where y = 150 gives row 0.75 and value 0.25.
        if (x >= hueWidth) {
            return Color.HSVToColor(new float[] {0, 0, 1 - row});
        }
        // Left of the view, x counts as 0. In the same view, x = 180 and y = 50 give hue 180, row
        // 0.25, saturation 0.5 and value 1.
        float hue = Math.max(0, x) / hueWidth * 360;
        // The upper half raises saturation from white to full colour at row 0.5. The lower half
        // keeps saturation at 1 and lowers value to black at row 1.
        float saturation = row < 0.5f ? row * 2 : 1;
        float value = row < 0.5f ? 1 : 2 - row * 2;
        return Color.HSVToColor(new float[] {hue, saturation, value});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float hueWidth = width * HUE_PART;
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            // The seven stops are 0, 60, ..., 300 and then 360 % 360 = 0, so the band ends on red
            // again.
            hues[i] = Color.HSVToColor(new float[] {i * 60 % 360, 1, 1});
        }
        paint.setShader(new LinearGradient(0, 0, hueWidth, 0, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, hueWidth, height, paint);
        // White fades to transparent at mid-height and then to black, laid over the hue band.
        paint.setShader(new LinearGradient(0, 0, 0, height, new int[] {Color.WHITE, Color.TRANSPARENT, Color.BLACK}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, hueWidth, height, paint);
        paint.setShader(new LinearGradient(0, 0, 0, height, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(hueWidth, 0, width, height, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        // Subtracting one keeps the right and bottom edges of the outline inside the view.
        canvas.drawRect(0, 0, width - 1, height - 1, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getColor());
        // The swatch is a square of side height / 8 in the top right corner, drawn over the grey
        // strip.
        canvas.drawRect(width - height / 8, 0, width, height / 8, paint);
    }
}
