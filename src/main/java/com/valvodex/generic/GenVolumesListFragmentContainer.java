package com.valvodex.generic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A tab page holding a volumes list (library, archives, shop or wishlist by dataSourceType).
 */
public class GenVolumesListFragmentContainer extends GenericFragmentContainer {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
