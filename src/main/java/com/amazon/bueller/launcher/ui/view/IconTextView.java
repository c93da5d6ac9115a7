/*
 * Draws bracketed tags such as [HOME] as icons inside the text, and makes the view taller when an
 * icon is taller than the text. setText scans the text for "[...]" pairs and looks up each name in
 * the shared static map. It attaches a CenterableDrawableSpan over each matched tag. onMeasure
 * repeats the same scan on the current text, so both scans must stay alike. It compares each
 * matched icon's intrinsic height with the text bounds height.
 */
package com.amazon.bueller.launcher.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.style.CenterableDrawableSpan;

import java.util.TreeMap;

/**
 * TextView that displays text with icons
 */
public class IconTextView extends FontableTextView {
    /**
     * Keys are the exact, case-sensitive text between the brackets. Values are drawable resource
     * ids. setText and onMeasure both read this map.
     */
    private static final TreeMap<String, Integer> sIconMap = new TreeMap<String, Integer>();

    static {
        sIconMap.put("BACK", R.drawable.hurley_hint_back);
        sIconMap.put("HOME", R.drawable.hurley_hint_home);
        sIconMap.put("MENU", R.drawable.hurley_hint_menu);
        sIconMap.put("REWIND", R.drawable.hurley_hint_rewind);
        sIconMap.put("PLAY", R.drawable.hurley_hint_play_pause);
        sIconMap.put("FAST_FORWARD", R.drawable.hurley_hint_ff);

        sIconMap.put("BACK_WHITE", R.drawable.hurley_hint_back_white);
        sIconMap.put("HOME_WHITE", R.drawable.hurley_hint_home_white);
        sIconMap.put("MENU_WHITE", R.drawable.hurley_hint_menu_white);
        sIconMap.put("REWIND_WHITE", R.drawable.hurley_hint_rewind_white);
        sIconMap.put("PLAY_WHITE", R.drawable.hurley_hint_play_pause_white);
        sIconMap.put("FAST_FORWARD_WHITE", R.drawable.hurley_hint_ff_white);

        sIconMap.put("A", R.drawable.thunder_hint_a);
    }

    /**
     * Scratch rect reused on each measure pass to hold the text bounds.
     */
    private final Rect mTextBounds = new Rect();

    public IconTextView(Context context) {
        super(context);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        SpannableString span = new SpannableString(text);

        String str = text.toString();
        // find icon tags [...]
        for (int start = 0, len = str.length(); start < len; ) {
            // Example: "Press [HOME] now" gives idx 6, endIdx 11 and icon "HOME". An unclosed "["
            // stops the scan.
            int idx = str.indexOf("[", start);
            if (idx < 0) break;
            int endIdx = str.indexOf("]", idx);
            if (endIdx < 0) break;
            // For "[x[HOME]" the name is "x[HOME", which matches nothing, so that HOME stays plain
            // text.
            String icon = str.substring(idx + 1, endIdx);
            if (sIconMap.containsKey(icon)) {
                Drawable d = getResources().getDrawable(sIconMap.get(icon));
                // The span draws the drawable inside its bounds, so they are set to its natural
                // size.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

                // The span covers idx through endIdx inclusive, so the brackets are replaced by
                // the icon as well as the name.
                span.setSpan(new CenterableDrawableSpan(d), idx, endIdx + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // The scan resumes after the closing bracket, and unknown tags remain visible as
            // typed.
            start = endIdx + 1;
        }

        super.setText(span, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // let the parent class set the measurement first
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getText() == null || getText().length() == 0) {
            return;
        }
        String str = getText().toString();
        // The bounds are taken from the raw string, tag characters included.
        getPaint().getTextBounds(str, 0, str.length(), mTextBounds);
        int height = mTextBounds.height();

        // find icon tags [...] and check their heights
        for (int start = 0, len = str.length(); start < len; ) {
            int idx = str.indexOf("[", start);
            if (idx < 0) break;
            int endIdx = str.indexOf("]", idx);
            if (endIdx < 0) break;
            String icon = str.substring(idx + 1, endIdx);
            if (sIconMap.containsKey(icon)) {
                Drawable d = getResources().getDrawable(sIconMap.get(icon));
                if (d != null && d.getIntrinsicHeight() > height) {
                    height = d.getIntrinsicHeight();
                }
            }

            start = endIdx + 1;
        }

        // The height only grows. Text height is swapped for the tallest icon height: a measured
        // height of 40, text bounds of 20 and an icon of 32 give 40 - 20 + 32 = 52.
        if (height > mTextBounds.height()) {
            setMeasuredDimension(getMeasuredWidth(),
                    getMeasuredHeight() - mTextBounds.height() + height);
        }
    }
}
