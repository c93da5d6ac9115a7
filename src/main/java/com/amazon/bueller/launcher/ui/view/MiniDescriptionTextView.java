package com.amazon.bueller.launcher.ui.view;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.ReadDialogFragment;
import com.amazon.bueller.launcher.ui.SingleViewProvider;

/**
 * Replacement for a TextView for use in a mini-details view.  Prevents clipping mid-word.
 * Includes support for launching a read dialog that shows full description
 */
public class MiniDescriptionTextView extends FrameLayoutLTR {
    private static final String TAG = MiniDescriptionTextView.class.getSimpleName();

    private FontableTextView mBodyText;
    private FontableTextView mFooterText;
    private ImageViewLTR mGuillemet;

    private int mGuillemetWidth;
    private int mMaxLines = 3;
    private int mGuillemetDrawableId = 0;

    private CharSequence mFullText;
    private boolean mFooterVisible = false;
    private boolean mMeasureText = false;
    private boolean mUseGuillemet = true;
    private int mGuillemetMargin;
    private boolean mIsEllipsized = false;

    private SingleViewProvider mExpandedContentViewProvider;
    private int mReadDialogWidth;
    private int mReadDialogHeight;

    public MiniDescriptionTextView(Context context) {
        super(context);
        mGuillemetDrawableId = R.drawable.guillemet;
        init(context, null);
    }

    public MiniDescriptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MiniDescriptionTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The same attrs go to all three children, so styling in XML applies to each of them.
        mGuillemet = new ImageViewLTR(context, attrs);

        if (attrs != null) {
            TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs,
                    R.styleable.EllipsizedTextView);

            // Without attrs the drawable id comes only from the one-argument constructor, which
            // sets it before init.
            mGuillemetDrawableId = styledAttributes.getResourceId(R.styleable.EllipsizedTextView_guillemetDrawable, R.drawable.guillemet);
            mReadDialogWidth = (int)styledAttributes.getDimension(R.styleable.EllipsizedTextView_readDialogWidth,0);
            mReadDialogHeight = (int)styledAttributes.getDimension(R.styleable.EllipsizedTextView_readDialogHeight,0);

            styledAttributes.recycle();
        }
        if (mGuillemetDrawableId > 0) {
            mGuillemet.setImageResource(mGuillemetDrawableId);
        }

        int measureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Measured once at construction; the width reserved for the guillemet does not follow
        // later image changes.
        mGuillemet.measure(measureSpec, measureSpec);
        mGuillemetWidth = mGuillemet.getMeasuredWidth();

        mBodyText = new FontableTextView(context, attrs);
        mBodyText.setEllipsize(null);
        mBodyText.setGravity(Gravity.TOP | Gravity.LEFT);
        // Body max lines plus one, since setMaxLines keeps the body one line short of the total;
        // with no max lines set, the default total stays.
        int bodyMaxLines = mBodyText.getMaxLines();
        setMaxLines(bodyMaxLines == Integer.MAX_VALUE ? mMaxLines : bodyMaxLines + 1);
        mGuillemetMargin =
                (int)(getResources().getDimension(R.dimen.mini_detail_guillemet_margin));
        mFooterText = new FontableTextView(context, attrs);
        mFooterText.setSingleLine();
        mFooterText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(mBodyText);
        addView(mFooterText);
        addView(mGuillemet);

        // Applies visibility and footer ellipsizing for the default, which the body text needs
        // before the first measure.
        setUseGuillemet(mUseGuillemet);

        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.UNSPECIFIED) {
            // The text break-up depends on a known width.
            throw new RuntimeException("Measure specs not supported for mini details");
        }

        // Text is re-split only after setText or setMaxLines; other measure passes reuse the last
        // footer.
        if (mMeasureText) {
            mMeasureText = false;
            mIsEllipsized = false;
            mFooterVisible = false;

            // first compute the content view size, without the guillemet
            int bodyWidthSpec = MeasureSpec.makeMeasureSpec(specWidth -
                    (mGuillemetWidth + mGuillemetMargin), MeasureSpec.EXACTLY);
            // The body is measured narrower by guillemet plus margin, so line breaks leave room
            // for it.
            mBodyText.measure(bodyWidthSpec, heightMeasureSpec);

            // check if the body text is going to need the footer
            if (mBodyText.getLineCount() > mBodyText.getMaxLines()) {
                mFooterVisible = true;

                // figure out what part of the text is going to be visible, so we know how much we
                // ellipsize
                int footerStartCharRight = mBodyText.getLayout().getLineStart(mMaxLines-1);
                int footerStartCharLeft = footerStartCharRight;
                int footerEndCharRight = mFullText.length();
                int footerEndCharLeft = mFullText.length();

                // Exactly one overflow line fits whole in the footer; ellipsizing is needed only
                // past that.
                if (mBodyText.getLineCount() > mBodyText.getMaxLines() + 1) {
                    mIsEllipsized = true;

                    footerEndCharRight =
                            mBodyText.getLayout().getLineStart(mMaxLines) + 1;

                    if (!mUseGuillemet) {
                        // Without a guillemet, extend to the first space after the next line
                        // start; the footer's END ellipsize trims the visible part.
                        do {
                            footerEndCharRight++;
                        } while (footerEndCharRight < mFullText.length() &&
                                mFullText.charAt(footerEndCharRight - 1) != ' ');
                    } else {
                        // With a guillemet, step back to the word start before the next line's
                        // start so no partial word sits beside it; it stops at the footer's first
                        // character.
                        footerEndCharLeft = footerEndCharRight - 1;
                        while (--footerEndCharLeft > footerStartCharLeft &&
                                mFullText.charAt(footerEndCharLeft - 1) != ' ') {
                        }
                    }
                }

                int endChar = mUseGuillemet ? footerEndCharLeft : footerEndCharRight;
                mFooterText.setText(mFullText.subSequence(footerStartCharRight,
                        Math.min(endChar, mFullText.length())), TextView.BufferType.NORMAL);

                int footerWidth = mUseGuillemet
                        ? specWidth - (mGuillemetWidth + mGuillemetMargin)
                        : specWidth;
                // AT_MOST lets the footer's measured width match its text, which puts the
                // guillemet right after the last word.
                mFooterText.measure(MeasureSpec.makeMeasureSpec(footerWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(
                        mBodyText.getLineHeight(), MeasureSpec.EXACTLY));
            } else {
                mFooterVisible = false;
            }
        }

        if (heightMode != MeasureSpec.EXACTLY) {
            // With no exact height, the view reserves mMaxLines lines, even for shorter text.
            specHeight = mBodyText.getLineHeight() * mMaxLines;
            if (heightMode == MeasureSpec.AT_MOST) {
                specHeight = Math.min(specHeight, MeasureSpec.getSize(heightMeasureSpec));
            }
        }

        setMeasuredDimension(specWidth, specHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        boolean guillemetNeeded = false;

        if (mFooterVisible) {
            int lineHeight = mBodyText.getLineHeight();
            int left = mBodyText.getLeft();
            // The footer sits right under the last visible body line.
            int top = mBodyText.getTop() +
                    Math.min(mBodyText.getLineCount(), mBodyText.getMaxLines()) *
                    lineHeight;
            mFooterText.layout(left,
                    top,
                    left + mFooterText.getMeasuredWidth(),
                    top + lineHeight);

            if (mIsEllipsized && mUseGuillemet) {
                guillemetNeeded = true;

                // The margin is subtracted, so the guillemet overlaps the footer's end by that
                // amount.
                left = left + mFooterText.getMeasuredWidth() - mGuillemetMargin;
                // Centres the guillemet vertically within the footer line.
                top += (int) ((lineHeight - mGuillemet.getHeight()) * 0.5f);
                mGuillemet.layout(left,
                        top,
                        left + mGuillemet.getWidth(),
                        top + mGuillemet.getHeight());

                // The view is clickable only while the guillemet is shown.
                setClickable(true);
            }
        } else {
            mFooterText.layout(0, 0, 0, 0);
        }

        if (!guillemetNeeded) {
            if (mGuillemet.getVisibility() == VISIBLE) {
                mGuillemet.layout(0, 0, 0, 0);
            }
            setClickable(false);
        }

        super.onDraw(canvas);
    }

    /**
     * Set the text to be shown in this view. Ellipsized based on available
     * space compared to text
     *
     * @param txt The text to be shown
     */
    public void setText(CharSequence txt) {
        // txt must not be null. Equal text skips the re-split, so unchanged text never triggers a
        // layout.
        if (!txt.equals(mFullText)) {
            mFullText = txt;
            mBodyText.setText(mFullText);
            mMeasureText = true;

            invalidate();
            forceLayout();
        }
    }

    /**
     * Return the text being shown in this view, or null if no text has been set
     *
     * @return the full text
     */
    public CharSequence getText() {
        return mFullText;
    }

    /**
     * Set number of lines to display, including the footer line
     */
    public void setMaxLines(int lines) {
        mMaxLines = lines;
        // One line is kept for the footer, so lines must be at least 1.
        mBodyText.setMaxLines(mMaxLines - 1);
        mMeasureText = true;

        invalidate();
    }

    public int getMaxLines() {
        return mMaxLines;
    }

    /**
     * Get number of lines being displayed.
     */
    public int getLineCount() {
        int lines = Math.min(mBodyText.getLineCount(), mBodyText.getMaxLines());
        return lines + (mFooterVisible ? 1 : 0);
    }

    /**
     * Whether or not the text was ellipsized.
     *
     * @return Return true if the text was ellipsized due to length constraints
     */
    public boolean isEllipsized() {
        return mIsEllipsized;
    }

    /**
     * Displays read dialog with full desc.
     */
    public void showReadDialog() {
        ReadDialogFragment dialog = new ReadDialogFragment();

        if (mExpandedContentViewProvider == null) {
            dialog.setContentViewProvider(getDefaultExpandedContentProvider(this));
        } else {
            dialog.setContentViewProvider(mExpandedContentViewProvider);
        }

        // override default read dialog dims, if set
        if (mReadDialogHeight != 0 && mReadDialogWidth != 0) {
            Bundle dialogDimsBundle = new Bundle();
            dialogDimsBundle.putInt("DIALOG_WIDTH", mReadDialogWidth);
            dialogDimsBundle.putInt("DIALOG_HEIGHT", mReadDialogHeight);
            dialog.setArguments(dialogDimsBundle);
        }

        // The context must be an Activity, or this cast fails.
        final FragmentTransaction ft =  ((Activity)getContext()).getFragmentManager().beginTransaction();
        ft.disallowAddToBackStack();
        ft.add(dialog, "read text");
        // Allowing state loss lets this run after the activity has saved its state; the dialog is
        // then not restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Sets content view provider for "read" dialog. When set, will use this instead of default.
     */
    public void setExpandedContentViewProvider(SingleViewProvider viewProvider) {
        mExpandedContentViewProvider = viewProvider;
    }

    /**
     * Default implementation that just shows a textview.
     */
    private static SingleViewProvider getDefaultExpandedContentProvider(final MiniDescriptionTextView textView) {
        // Captured now; later setText calls do not change a dialog already built.
        final CharSequence text = textView.mFullText;
        return new SingleViewProvider() {
            @Override
            public View getView(Context context, LayoutInflater inflater, ViewGroup container) {
                final View result = inflater.inflate(R.layout.read_dialog_default_layout, container);
                TextView mainText = (TextView) result.findViewById(R.id.txt);
                mainText.setText(text);

                return result;
            }
        };
    }

    public boolean isUseGuillemet() {
        return mUseGuillemet;
    }

    /**
     * If true and text is ellipsized, guillemet icon is shown and ellipsis is _not_ shown.
     * If false, ellipsis is shown and guillemet is _not_ shown, regardless of width.
     *
     * Defaults to true.
     */
    public void setUseGuillemet(boolean isUseGuillemet) {
        mUseGuillemet = isUseGuillemet;
        // The guillemet and the footer's END ellipsis never show together.
        if (mUseGuillemet) {
            mGuillemet.setVisibility(VISIBLE);
            mFooterText.setEllipsize(null);
        } else {
            mGuillemet.setVisibility(GONE);
            mFooterText.setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
