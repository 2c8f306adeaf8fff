/*
 * Builds the settings screen and keeps two choices in the private "driverSharedPreferences" file:
 * a checkbox state saved under "settingsMarkersInBounds", and a map type picked in a single-choice
 * dialog whose index is saved under SELECTED_MAP_TYPE. Each view starts from the stored value, and
 * each change is written back as soon as the user makes it.
 */
package com.ralmenex.driver.ui.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralmenex.driver.R;

/**
 * Fragment used for settings activity
 */
public class SettingsFragment extends Fragment {
    public static final String SELECTED_MAP_TYPE = "selected_map_type";

    /**
     * Order matters: the stored preference is a position in this array, so reordering or removing
     * entries changes which map type an index that is already saved refers to.
     */
    final CharSequence[] mapTypes = new CharSequence[] {"GarageMaps", "2Gis", "Google Map"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);
        CheckBox checkBoxMarkers = (CheckBox) rootView.findViewById(R.id.bounds_checkbox);
        // Starts checked when nothing has been saved yet.
        checkBoxMarkers.setChecked(getActivity().getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE).getBoolean("settingsMarkersInBounds", true));

        checkBoxMarkers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox)v).isChecked();
                // commit() writes synchronously, so the new state is stored before the click
                // handler returns.
                getActivity().getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("settingsMarkersInBounds", checked).commit();
            }
        });

        TextView selectMapType = (TextView) rootView.findViewById(R.id.select_map_type);
        selectMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE);

                // The index is read again on every click, so the dialog preselects the latest
                // saved choice; 0, the first entry, is used when none is stored.
                int selectedMapType = sharedPreferences.getInt(SELECTED_MAP_TYPE, 0);

                AlertDialog newDialog = new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(mapTypes, selectedMapType, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // i is the tapped row, e.g. 2 for the third entry; apply() saves
                                // it in the background, and the dialog closes on the first tap
                                // because it has no confirm button.
                                sharedPreferences.edit().putInt(SELECTED_MAP_TYPE, i).apply();
                                dialogInterface.dismiss();

                            }
                        })
                        .create();

                newDialog.show();

            }
        });

        return rootView;
    }
}
