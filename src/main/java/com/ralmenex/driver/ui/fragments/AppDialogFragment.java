/*
 * Hosts one of two dialog kinds chosen by the PARAM_TYPE argument: a progress view that cannot be
 * cancelled, or an alert. The alert is either an AlertDialog handed in by the caller or one built
 * here from the text arguments with a single OK button. The handed-in dialog lives only in a
 * field, not in the arguments. So onCreate dismisses an alert that has neither that dialog nor any
 * text, and onActivityCreated keeps the instance across recreation only when no such dialog is
 * held.
 */
package com.ralmenex.driver.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ralmenex.driver.R;

public class AppDialogFragment extends DialogFragment {

    private AlertDialog mAlertDialog;

    // Parameters
    public static final String PARAM_TEXT = "text";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_TEXT_RES = "text_res";

    // Type values
    public static final int PROGRESS_DIALOG = 1;
    public static final int ALERT_DIALOG = 2;

    /**
     * The arguments should carry PARAM_TYPE and, for an alert, PARAM_TEXT or PARAM_TEXT_RES; a
     * missing type reads as 0 and falls through to the DialogFragment defaults.
     */
    public static AppDialogFragment newInstance(Bundle args) {
        AppDialogFragment dialog = new AppDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The dialog is stored only in the field, so it does not survive the fragment being rebuilt
     * from its arguments.
     */
    public static AppDialogFragment newInstance(AlertDialog alertDialog) {
        AppDialogFragment dialog = new AppDialogFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_TYPE, ALERT_DIALOG);
        dialog.setArguments(args);
        dialog.mAlertDialog = alertDialog;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments().getInt(PARAM_TYPE) == ALERT_DIALOG) {
            if (mAlertDialog == null) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).setPositiveButton(getString(android.R.string.ok), null).create();
                // Non-empty text wins over the resource id; for example, text "" with resource
                // R.string.x shows the resource string.
                if (getArguments().getString(PARAM_TEXT) != null && !getArguments().getString(PARAM_TEXT).equals("")) {
                    dialog.setMessage(getArguments().getString(PARAM_TEXT));
                } else {
                    dialog.setMessage(getString(getArguments().getInt(PARAM_TEXT_RES)));
                }
                return dialog;
            } else {
                return mAlertDialog;
            }
        } else {
            return super.onCreateDialog(savedInstanceState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored without its caller-supplied dialog and with no text to build one from, the
        // fragment closes instead of showing a dialog.
        if (getArguments().getInt(PARAM_TYPE) == ALERT_DIALOG && mAlertDialog == null
                && getArguments().getString(PARAM_TEXT, "").equals("") && getArguments().getInt(PARAM_TEXT_RES) == 0) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance across activity recreation, unless it holds a caller-supplied
        // dialog: that one was built on the old activity and acts on it, so it is not reused.
        setRetainInstance(mAlertDialog == null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only PROGRESS_DIALOG uses the custom layout; an alert leaves the view to the superclass,
        // so the AlertDialog keeps its own content.
        if (getArguments().getInt(PARAM_TYPE) == PROGRESS_DIALOG) {
            View rootView = inflater.inflate(R.layout.progress_dialog, container, false);
            // The title feature is requested here, before DialogFragment sets this view as the
            // dialog's content, which is when requestFeature must be called.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            this.setCancelable(false);
            return rootView;
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

}
