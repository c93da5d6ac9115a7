package com.amazon.bueller.launcher.ui.details;

import android.amazon.res.AmazonInternalHelper;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;

import java.util.List;

/**
 * This class provides an adapter for the menu tab when adding DetailsTabInfo items
 */
public class DetailsTabAdapter extends ArrayAdapter<DetailsTabInfo>
{
    /*
     * We only have to get the colors once
     */
    private static boolean sResourcesLoaded = false;

    /*
     * Colors
     */
    private static int mDefaultGradientTop;
    /**
     * These static values are loaded once from the first adapter's context and reused by every
     * adapter after that.
     */
    private static int mDefaultGradientBottom;

    /*
     * Fonts
     */
    private static Typeface mTypeface;

    /*
     * Icon Padding
     */
    private static int mIconPadding;

    /**
     * Constructs a new DetailsTabAdapter, initializes colors, and type face
     */
    public DetailsTabAdapter(Context context, List<DetailsTabInfo> detailsPageTabInfo) {
        // A resource id of 0 is passed because getView inflates its own layout instead of using
        // the ArrayAdapter default.
        super(context, 0, detailsPageTabInfo);

        /* only get colors once */
        if (!sResourcesLoaded) {
            /* Default gradient */
            mDefaultGradientTop = context.getResources()
                    .getColor(R.color.details_page_menu_default_gradient_top);
            mDefaultGradientBottom = context.getResources()
                    .getColor(R.color.details_page_menu_default_gradient_bottom);

            /* Typeface */
            mTypeface = AmazonInternalHelper.Typeface.HELVETICA_NE_LT_45Light();

            /* Icon padding */
            mIconPadding = context.getResources().getDimensionPixelSize(R.dimen.detail_menu_icon_offset);

            sResourcesLoaded = true;
        }
    }

    /**
     * Sets the gradient colors and icon for each textview in the list
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView menuTextView = (TextView)convertView;

        if (menuTextView == null) {
            // Icon padding is set only on newly inflated rows; recycled rows keep the padding they
            // already have.
            menuTextView = (TextView)View.inflate(getContext(), R.layout.details_action_view, null);
            menuTextView.setCompoundDrawablePadding(mIconPadding);
        }

        // The shader is rebuilt on every bind, so a recycled row that still has a focused or
        // selected gradient goes back to the default look.
        LinearGradient gradientTextLinear = new LinearGradient(
                0.0f, 0.0f, 0.0f,
                menuTextView.getPaint().getTextSize(),
                new int [] {mDefaultGradientTop, mDefaultGradientBottom},
                new float [] {0, 1},
                Shader.TileMode.CLAMP);


        menuTextView.setText(getItem(position).getTabName());
        menuTextView.setTypeface(mTypeface);
        menuTextView.getPaint().setShader(gradientTextLinear);
        // An icon id of 0 clears the left drawable, so tabs made without an icon show no image.
        menuTextView.setCompoundDrawablesWithIntrinsicBounds(getItem(position).getIcon(), 0, 0, 0);

        return menuTextView;
    }
}
