/*
 * Draws a caption strip across the bottom of a cover: a nine-patch underlay, an optional play
 * button, and a title and subtitle cut to fit with a trailing ellipsis. Bitmaps, paints and layout
 * positions are static and shared by every instance. ensureBitmapsAndDrawables loads them,
 * freeBitmapsAndDrawables drops them, and setTextScaleAndPosition rescales them whenever the cover
 * height changes. Callers set text and options through setupBanner or the setters, feed the
 * selection amount through setSelectAmount, and then call draw, which lays out one of several text
 * arrangements depending on which strings are present.
 */
package com.amazon.bueller.launcher.ui.carousel.decorations;

import android.amazon.res.AmazonInternalHelper;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.carousel.ViewDecoration;
import com.amazon.bueller.launcher.util.Utils;

import java.util.regex.Pattern;

public class BannerDecoration extends ViewDecoration
{
    /**
     * Every static field is shared by all banners, so a change made while drawing one banner, such
     * as paint alpha or text size, carries over to the next one drawn.
     */
    private static NinePatchDrawable sNinePatchDrawable;
    private static Bitmap            sPlayButton;
    private static Paint             sPlayButtonPaint;
    private static TextPaint         sTitleTextPaint;
    private static TextPaint         sSubtitleTextPaint;
    /**
     * Fields ending in Default hold unscaled resource dimensions, and their counterparts hold
     * those values times the current scale; -1 marks the height as not yet loaded.
     */
    private static float             sBannerHeightDefault           = -1;
    private static float             sBannerHeight                  = -1;
    private static float             sLeftPadding                   = 0;
    private static float             sTopPadding                    = 0;
    private static float             sTopPaddingDefault             = 0;
    /**
     * These positions are text baselines in pixels, measured down from the banner's top edge.
     */
    private static float             sTitleTopPosition              = 0;
    private static float             sTitleCenteredPosition         = 0;
    private static float             sTitleBottomPosition           = 0;
    private static float             sTitleDefaultHeight            = 0;
    private static float             sSubtitlePosition              = 0;
    private static float             sSubtitleCenteredPosition      = 0;
    private static float             sSubtitleTextHeight            = 0;
    private static float             sSubtitleDefaultHeight         = 0;
    private static float             sFocusedHomeRowHeight          = 0;
    /**
     * Starts at 1 to match the scale that ensureBitmapsAndDrawables lays out with.
     */
    private static float             sPreviousTextScale             = 1;
    private static float             sTitleTextBottomPositionPaddingDefault = 0;
    private static float             sTextPaddingDefault            = 0;
    /**
     * Scratch rectangle reused for each measurement so layout does not allocate.
     */
    private static Rect              sComputeTextBoundsRect         = new Rect();
    private static float             sDetailsTitleTopPosition       = 0;
    private static float             sDetailsSubtitlePosition       = 0;
    /**
     * Extra gap between stacked subtitle lines, in pixels; it is not multiplied by the scale.
     */
    private static final float sSubtitleTextLeading = 12.0f;

    private final Context            mContext;
    private String                   mTitleText                     = null;
    private String                   mSubtitleText                  = null;
    private boolean                  mShowPlayButton                = false;
    private boolean                  mUseDetailsLayout              = false;
    private boolean                  mFadeOutSelected               = false;
    /**
     * Space in pixels kept clear between the end of the text and the banner's right edge.
     */
    private float                    mTextRightPadding              = 0;
    /**
     * Only read when mFadeOutSelected is set, where a higher amount makes the banner more
     * transparent.
     */
    private float                    mSelectAmount                  = 0;
    private Pattern                  mNewLinePattern;

    /**
     * Title and subtitle each keep their own cache, so changing one does not force the other to be
     * ellipsized again.
     */
    private final CachedEllipsizedText mTitleCachedEllipsizedText       = new CachedEllipsizedText();
    private final CachedEllipsizedText mSubtitleCachedEllipsizedText    = new CachedEllipsizedText();
    private final Rect mBannerBounds                  = new Rect();

    public BannerDecoration(Context context)
    {
        mContext = context;
        // Loading here means the shared paints and bitmaps exist before the first draw; the
        // context must be able to supply resources.
        ensureBitmapsAndDrawables(context);
    }

    public void setupBanner(String title, String subTitle, boolean showPlayButton)
    {
        // Turns details layout off but leaves mTextRightPadding at whatever it was before.
        setupBanner(title, subTitle, showPlayButton, false);
    }

    public void setupBanner(String title, String subTitle, boolean showPlayButton, boolean useDetailsLayout)
    {
        mTitleText = title;
        mSubtitleText = subTitle;
        mShowPlayButton = showPlayButton;
        mUseDetailsLayout = useDetailsLayout;
    }

    /**
     * Sets up the banner and keeps the given amount of space free to the right of the text.
     */
    public void setupBanner(String title, String subTitle, boolean showPlayButton, float textRightPadding)
    {
        // Delegating through the three-argument form also resets details layout to false.
        setupBanner(title, subTitle, showPlayButton);
        mTextRightPadding = textRightPadding;
    }

    public void setTitleText(String text)
    {
        mTitleText = text;
    }

    public void setSubtitleText(String text)
    {
        mSubtitleText = text;
    }

    public void setShowPlayButton(boolean showPlayButton)
    {
        mShowPlayButton = showPlayButton;
    }

    public void setUseDetailsLayout(boolean useDetailsLayout)
    {
        mUseDetailsLayout = useDetailsLayout;
    }

    public void setFadeOutSelected(boolean fadeOutSelected)
    {
        mFadeOutSelected = fadeOutSelected;
    }

    public void setTextRightPadding(float textRightPadding)
    {
        mTextRightPadding = textRightPadding;
    }

    @Override
    public Rect getViewPadding(Rect cover)
    {
        // Returns the cover unchanged, because the banner is painted inside the cover and asks for
        // no extra space.
        return cover;
    }

    @Override
    public void draw(Canvas canvas, Rect coverBounds)
    {
        if (coverBounds != null)
        {
            // Called again here because freeBitmapsAndDrawables may have cleared the shared
            // resources after this instance was built.
            ensureBitmapsAndDrawables(mContext);

            // Scale is the cover height relative to the focused row height. For example, a 150 px
            // cover with a 300 px reference height gives 0.5, which halves the text sizes and
            // paddings.
            float textScale = coverBounds.height() / sFocusedHomeRowHeight;

            // Layout is recomputed only when the scale differs from the last one applied, since
            // banners of equal height share the same results.
            if (sPreviousTextScale != textScale)
            {
                setTextScaleAndPosition(textScale);
            }

            // The paints are shared, so alpha is set on both branches of every draw. Otherwise a
            // faded banner would leave the next banner faded too.
            if (mFadeOutSelected)
            {
                // For example, a select amount of 0.25 gives (1 - 0.25) * 255 = 191.25, which
                // truncates to 191. The clamp keeps amounts outside 0 to 1 within the 0 to 255
                // byte range.
                int byteAlpha = Utils.clamp((int) ((1 - mSelectAmount) * 255), 0, 255);
                sSubtitleTextPaint.setAlpha(byteAlpha);
                sTitleTextPaint.setAlpha(byteAlpha);
                sNinePatchDrawable.setAlpha(byteAlpha);
            }
            else
            {
                sSubtitleTextPaint.setAlpha(255);
                sTitleTextPaint.setAlpha(255);
                sNinePatchDrawable.setAlpha(255);
            }

            mBannerBounds.set(coverBounds);
            // The underlay fills only the bottom strip of the cover; for example, a bottom of 400
            // and a banner height of 80 put its top at 320.
            mBannerBounds.top = mBannerBounds.bottom - (int) sBannerHeight;
            sNinePatchDrawable.setBounds(mBannerBounds);
            sNinePatchDrawable.draw(canvas);

            // X where content starts; it moves right if a play button takes the first slot.
            float leftPadding = mBannerBounds.left + sLeftPadding;

            if (mShowPlayButton)
            {
                canvas.drawBitmap(sPlayButton, leftPadding, mBannerBounds.top + sTopPadding, sPlayButtonPaint);
                // Text starts after the button plus a second left padding, at left + 2 *
                // sLeftPadding + button width.
                leftPadding += sLeftPadding + sPlayButton.getWidth();
            }

            String titleTextEllipsized;
            String subtitleTextEllipsized;

            // Both strings share the same available width. A null string yields null, which the
            // branches below treat as absent.
            titleTextEllipsized = mTitleCachedEllipsizedText.ellipsize(mTitleText, (int) (mBannerBounds.right - leftPadding - mTextRightPadding), sTitleTextPaint);
            subtitleTextEllipsized = mSubtitleCachedEllipsizedText.ellipsize(mSubtitleText, (int) (mBannerBounds.right - leftPadding - mTextRightPadding), sSubtitleTextPaint);

            if (!mUseDetailsLayout)
            {
                // In the standard layout, a subtitle alone is centered against the play button's
                // height, and when both strings are null nothing but the underlay and button is
                // drawn.
                if (titleTextEllipsized == null && subtitleTextEllipsized != null)
                {
                    drawSubtitleTextLineByLine(canvas, subtitleTextEllipsized, leftPadding, mBannerBounds.top + sSubtitleCenteredPosition);
                }
                else if (titleTextEllipsized != null && subtitleTextEllipsized == null)
                {
                    // A title alone is centered beside the play button when one is shown, and
                    // otherwise sits at the lower single-line position.
                    canvas.drawText(titleTextEllipsized, leftPadding, mBannerBounds.top + (mShowPlayButton ? sTitleCenteredPosition : sTitleBottomPosition), sTitleTextPaint);
                }
                else if (titleTextEllipsized != null)
                {
                    // With both strings, the title sits at the top and the subtitle's last line
                    // sits below it.
                    canvas.drawText(titleTextEllipsized, leftPadding, mBannerBounds.top + sTitleTopPosition, sTitleTextPaint);
                    drawSubtitleTextLineByLine(canvas, subtitleTextEllipsized, leftPadding, mBannerBounds.top + sSubtitlePosition);
                }
            }
            else
            {
                // Details layout reverses the order, putting the subtitle above the title; a title
                // alone is placed the same way as in the standard layout.
                if (subtitleTextEllipsized == null && titleTextEllipsized != null)
                {
                    canvas.drawText(titleTextEllipsized, leftPadding, mBannerBounds.top + (mShowPlayButton ? sTitleCenteredPosition : sTitleBottomPosition), sTitleTextPaint);
                }
                else
                {
                    if (titleTextEllipsized != null)
                    {
                        canvas.drawText(titleTextEllipsized, leftPadding, mBannerBounds.top + sDetailsTitleTopPosition, sTitleTextPaint);
                    }

                    if (subtitleTextEllipsized != null)
                    {
                        drawSubtitleTextLineByLine(canvas, subtitleTextEllipsized, leftPadding, mBannerBounds.top + sDetailsSubtitlePosition);
                    }
                }
            }
        }
    }


    private void drawSubtitleTextLineByLine(Canvas canvas, String subtitleTextEllipsized, float leftPadding, float topPadding)
    {
        // Single-line text is drawn directly without splitting.
        if (subtitleTextEllipsized.indexOf('\n') < 0)
        {
            canvas.drawText(subtitleTextEllipsized, leftPadding, topPadding, sSubtitleTextPaint);
        }
        else
        {
            String[] lines = TextUtils.split(subtitleTextEllipsized, getNewLinePattern());
            for (int i = 0; i < lines.length; i++)
            {
                // The given baseline belongs to the last line, and earlier lines stack upward.
                // With three lines, a height of 20 and a leading of 12, they sit at top - 64, top
                // - 32 and top.
                canvas.drawText(lines[i], leftPadding, topPadding - (sSubtitleTextHeight + sSubtitleTextLeading) * (lines.length - i - 1), sSubtitleTextPaint);
            }
        }
    }

    private Pattern getNewLinePattern()
    {
        if (mNewLinePattern == null)
        {
            // Compiled on first use and then reused by this instance.
            mNewLinePattern = Pattern.compile("\n");
        }
        return mNewLinePattern;
    }

    private static void ensureBitmapsAndDrawables(Context context)
    {
        // sPlayButton doubles as the loaded flag, so every shared field is refilled together after
        // freeBitmapsAndDrawables.
        if (sPlayButton == null)
        {
            Resources resources = context.getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.content_text_underlay);
            byte[] chunk = bitmap.getNinePatchChunk();
            // Builds the stretchable underlay from the decoded bitmap's own nine-patch chunk, with
            // an empty padding rectangle.
            sNinePatchDrawable = new NinePatchDrawable(resources, bitmap, chunk, new Rect(), null);
            sPlayButton = BitmapFactory.decodeResource(resources, R.drawable.play_button_focused);
            sPlayButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            sTitleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            sTitleTextPaint.setStyle(Paint.Style.FILL);
            sTitleTextPaint.setTextAlign(Paint.Align.LEFT);
            sTitleTextPaint.setColor(resources.getColor(R.color.cover_banner_title));
            sTitleDefaultHeight = resources.getDimension(R.dimen.banner_title_text_size);
            sTitleTextPaint.setTypeface(AmazonInternalHelper.Typeface.HELVETICA_LT_75Bold());

            // The same dimension is used for the shadow radius and both offsets, so the shadow
            // falls down and to the right.
            float shadowSize = resources.getDimension(R.dimen.banner_title_text_shadow_size);
            sTitleTextPaint.setShadowLayer(shadowSize, shadowSize, shadowSize, resources.getColor(R.color.cover_banner_title_shadow));

            sSubtitleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            sSubtitleTextPaint.setStyle(Paint.Style.FILL);
            sSubtitleTextPaint.setTextAlign(Paint.Align.LEFT);
            sSubtitleTextPaint.setColor(resources.getColor(R.color.cover_banner_title));
            sSubtitleDefaultHeight = resources.getDimension(R.dimen.banner_subtitle_text_size);
            sSubtitleTextPaint.setTypeface(AmazonInternalHelper.Typeface.HELVETICA_LT_65MEDIUM());

            shadowSize = resources.getDimension(R.dimen.banner_subtitle_text_shadow_size);
            sSubtitleTextPaint.setShadowLayer(shadowSize, shadowSize, shadowSize, resources.getColor(R.color.cover_banner_title_shadow));

            sFocusedHomeRowHeight = resources.getDimension(R.dimen.tombstone_height);
            sLeftPadding = resources.getDimension(R.dimen.banner_left_padding);
            sTopPaddingDefault = resources.getDimension(R.dimen.banner_title_text_top_padding);
            sTitleTextBottomPositionPaddingDefault = resources.getDimension(R.dimen.banner_title_text_single_line_top_padding);
            sTextPaddingDefault = resources.getDimension(R.dimen.banner_subtitle_text_top_padding);
            sBannerHeightDefault = resources.getDimension(R.dimen.banner_underlay_height);

            // Must come after sPlayButton is decoded, because the centered positions read its
            // height.
            setTextScaleAndPosition(1.0f);
        }
    }

    /**
     * Scales every default dimension by scaleY, sets both text sizes, and derives all baselines
     * from the measured height of a capital letter.
     */
    private static void setTextScaleAndPosition(float scaleY)
    {
        float titleTextBottomPositionPadding = sTitleTextBottomPositionPaddingDefault * scaleY;
        float textPadding = sTextPaddingDefault * scaleY;
        sTopPadding = sTopPaddingDefault * scaleY;
        sBannerHeight = sBannerHeightDefault * scaleY;
        float scaledTitleTextHeight = sTitleDefaultHeight * scaleY;
        float scaledSubtitleTextHeight = sSubtitleDefaultHeight * scaleY;
        sTitleTextPaint.setTextSize(scaledTitleTextHeight);
        sSubtitleTextPaint.setTextSize(scaledSubtitleTextHeight);
        // The bounds of "A" give the cap height at the new text size, which serves as the title's
        // text height.
        sTitleTextPaint.getTextBounds("A", 0, 1, sComputeTextBoundsRect);
        float titleTextHeight = sComputeTextBoundsRect.height();
        sTitleTopPosition = sTopPadding + titleTextHeight;
        // Places the baseline so a capital letter is vertically centered on the play button drawn
        // at sTopPadding. For example, a 40 px button and a 20 px cap height give sTopPadding +
        // 30, so the letter spans +10 to +30 and is centered at +20, the button's middle.
        sTitleCenteredPosition = sTopPadding + (sPlayButton.getHeight() + sComputeTextBoundsRect.height()) * 0.5f;
        sTitleBottomPosition = titleTextBottomPositionPadding + titleTextHeight;
        sSubtitleTextPaint.getTextBounds("A", 0, 1, sComputeTextBoundsRect);
        sSubtitleTextHeight = sComputeTextBoundsRect.height();
        sSubtitlePosition = sTitleTopPosition + textPadding + sSubtitleTextHeight;
        // Uses the same centering as the title, based on the subtitle's cap height, which the
        // rectangle now holds.
        sSubtitleCenteredPosition = sTopPadding + (sPlayButton.getHeight() + sComputeTextBoundsRect.height()) * 0.5f;
        // In details layout, the subtitle comes first and the title's baseline sits one padding
        // plus one title height below it.
        sDetailsSubtitlePosition = sTopPadding + sSubtitleTextHeight;
        sDetailsTitleTopPosition = sDetailsSubtitlePosition + textPadding + titleTextHeight;

        sPreviousTextScale = scaleY;
    }

    /**
     * Only the bitmaps and paints are dropped, while scaled positions keep their values; the next
     * constructor or draw reloads everything.
     */
    public static void freeBitmapsAndDrawables()
    {
        sNinePatchDrawable = null;
        sPlayButton = null;
        sPlayButtonPaint = null;
        sTitleTextPaint = null;
        sSubtitleTextPaint = null;
    }

    @Override
    public boolean setSelectAmount(float amount)
    {
        // Reports whether the amount actually changed, so callers can skip a redraw when it did
        // not.
        boolean change = false;
        if (amount != mSelectAmount)
        {
            change = true;
            mSelectAmount = amount;
        }
        return change;
    }

    /**
     * Caches the ellipsized text so a new string is not created every time draw is called.
     */
    private static class CachedEllipsizedText
    {
        private String mText;
        private int mWidth;
        private TextPaint mPaint;
        private String mEllipsizedText;

        public String ellipsize(String text, int width, TextPaint textPaint)
        {
            // A null string clears the cache, so the next non-null string is always ellipsized
            // afresh.
            if (text == null)
            {
                mText = null;
                mWidth = 0;
                mPaint = null;
                mEllipsizedText = null;
            }
            else if (!text.equals(mText) || width != mWidth || textPaint != mPaint)
            {
                mText = text;
                mWidth = width;
                mPaint = textPaint;
                // Cuts the text at its end so it fits within the width, adding an ellipsis when
                // truncated.
                mEllipsizedText = (String) TextUtils.ellipsize(mText, mPaint, mWidth, TextUtils.TruncateAt.END);
            }
            return mEllipsizedText;
        }

    }
}
