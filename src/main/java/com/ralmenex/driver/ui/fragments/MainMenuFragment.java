/*
 * Shows the main menu layout as this fragment's view.
 */
package com.ralmenex.driver.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmenex.driver.R;

/**
 * Main menu. Its buttons call MainActivity.changeContent(View) through android:onClick.
 */
public class MainMenuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.main_menu_fragment, container, false);
    }
}
