/*
 * Hosts a vertical list of rows, each of which opens its own 1D carousel fragment. The fragment
 * creates its CarouselAdapter2D in the constructor, binds it in onActivityCreated, and shows or
 * hides every row along with the fragment. Center, enter or right builds NestedData from the
 * selected row (title from its tombstone data, its adapter and last visible position) and attaches
 * it to that row's 1D fragment. It then hides the menu, switches to that fragment and enters it.
 * Saved state records the selected row's tombstone string, and restore checks both index and name
 * before reselecting the row and re-attaching its 1D carousel without switching.
 */
package com.amazon.bueller.launcher.ui.carousel.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter1D;
import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter2D;
import com.amazon.bueller.launcher.ui.carousel.view.CarouselRow2D;
import com.amazon.device.launcher.MenuState;

public abstract class CarouselFragment2D extends CarouselFragment {

    /**
     * Created in the constructor and bound to the carousel in onActivityCreated.
     */
    protected CarouselAdapter2D mCarouselAdapter;

    public CarouselFragment2D() {
        super(R.layout.carousel_2d_list, R.id.carousel_2d_id, R.dimen.carousel_list_x_pos);
        mCarouselAdapter = new CarouselAdapter2D();
    }

    @Override
    protected void onSavedInstanceState(Bundle out) {
        super.onSavedInstanceState(out);
        // The row's tombstone data, cast to String, serves as its saved identity; restore compares
        // against it.
        CarouselAdapter2D adapter2D = (CarouselAdapter2D) getCarousel().getAdapter();
        CarouselRow2D row = adapter2D.getItem(getCarousel().getSelectedItemPosition());
        out.putString(SAVE_SELECTION_ITEM_ID, (String)row.getTombstoneData());
    }

    @Override
    protected void onRestoredInstanceState(Bundle in) {
        super.onRestoredInstanceState(in);
        CarouselAdapter2D adapter2D = (CarouselAdapter2D) getCarousel().getAdapter();
        final int adapterCount = adapter2D.getCount();
        final int index = in.getInt(SAVE_SELECTION_ITEM_INDEX, -1);
        // For example, with 5 rows a saved index of 5 exceeds the last position 4 and is only
        // logged.
        if (index > (adapterCount - 1)) {
            Log.w(TAG, "onRestoredInstanceState: unexpected index: " + index);
        } else {
            CarouselRow2D row2D = adapter2D.getItem(index);
            if (row2D == null || row2D.getTombstoneData() == null) {
                Log.w(TAG, "onRestoredInstanceState: null carousel row");
            } else {
                final String rowName = in.getString(SAVE_SELECTION_ITEM_ID);
                // A missing or different name leaves the current selection untouched.
                if (rowName == null || !rowName.equals(row2D.getTombstoneData())) {
                    Log.i(TAG, "restoreUiState: row selection name mismatch");
               } else {
                    // restore selection and get the 1d carousel in place
                    getCarousel().setSelection(index);
                    // false: only re-attaches the nested data, without changing menu state or
                    // switching fragments.
                    load1DCarousel(row2D, false);
                }
            }
        }
    }

    public void setListSelection(int index) {
        getCarousel().setSelection(index);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getCarousel().setAdapter(mCarouselAdapter);
    }

    @Override
    public void onFragmentShow() {
        // Rows are shown before the superclass runs its own show handling.
        mCarouselAdapter.showAllRows();
        super.onFragmentShow();
    }

    @Override
    public void onFragmentEntered() {
        super.onFragmentEntered();
        
        // make sure the adapter exists
        if(getLauncherMenuActivity() == null || getCarousel() == null || getCarousel().getAdapter() == null)  {
        	return;
        }

        // reset the selection of the selected row's 1D carousel
        CarouselAdapter2D adapter2D = (CarouselAdapter2D) getCarousel().getAdapter();
        // Resets the selected row's 1D fragment to its first item, so opening that row again
        // starts at the beginning.
        CarouselRow2D row = adapter2D.getItem(getCarousel().getSelectedItemPosition());
        if (row != null) {
	        String leftFragment = row.getFragment1DId();
	        final CarouselFragment left = ((CarouselFragment) getLauncherMenuActivity().findFragment(leftFragment));
	        if (left != null && left.getCarousel() != null) {
	            left.getCarousel().setSelection(0);
	        }
        }
    }

    @Override
    public void onFragmentHide() {
        // Rows are hidden before the superclass runs its own hide handling.
        mCarouselAdapter.hideAllRows();
        super.onFragmentHide();
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Defaults to handled; only the default branch asks the superclass.
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Center and enter ignore repeats; right opens the row on every press, including
                // repeats.
                if (event.getRepeatCount() == 0) {
                    enterSelectedRow();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                enterSelectedRow();
                break;
            default:
                handled = super.handleKeyDown(keyCode, event);
        }
        return handled;
    }

    private void enterSelectedRow() {
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // 1) stop list motion
        // 2) load the secondary carousel
        // 3) ask the activity to switch to it
        getCarousel().stopAnimation();
        CarouselAdapter2D adapter2D = (CarouselAdapter2D) getCarousel().getAdapter();
        CarouselRow2D row = adapter2D.getItem(getCarousel().getSelectedItemPosition());
        load1DCarousel(row, true); // preload the 1D list
    }

    private void load1DCarousel(CarouselRow2D row, boolean switchAdjacents) {
        // A null row is only logged, so nothing is attached or switched.
        if (row == null) {
            Log.e(TAG, "load1DCarousel: null row");
        } else {
            String title = (String) row.getTombstoneData();

            CarouselAdapter1D adapter = row.getAdapter();
            // enable dimming on the row's adapter
            adapter.setEnableDimming(true);
            String fragmentId = row.getFragment1DId();
            
            CarouselFragment1D right = (CarouselFragment1D) getLauncherMenuActivity().findFragment(fragmentId);
           
            // Integer.MAX_VALUE is kept when the row has no carousel to ask.
            int lastVisiblePosition = Integer.MAX_VALUE;
            if (row.getCarousel() != null) {
                lastVisiblePosition = row.getCarousel().getLastVisiblePosition();
            }
            
            CarouselFragment1D.NestedData data = new CarouselFragment1D.NestedData(
                getFragmentId(), adapter, title, lastVisiblePosition);
            // tell the fragment
            right.attachNestedData(data, this, getCarousel().getSelectedItemPosition());

            if (switchAdjacents) {
                // Order: hide the menu recording that it was minimized, switch fragments, then
                // enter the new fragment explicitly.
                getLauncherMenuActivity().changeMenuState(MenuState.HIDDEN_WAS_MINIMIZED);

                getLauncherMenuActivity().switchFragment(fragmentId);

                getLauncherMenuActivity().findFragment(fragmentId).onFragmentEntered();
            }
        }
    }

    @Override
    public void requestFocus() {
        super.requestFocus();
        if (getCarousel() != null) {
            // Re-enables the list that a 1D back transition may have left disabled.
            getCarousel().setEnabled(true);
        }
    }
}
