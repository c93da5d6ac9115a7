package com.amazon.bueller.launcher.ui.list.handler;

import android.view.View;
import android.widget.AdapterView;

import com.amazon.bueller.launcher.util.BreadCrumbRibbon;

/**
 * Keeps a breadcrumb ribbon's item number and count in step with the selection of a list.
 */
public class UpdateRibbonItemListHandler implements AdapterView.OnItemSelectedListener {

    private final BreadCrumbRibbon mRibbon;

    public UpdateRibbonItemListHandler(BreadCrumbRibbon ribbon) {
        mRibbon = ribbon;
    }

    /**
     * Shows the selected position, counting from 1, and the list's count on the ribbon.
     *
     * @param view the selected view, may be null
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mRibbon.setNumTitlesInCategory(parent.getAdapter().getCount());
        mRibbon.setItemIndexInCategory(position);
        mRibbon.displayUiNavigationState();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
