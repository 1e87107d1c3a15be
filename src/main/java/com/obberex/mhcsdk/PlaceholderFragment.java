/*
 * A minimal page fragment that inflates a placeholder layout without attaching it to the
 * container, then, once its activity is created, calls the base class's loadTheme with the
 * argument "0".
 */
package com.obberex.mhcsdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PlaceholderFragment extends MhcBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lib_placeholder_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadTheme("0");
    }
}
