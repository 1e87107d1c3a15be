package com.obberex.mhc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A simple page shown for unknown or unsupported detail types. It inflates a fixed layout and
 * applies the theme for page id "0".
 */
public class PlaceholderFragment extends MhcFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_placeholder, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // "0" is the same theme page id that getUserModules requests with the menu.
        loadTheme("0");
    }
}
