/*
 * A color field shown as a single swatch, black at first, whose color is read and set through
 * getColor and setColor. Clicking the swatch builds a picker seeded with the swatch's current
 * color and shows it in a dialog. The dialog's positive button copies the picked color back to the
 * swatch and closes it; dismissing the dialog any other way leaves the swatch unchanged.
 */
package com.ralmenex.driver.ui.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jallanor.AdjustmentDialog;
import com.jallanor.views.ColorPickerView;
import com.jallanor.views.ColorRectView;

public class MyColorPickerView extends LinearLayout implements View.OnClickListener{
	/**
	 * Context, attributes and style are kept so each click can build the picker and dialog with
	 * the same inputs as this view.
	 */
	private Context context;
	private AttributeSet attrs;
	private int defStyle;
	private ColorRectView colorRectView;
	private ColorPickerView colorPickerView;
	private AdjustmentDialog dialog;

	public MyColorPickerView(Context context) {
		this(context, null, 0);
	}

	public MyColorPickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.attrs = attrs;
		this.defStyle = defStyle;

		colorRectView = new ColorRectView(context, attrs, defStyle);
		colorRectView.setColor(Color.BLACK);
		this.addView(colorRectView);
		colorRectView.setOnClickListener(this);
	}

	public void setColor(int color){
		colorRectView.setColor(color);
	}

	public int getColor(){
		return colorRectView.getColor();
	}

	@Override
	public void onClick(View v) {
		// A fresh picker and dialog are built on every click, so the fields hold only the most
		// recent ones.
		colorPickerView = new ColorPickerView(context, attrs, defStyle);
		colorPickerView.setColor(colorRectView.getColor());
		dialog = new AdjustmentDialog(context, defStyle);
		dialog.getContentContainer().addView(colorPickerView);
		dialog.getPositiveButton().setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setColor(colorPickerView.getColor());
				dialog.dismiss();
			}
		});
		dialog.show();
	}

}
