/*
 * Builds an untitled dialog from template_dialog in which only cancel is wired, to dismiss.
 * Callers fill the container from getContentContainer and attach their own listener to the view
 * from getPositiveButton.
 */
package com.jallanor;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Dialog built on template_dialog: callers put their view into the content container and hook
 * the OK button; cancel closes it.
 */
public class AdjustmentDialog extends Dialog {

    public AdjustmentDialog(Context context, int defStyle) {
        super(context, defStyle);
        // This must run before setContentView, because the window refuses feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.template_dialog);
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public ViewGroup getContentContainer() {
        return (ViewGroup) findViewById(R.id.content_container);
    }

    public View getPositiveButton() {
        return findViewById(R.id.ok);
    }
}
