package com.amazon.bueller.launcher.ui.carousel.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.amazon.android.graphics.drawable.DirectTextureDrawable;
import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.ScreenType;
import com.amazon.bueller.launcher.ui.animation.Animation;
import com.amazon.bueller.launcher.ui.animation.Arrive;
import com.amazon.bueller.launcher.ui.carousel.CarouselView;
import com.amazon.bueller.launcher.ui.carousel.DefaultMissingImageFactory;
import com.amazon.bueller.launcher.ui.carousel.MissingImageFactory;
import com.amazon.bueller.launcher.ui.carousel.ViewDecoration;
import com.amazon.bueller.launcher.ui.carousel.ViewDecorator;
import com.amazon.bueller.launcher.ui.carousel.adapter.PagingCarouselAdapter;
import com.amazon.bueller.launcher.ui.carousel.decorations.BannerDecoration;
import com.amazon.bueller.launcher.ui.carousel.decorations.DimmerDecoration;
import com.amazon.bueller.launcher.ui.carousel.decorations.LoadingDecoration;
import com.amazon.bueller.launcher.ui.carousel.decorations.ShadowDecoration;
import com.amazon.bueller.launcher.ui.graphics.FocusedShimmerGradient;
import com.amazon.bueller.launcher.ui.list.CoverItemProvider;
import com.amazon.bueller.launcher.ui.list.OnCategoryChangeListener;
import com.amazon.bueller.launcher.ui.list.PagingView;
import com.amazon.bueller.launcher.ui.list.RegionOfInterest;
import com.amazon.bueller.launcher.ui.list.RegionOfInterestListener;
import com.amazon.bueller.launcher.ui.list.handler.ItemListListener;
import com.amazon.bueller.launcher.ui.view.FocusedShimmerView;
import com.amazon.bueller.launcher.util.BuellerSicsObserver;
import com.amazon.bueller.launcher.util.Releasable;
import com.amazon.bueller.launcher.util.Utils;
import com.amazon.bueller.sics.ImageManager;
import com.amazon.bueller.sics.SICSCachingPolicy;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A View that renders a cover or a stack of covers. It can display either a single image or a stack of images loaded
 * from a {@link CoverItemProvider}. It can also be put into a {@link #setDimmedAmount dimmed state} and a
 * {@link #setSelectAmount highlighted state}.
 */
public class DecoratedCoverView extends View implements PagingView, ICarouselItemView, Releasable {

    private static final String TAG = DecoratedCoverView.class.getSimpleName();
    private static final float ANIMATION_DURATION = 0.3f;

    /** Defined widths for covers: one for each type of cover */
    private static final int MISSING_IMAGE_INDEX = -1;
    private static float sDefaultCoverWidthMovie = 0f;
    private static float sDefaultCoverWidthTv = 0f;
    private static float sDefaultCoverWidthOther = 0f;

    /**
     * The default size between two views in a stacked cover in the collapsed state.
     */
    private static final int DEFAULT_COLLAPSED_SPACING = 50;

    /**
     * The default size between two views in a stacked cover in the expanded state.
     */
    private static final int DEFAULT_REVEALED_SPACING = 100;

    /**
     * The default maximum number of covers to show in a stacked cover.
     */
    private static final int DEFAULT_STACK_SIZE = 3;

    /**
     * Missing image opacity value.
     */
    private static final int MISSING_IMAGE_OPACITY = 230;

    /**
     * The scale down amount for an app icon background (non-transparent portion)
     */
    private static float sAppIconReductionAmount = 0.9f;

    /**
     * Padding around the cover on each side, computed by {@link #getViewPadding}.
     */
    private static Rect mViewPadding = new Rect();
    static ShadowDecoration mDummyShadowDecoration = null;

    /**
     * Shared drawables for drawing the drop shadow behind the stack.
     */
    private static Bitmap sStackShadowBitmap;
    private static NinePatchDrawable sStackShadowDrawable;
    private static float sShadowWidth;

    /**
     * Shared app icon background drawable, loaded once in the background.
     */
    private static Future<Drawable>  sAppIconBackgroundFuture;
    protected CoverItemProvider<?> mItem = null;
    /**
     * A flag indicating that the focus animation was requested before the image was loaded, so it should be played
     * on the next measure once the image is available.
     */
    private boolean mDelayFocusAnimation = false;

    /**
     * Whether DimmerDecoration is currently enabled for this view.
     */
    private boolean mDim = true;
    protected PagingCarouselAdapter<?, ? extends CoverItemProvider<?>, ?> mStackAdapter = null;

    /**
     * The missing image watermark drawn on top of the cover.
     */
    protected ImageData mMissingImageOverlay = null;

    protected ScaleType mScaleType = ScaleType.FIT_XY;

    private final ViewDecorator mDecorator = new ViewDecorator();
    private final DimmerDecoration mDimmerDecoration = new DimmerDecoration();

    private final Rect mCoverBounds = new Rect();

    /**
     * A reusable rect used for temporary computations during a render pass. Should always be set to mCoverBounds before
     * use, and should never be assumed to contain a particular value once execution has left the current stack frame.
     *
     * This <b>MUST</b> be used for holding the cover bounds only.
     */
    private final Rect mCachedCoverBounds = new Rect();

    /**
     * Temporary region of interest
     */
    private final RegionOfInterest mRegionOfInterest = new RegionOfInterest();

    /**
     * Cached reference to resources
     */
    private final Resources mResources = getResources();
    private final Rect mTempDrawableBounds = new Rect();

    private final StackDataSetObserver mDataSetObserver = new StackDataSetObserver();
    private final int mCollapsedSpacing;
    private final ShadowDecoration mShadowDecoration;
    /**
     * Decoration drawn while the cover image is loading.
     */
    private final LoadingDecoration mLoadingDecoration;
    protected ArrayList<ImageData> mImageData;
    private IFileIdentifier mImageFileId;
    /**
     * Background image drawn behind covers that show the missing image.
     */
    private Drawable mMissingImageBgImage;
    private boolean mRequestFadeIn = false;
    private Animation mFadeInAnimation = null;
    /**
     * The maximum number of items that should be shown in the stack. Defaults to 3.
     */
    private int mMaxStackSize = DEFAULT_STACK_SIZE;
    private int mRevealedSpacing;
    private int mStackSize;

    /**
     * The index of the item in the adapter backing this view if any.
     */
    private int mAdapterIndex = -1;
    private final MissingImageFactory mMissingImageFactory;

    /**
     * Cover size when pre-Expand. -1 means not pre-expanded.
     */
    private int mPreExpandWidth = -1;
    private boolean mFadeInAnimPending = false;
    private Animation mExpandAnimation;

    private final SICSCachingPolicy mSics;

    private final ImageManager mImageManager;

    public DecoratedCoverView(Context context, ImageManager sics, CoverItemProvider<?> coverItem) {
        this(context, sics, coverItem, null);
    }

    /**
     * @param context
     *            The context of the app. That is, the activity.
     * @param sics
     *            {@link ImageManager} instance this class should use
     * @param coverItem
     *            The backing data for this view.
     * @param missingImageFactory
     *            The factory for images to use in place of missing images for this {@link DecoratedCoverView}. This
     *            can be <code>null</code>, in which case the default factory will be used.
     */
    public DecoratedCoverView(Context context, ImageManager sics, CoverItemProvider<?> coverItem,
            MissingImageFactory missingImageFactory) {
        super(context);
        // doPreloading throws off the main thread, so this constructor must run on the main
        // thread.
        doPreloading(getContext());
        mLoadingDecoration = new LoadingDecoration(context);
        // These widths are static and shared by all instances; each new view writes them again
        // from its own context's resources.
        sDefaultCoverWidthMovie = context.getResources().getDimension(R.dimen.carousel_cover_default_movie_width);
        sDefaultCoverWidthTv = context.getResources().getDimension(R.dimen.carousel_cover_default_tv_width);
        sDefaultCoverWidthOther = context.getResources().getDimension(R.dimen.carousel_cover_default_other_width);
        TypedValue tempVal = new TypedValue();
        // The reduction amount is stored as a float resource under a string id; the true flag
        // resolves references to the final value.
        context.getResources().getValue(R.string.cover_app_icon_reduction_amount, tempVal, true);
        sAppIconReductionAmount = tempVal.getFloat();

        // This view does its own drawing in onDraw.
        setWillNotDraw(false);

        TypedArray a = context.obtainStyledAttributes(null, R.styleable.RollupView, R.attr.rollupViewStyle, 0);
        mCollapsedSpacing = (int) a.getDimension(R.styleable.RollupView_collapsed_spacing, DEFAULT_COLLAPSED_SPACING);
        mMaxStackSize = a.getInt(R.styleable.RollupView_stack_size, DEFAULT_STACK_SIZE);
        mRevealedSpacing = (int) a.getDimension(R.styleable.RollupView_revealed_spacing, DEFAULT_REVEALED_SPACING);
        // mRevealedSpacing holds only the extra spacing added when fully selected, so collapsed
        // plus revealed equals the styled reveal spacing. With the defaults, 100 - 50 leaves 50
        // extra pixels per gap at select amount 1.
        mRevealedSpacing -= mCollapsedSpacing;

        // A zero or negative styled stack size would leave mImageData empty and break every
        // get(0), so it falls back to the default of 3.
        if (mMaxStackSize <= 0) {
            mMaxStackSize = DEFAULT_STACK_SIZE;
        }

        // One ImageData and one observer is made per possible stack slot, up front. Later code
        // indexes into this list by slot and never grows it, so mStackSize must never exceed
        // mMaxStackSize.
        mImageData = new ArrayList<DecoratedCoverView.ImageData>(mMaxStackSize);
        for (int i = 0; i < mMaxStackSize; i++) {
            mImageData.add(new ImageData(null, new SicsObserver(sics, i), null, null));
        }

        mImageManager = sics;
        mSics = new SICSCachingPolicy(sics, this);
        // Zero buffer images keeps this view's caching policy from holding images beyond those
        // shown.
        mSics.setNumBufferImages(0);

        mShadowDecoration = new ShadowDecoration(context);

        if (missingImageFactory == null) {
            mMissingImageFactory = DefaultMissingImageFactory.getInstance(context, sics);
        } else {
            mMissingImageFactory = missingImageFactory;
        }
        // The watermark overlay uses index MISSING_IMAGE_INDEX so that setImageDrawable routes its
        // drawable to mMissingImageOverlay instead of a stack slot.
        mMissingImageOverlay = new ImageData(null, new SicsObserver(sics, MISSING_IMAGE_INDEX), null, null);

        // The missing image for this item is requested at construction, so a later fallback can
        // often find it already in memory.
        IFileIdentifier image = mMissingImageFactory.getMissingImage(coverItem);
        mImageManager.loadImage(image);

        setItem(coverItem);
    }

    @Override
    public void release() {
        mLoadingDecoration.release();
        // Every slot's observer is deregistered, including slots at or past the current stack
        // size.
        for (int i = 0; i < mImageData.size(); i++) {
            mImageData.get(i).sicsObserver.deregisterImageObservation();
        }
        mMissingImageOverlay.sicsObserver.deregisterImageObservation();
        if (mExpandAnimation != null) {
            mExpandAnimation.release();
            mExpandAnimation = null;
        }
        if (mFadeInAnimation != null) {
            mFadeInAnimation.release();
            mFadeInAnimation = null;
        }
    }

    /**
     * Sets the scale type. The image is non-uniformly scaled in the {@link ScaleType#FIT_XY} scale type. In
     * {@link ScaleType#CENTER_CROP} scale type, the image is scaled uniformly and cropped to fill the view.
     *
     */
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != mScaleType) {
            mScaleType = scaleType;
            updateAllImageTransforms();
            requestCarouselUpdate();
        }
    }

    public ScaleType getScaleType() {
        return mScaleType;
    }

    public void startExpandAnim(CoverLoadPolicy p) {
        mFadeInAnimPending = false;
        Drawable drawable = mImageData.get(0).drawable;
        if (drawable != null) {
            mFadeInAnimation = Arrive.transition(ANIMATION_DURATION, 0f, 1f,
                    mFadeInAnimation);
            int newWidth = drawable.getIntrinsicWidth();
            // If cover width is changing, schedule measurement request for animation.
            if (mPreExpandWidth != newWidth) {
                if (p.getShowLoadingTiles()) {
                    mExpandAnimation = Arrive.transition(
                            ANIMATION_DURATION, mPreExpandWidth,
                            newWidth, mExpandAnimation);
                }
                requestCarouselUpdate();
            }
        }
    }

    /**
     * Sets the drawable shown at the given index.
     *
     * @param drawable
     *            The image to display.
     * @param drawableIndex
     *            The index of the drawable to set.
     */
    public void setImageDrawable(Drawable drawable, int drawableIndex) {
        final ImageData imageData;
        switch (drawableIndex) {
        case MISSING_IMAGE_INDEX:
            imageData = mMissingImageOverlay;
            break;
        default:
            imageData = mImageData.get(drawableIndex);
            break;
        }
        Drawable currentDrawable = imageData.drawable;
        boolean requestMeasure = false;

        // Only the first image arriving at slot 0 after onDraw saw slot 0 empty starts the expand
        // and fade in. The width it starts from is the old drawable's width, or else the measured
        // width minus padding.
        if (drawable != null && drawableIndex == 0 && mRequestFadeIn) {
            mRequestFadeIn = false;
            mFadeInAnimPending = true;
            requestMeasure = true;
            if (currentDrawable != null) {
                mPreExpandWidth = currentDrawable.getIntrinsicWidth();
            } else {
                // Example: measured width 300 with padding 20 on each side gives a pre-expand
                // width of 260.
                mPreExpandWidth = getMeasuredWidth()
                        - mViewPadding.left
                        - mViewPadding.right;
            }
        } else if (drawable != currentDrawable) {
            requestMeasure = true;
        }
        imageData.drawable = drawable;
        imageData.hasTransparentPixels = false;
        if (drawable != null) {
            try {
                // The double cast compiles for any Drawable; a non-DirectTextureDrawable fails at
                // runtime and is caught below, leaving hasTransparentPixels false.
                final DirectTextureDrawable dt = (DirectTextureDrawable) (Object) drawable;
                // Sample the pixel at (2, 2) and flag the drawable if its alpha channel is zero.
                final int pixelFormat = dt.getTexture().getPixelFormat();
                final int pixelStride = dt.getPixelStride();
                final int byteStride = dt.getByteStride();
                // Bytes per pixel are derived from the two strides. For example, a byte stride of
                // 1024 over a pixel stride of 256 gives 4 bytes per pixel.
                final int bytesPerPixel = byteStride / pixelStride;
                final ByteBuffer buffer = dt.lockBuffer();
                // The offset of pixel (2, 2) is two pixels across plus two rows down. With 4 bytes
                // per pixel and a 1024 byte row, that is 8 + 2048 = 2056.
                final int pixel22 = getPixel(buffer, bytesPerPixel * 2 + byteStride * 2, pixelFormat);
                // The buffer is unlocked right after the single read. An exception from getPixel
                // would skip this unlock.
                dt.unlockBuffer();
                imageData.hasTransparentPixels = isPixelFullyTransparent(pixel22, pixelFormat);
            } catch (ClassCastException e) {
                // Not a DirectTextureDrawable; treat it as having no transparent pixels.
            }
        }
        updateImageTransform(imageData, drawableIndex);
        if (requestMeasure) {
            requestCarouselUpdate();
        } else {
            invalidate();
        }
        // The cast is guarded by the instanceof check, so other parents are simply not
        // invalidated.
        if (getParent() instanceof PagingCarouselView) {
            // Request redraw of parent to make cover drawn on top.
            ((PagingCarouselView)getParent()).invalidate();
        }
    }

    /**
     * Pulls a single pixel from a buffer from a position and returns the integer value for that pixel.
     *
     * @param buffer {@link ByteBuffer} buffer to pull from.
     * @param offset offset into the buffer to pull the pixel from.
     * @param pixelType the pixel format of the buffer.
     * @return An integer value for the given pixel.
     */
    private int getPixel(ByteBuffer buffer, int offset, int pixelType) {
        // Only format 1 is read. Any other format returns all bits set, which the check below
        // reports as not transparent.
        switch (pixelType) {
        case 1:
            return buffer.getInt(offset);
        }
        // Assume opaque for unknown formats.
        return 0xFFFFFFFF;
    }

    /**
     * Checks to see if a pixel is completely transparent. Assumes that the pixel is encoded as integer, and has an
     * alpha/transparency channel.
     *
     * @param pixel
     *            An integer value for a given pixel.
     * @param pixelType
     *            The pixel format of the pixel.
     * @return True if the pixel is completely transparent, false if not.
     */
    private boolean isPixelFullyTransparent(int pixel, int pixelType) {
        switch (pixelType) {
        case 1:
            // For format 1 only the low byte is tested for zero.
            return (pixel & 0x000000FF) == 0x00;
        }
        // Assume opaque for unknown formats.
        return false;
    }

    /**
     * @return True if this view is backing items as a stack, false otherwise.
     */
    protected boolean isStack() {
        return mItem != null && mItem.isStack();
    }

    @Override
    public Adapter getAdapter() {
        return mStackAdapter;
    }

    @Override
    public void refreshImages() {
        refreshImages(false);
    }

    public void refreshImages(boolean onlyIfHidden) {
        // Update the image data if it has changed
        if (!onlyIfHidden || mImageData.get(0).drawable == null) {
            updateImage();
        }
    }

    /**
     * Sets the backing for this view to a single CoverItemProvider. This backing does not use a
     * {@link PagingCarouselAdapter}, and can't be used to back a stack.
     *
     * @param item
     *            The backing to use for this view.
     */
    public void setItem(CoverItemProvider<?> item) {
        setItem(item, -1);
    }

    /**
     * Sets the backing for this view to a single CoverItemProvider. This backing does not use a
     * {@link PagingCarouselAdapter}, and can't be used to back a stack.
     *
     * @param item
     *            The backing to use for this view.
     * @param adapterIndex
     *            The index of the item in the adapter backing this item
     */
    public void setItem(CoverItemProvider<?> item, int adapterIndex) {
        mAdapterIndex = adapterIndex;
        mPreExpandWidth = -1;
        mFadeInAnimPending = false;
        if (mStackAdapter != null) {
            mStackAdapter.unregisterDataSetObserver(mDataSetObserver);
            mStackAdapter = null;
        }
        if (mItem != item) {
            mItem = item;
            updateItemCount();
            mLoadingDecoration.setItemData(item);
        }
        updateImage();
    }

    /**
     * Sets the backing adapter for a stacked cover view. This method requires that the adapter data can be filtered to
     * items in the stack using {@link com.amazon.bueller.launcher.ui.carousel.adapter.PagingCarouselAdapter#getItem(int)}.
     *
     * @param item
     *            The common items in the data set. This will be used when backing to show something that is not a
     *            stack.
     * @param adapter
     *            The adapter backing data for this stack.
     */
    public void setAdapter(CoverItemProvider<?> item,
            PagingCarouselAdapter<?, ? extends CoverItemProvider<?>, ?> adapter) {
        setAdapter(item, adapter, -1);
    }

    /**
     * Sets the backing adapter for a stacked cover view. This method requires that the adapter data can be filtered to
     * items in the stack using {@link com.amazon.bueller.launcher.ui.carousel.adapter.PagingCarouselAdapter#getItem(int)}.
     *
     * @param item
     *            The common items in the data set. This will be used when backing to show something that is not a
     *            stack.
     * @param adapter
     *            The adapter backing data for this stack.
     * @param adapterIndex
     *            The index of the item in the adapter backing this item
     */
    public void setAdapter(CoverItemProvider<?> item,
            PagingCarouselAdapter<?, ? extends CoverItemProvider<?>, ?> adapter, int adapterIndex) {
        mAdapterIndex = adapterIndex;
        mPreExpandWidth = -1;
        mFadeInAnimPending = false;
        if (mStackAdapter != null) {
            mStackAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mItem = item;
        mStackAdapter = adapter;
        updateItemCount();
        if (mStackAdapter != null) {
            ensureStackBitmapAndDrawable(getContext());
            // Start the adapter at its first position.
            mStackAdapter.setPosition(0);
            mStackAdapter.registerDataSetObserver(mDataSetObserver);
            mSics.refresh();
        }
        mLoadingDecoration.setItemData(item);
        updateImage();
    }

    public void updateItemCount() {
        if (isStack()) {
            mStackSize = mStackAdapter == null ? 0 : Math.min(mStackAdapter.getCount(), mMaxStackSize);
        } else {
            mStackSize = 1;
        }
    }

    public void updateImage() {
        // Point each sics observer at the image of its item.
        if (isStack()) {
            mSics.update();
            for (int i = 0; i < mStackSize; i++) {
                // This assumes mStackAdapter is set whenever isStack is true and mStackSize is
                // above zero. mStackSize is 0 when there is no adapter, so the loop does not run
                // then.
                mImageData.get(i).sicsObserver.updateImage(mStackAdapter.getItem(i));
            }
        } else {
            mImageData.get(0).sicsObserver.updateImage(mItem);
        }
        requestCarouselUpdate();
    }

    /**
     * Call this method when the layout size of any of the cover views changes. This will cause us to update the image
     * transforms according to the new sizes so that the image crop/scale behavior works properly.
     */
    protected void updateAllImageTransforms() {
        // This walks every allocated slot, not just mStackSize, so unused slots get their
        // transform cleared or recomputed too.
        for (int i = 0; i < mImageData.size(); i++) {
            updateImageTransform(mImageData.get(i), i);
        }
    }

    /**
     * Update the image transform according to the current scale type. This should be called whenever the view changes
     * size, the scale type changes or when the image content changes.
     *
     * @param imageData
     *            The image data for which to compute the transform. The transform will be put in its imageTransform
     *            field
     * @param index
     *            The index of {@code imageData} in mImageData. If imageData does not exist in mImageData, then this
     *            should just be a negative value.
     */
    protected void updateImageTransform(ImageData imageData, int index) {
        Drawable drawable = imageData.drawable;
        if (drawable == null) {
            imageData.imageTransform = null;
        } else {
            // A negative index (the overlay) is clamped to position 0, so the watermark takes the
            // head cover's bounds.
            getDrawableBounds(Math.max(0, index), drawable, mTempDrawableBounds);
            int dwidth = drawable.getIntrinsicWidth();
            int dheight = drawable.getIntrinsicHeight();
            int rwidth = mTempDrawableBounds.right - mTempDrawableBounds.left;
            int rheight = mTempDrawableBounds.bottom - mTempDrawableBounds.top;
            Rect bounds = imageData.drawableBounds;
            if (bounds == null) {
                bounds = new Rect();
                imageData.drawableBounds = bounds;
            }
            // FIT_XY stretches the drawable into the slot bounds with no matrix. The other scale
            // types keep intrinsic bounds and rely on the matrix.
            if (mScaleType == ScaleType.FIT_XY) {
                bounds.set(mTempDrawableBounds);
                imageData.imageTransform = null;
            } else {
                bounds.set(0, 0, dwidth, dheight);
                Matrix transform = imageData.imageTransform;
                if (transform == null) {
                    transform = new Matrix();
                } else {
                    transform.reset();
                }
                if (mScaleType == ScaleType.CENTER_CROP) {
                    float dx = mTempDrawableBounds.left;
                    float dy = mTempDrawableBounds.top;
                    float scale;
                    // This compares aspect ratios without dividing. If the drawable is relatively
                    // wider than the slot, height decides the scale and the horizontal overflow is
                    // split evenly. Example: a 200x100 image into a 100x100 slot scales by 1 and
                    // shifts dx by -50.
                    if (dwidth * rheight > rwidth * dheight) {
                        scale = rheight / (float) dheight;
                        dx += (rwidth - dwidth * scale) * 0.5F;
                    } else {
                        scale = rwidth / (float) dwidth;
                        dy += (rheight - dheight * scale) * 0.5F;
                    }
                    transform.setScale(scale, scale);
                    // The translation is rounded to whole pixels by adding 0.5 and truncating.
                    transform.postTranslate((int) (dx + 0.5F), (int) (dy + 0.5F));
                }
                imageData.imageTransform = transform;
            }
        }
    }

    protected void getDrawableBounds(int position, Drawable drawable, Rect drawableBounds) {
        float selectedAmount = getSelectedAmount();
        // Each slot is inset from the left by its index times the current gap, and from the right
        // by the number of slots after it. Example: 3 slots, gap 50, slot 1 gives left offset 50
        // and right offset 50.
        int leftOffset = position * (mCollapsedSpacing + (int) (mRevealedSpacing * selectedAmount));
        int rightOffset = (mStackSize - 1 - position) * (mCollapsedSpacing + (int) (mRevealedSpacing * selectedAmount));

        int right = mCoverBounds.right - rightOffset;
        int left;
        // The head slot and a null drawable start at the stacked left offset. Deeper slots are
        // sized from the right edge by the drawable's aspect at full cover height, so they keep
        // their proportions behind the head.
        if (drawable == null || position <= 0) {
            left = mCoverBounds.left + leftOffset;
        } else {
            left = right
                    - (int) Math.ceil(
                            drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight() * mCoverBounds.height()
                    );
        }
        drawableBounds.set(left, mCoverBounds.top, right, mCoverBounds.bottom);
    }

    public ViewDecorator getDecorator() {
        return mDecorator;
    }

    /**
     * Sets the dimmed state of all the covers.
     *
     * @param amount
     *            The amount to dim. 0 means not dimmed, 1 means full dimmed.
     * @return true iff the amount was changed from its previous value
     */
    @Override
    public boolean setDimmedAmount(float amount) {
        if (mDimmerDecoration.setDimmedAmount(amount)) {
            invalidate();
            return true;
        }
        return false;
    }

    @Override
    public float getDimmedAmount() {
        return mDimmerDecoration.getDimmedAmount();
    }

    /**
     * Perform the translation for when this shelf is moving to the focused position.
     *
     * @param amount
     *            The amount of select toward selected state
     * @return true iff the amount was changed from its previous value
     */
    @Override
    public boolean setSelectAmount(float amount) {
        // The decorator always receives the amount; only a change in the shadow's amount triggers
        // a carousel update.
        getDecorator().setSelectAmount(amount);
        if (mShadowDecoration.setSelectAmount(amount)) {
            requestCarouselUpdate();
            return true;
        }
        return false;
    }

    public float getSelectedAmount() {
        return mShadowDecoration.getSelectedAmount();
    }

    /**
     * Sets the selected state of the item
     *
     * @param selected
     *            Whether this view is selected
     */
    @Override
    public void setSelected(boolean selected) {
        final boolean oldValue = isSelected();

        // The old state is read before super changes it, so the animation only starts or stops on
        // an actual transition.
        super.setSelected(selected);
        if (oldValue == false && selected) {
            playFocusedAnimation();
        } else if (oldValue == true && selected == false) {
            stopFocusedAnimation();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus && isSelected()) {
            playFocusedAnimation();
        } else {
            stopFocusedAnimation();
        }
    }

    /**
     * Perform the translation for when this shelf is moving to the focused position.
     *
     * @param amount
     *            the amount of translation toward focus: 0 <= amount <= 1.
     */
    public void set2DSelectAmount(float amount) {
        // Unlike setSelectAmount, this neither updates the decorator nor requests a relayout.
        mShadowDecoration.setSelectAmount(amount);
    }

    /**
     * Determines the width and height that this view should be measured to. While the cover expands, the animated
     * width is used instead of the image's intrinsic width.
     *
     * @param widthMeasureSpec
     *            A measureSpec packed as an int.
     * @param heightMeasureSpec
     *            A measureSpec packed as an int.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        // Padding is removed from the spec sizes first, so all cover math below works on the cover
        // area alone and padding is added back at the end.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec) - mViewPadding.left - mViewPadding.right;
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec) - mViewPadding.bottom - mViewPadding.top;

        final Drawable stackHeadDrawable;
        float headAspect = -1;
        if (mStackSize == 0) {
            stackHeadDrawable = null;
        } else {
            stackHeadDrawable = mImageData.get(0).drawable;
        }

        if (stackHeadDrawable != null) {
            if (mExpandAnimation != null) {
                // While expanding, the animated width replaces the intrinsic width in the aspect,
                // so the measured width grows frame by frame. The animation is dropped once
                // complete.
                float newWidth = mExpandAnimation.update();
                headAspect = newWidth / (float)stackHeadDrawable.getIntrinsicHeight();
                if (mExpandAnimation.isComplete()) {
                    mExpandAnimation.release();
                    mExpandAnimation = null;
                }
            } else {
                headAspect = stackHeadDrawable.getIntrinsicWidth()
                        / (float) (stackHeadDrawable.getIntrinsicHeight());
            }
        }

        int calculatedWidth;
        int calculatedHeight;
        if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
            calculatedWidth = widthSize;
            calculatedHeight = heightSize;
        } else if (widthSpecMode != MeasureSpec.UNSPECIFIED) {
            calculatedWidth = widthSize;
            // headAspect stays -1 when no image is loaded, and the negated test also catches NaN.
            // The default cover width for the screen type is then used.
            if (!(headAspect > 0)) {
                // In this branch headAspect is width over the default width, so the computed
                // height equals the default cover width.
                headAspect = widthSize / getDefaultCoverWidth();
            }
            calculatedHeight = (int) Math.ceil(widthSize / headAspect);
        } else if (heightSpecMode != MeasureSpec.UNSPECIFIED) {
            calculatedHeight = heightSize;
            if (!(headAspect > 0)) {
                // Mirror case: with no image, the computed width equals the default cover width.
                headAspect = getDefaultCoverWidth() / heightSize;
            }
            calculatedWidth = (int) Math.ceil(heightSize * headAspect);
        } else {
            // With no constraints and no image, both sides use the default cover width, giving a
            // square cover.
            if (stackHeadDrawable == null) {
                calculatedWidth = (int) getDefaultCoverWidth();
            } else {
                calculatedWidth = stackHeadDrawable.getIntrinsicWidth();
            }
            if (stackHeadDrawable == null) {
                calculatedHeight = (int) getDefaultCoverWidth();
            } else {
                calculatedHeight = stackHeadDrawable.getIntrinsicHeight();
            }
        }
        if (stackHeadDrawable != null) {
            // Each extra stacked cover widens the view by one gap. Example: 3 covers, collapsed
            // 50, revealed 50 at select 0.5 adds 2 * 75 = 150.
            calculatedWidth += Math.max(0, mStackSize - 1)
                    * (mCollapsedSpacing + getSelectedAmount() * mRevealedSpacing);
        }

        // Cover bounds are set from the unpadded size before padding is added back.
        setupCoverBounds(calculatedWidth, calculatedHeight);

        calculatedWidth += mViewPadding.left + mViewPadding.right;
        calculatedHeight += mViewPadding.bottom + mViewPadding.top;

        // A size change is detected against the previous measurement, before it is overwritten.
        boolean areSizesChanging = calculatedWidth != getMeasuredWidth()
                || calculatedHeight != getMeasuredHeight();

        setMeasuredDimension(calculatedWidth, calculatedHeight);
        updateAllImageTransforms();
        // Always redraw, since the image transforms may have changed
        invalidate();

        // A focus animation that was delayed, or one whose size changed, is replayed once every
        // stack image is present.
        if ((mDelayFocusAnimation || areSizesChanging) && isImageLoaded()) {
            mDelayFocusAnimation = false;
            playFocusedAnimation();
        }
    }

    private boolean canShowImage(CoverLoadPolicy p) {
        // Views without an adapter index, or policies not loading left to right, always show;
        // otherwise the policy decides by index.
        return mAdapterIndex < 0 || !p.getLoadLeftToRight()
                || p.canShowImage(mAdapterIndex);
    }

    private boolean updateFadeInAnim() {
        if (mFadeInAnimation == null) {
            // With no fade running, the loading decoration is released on every draw.
            mLoadingDecoration.release();
        } else if (mFadeInAnimation.isComplete()) {
            mFadeInAnimation.release();
            mFadeInAnimation = null;
        }
        return mFadeInAnimation != null;
    }

    private int getFadeInAlpha() {
        // The fade animation runs from 0 to 1 and maps to alpha 0 to 255; with no animation the
        // image is fully opaque.
        return mFadeInAnimation == null ? 255
                : (int)(255 * mFadeInAnimation.update());
    }

    public void disableFadeInAnim() {
        mFadeInAnimPending = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final CoverLoadPolicy p = getLoadPolicy();

        boolean invalidate = updateFadeInAnim();
        boolean showingImage = false;
        boolean showLoadTile = p.getShowLoadingTiles();

        // The cached cover bounds may be modified by the decorations drawn below.
        mCachedCoverBounds.set(mCoverBounds);

        // An empty head slot here arms the fade-in for the next image set on slot 0.
        mRequestFadeIn = mImageData.get(0).drawable == null;
        if (mStackSize > 0
                && mImageData.get(0).drawable != null
                && canShowImage(p)) {
            showingImage = true;
            if (mFadeInAnimPending) {
                startExpandAnim(p);
            }

            // Slots are drawn from the back of the stack forward, so the head cover is painted
            // last and on top.
            for (int i = mStackSize - 1; i >= 0; i--) {
                Drawable drawable = mImageData.get(i).drawable;
                if (drawable != null) {
                    getDrawableBounds(i, drawable, mTempDrawableBounds);
                    canvas.save();
                    canvas.clipRect(mCoverBounds);
                    canvas.clipRect(mTempDrawableBounds);
                    // Draw the missing image background if this is a missing image
                    if (mImageFileId != null && mItem.showMissingImage()) {
                        if (mMissingImageBgImage == null) {
                            mMissingImageBgImage = mImageManager.getSicsImage(mImageFileId).getDrawable();
                        }
                        // Draw a background so it's not transparent..
                        canvas.drawColor(mResources.getColor(R.color.tv_cover_missing_image_bg));
                        final int left = Math.max(0, (canvas.getWidth() / 2)
                                - (mMissingImageBgImage.getIntrinsicWidth() / 2));
                        final int top = Math.max(0, (canvas.getHeight() / 2)
                                - (mMissingImageBgImage.getIntrinsicHeight() / 2));
                        final int right = left + mMissingImageBgImage.getIntrinsicWidth();
                        final int bottom = top + mMissingImageBgImage.getIntrinsicHeight();
                        mMissingImageBgImage.setBounds(left, top, right, bottom);
                        mMissingImageBgImage.draw(canvas);
                    }

                    Matrix proj = mImageData.get(i).imageTransform;
                    if (proj != null) {
                        canvas.concat(proj);
                    }
                    // Missing images are drawn at a fixed opacity and never fade in; only real
                    // images follow the fade alpha and can keep the view invalidating.
                    if (mItem.showMissingImage()) {
                        drawable.setAlpha(MISSING_IMAGE_OPACITY);
                    } else {
                        int alpha = getFadeInAlpha();
                        invalidate |= alpha != 255;
                        drawable.setAlpha(alpha);
                        if (alpha != 255 && showLoadTile) {
                            mLoadingDecoration.draw(canvas, mTempDrawableBounds);
                        }
                    }

                    // Draw the app icon background underneath any image that has transparent pixels
                    final Rect bounds = mImageData.get(i).drawableBounds;
                    final Drawable bgDrawable = getAppIconBackground(getContext());
                    // Only images whose sampled pixel was transparent get the app tile background.
                    // The image is then shrunk to 90% by default and inset by 5% on each side.
                    // Example: a 100 wide slot draws a 90 wide image starting 5 in.
                    if (mImageData.get(i).hasTransparentPixels && bgDrawable != null) {
                        bgDrawable.setBounds(bounds);
                        bgDrawable.draw(canvas);
                        final int scaleWidth = (int) (bounds.width() * sAppIconReductionAmount);
                        final int scaleHeight = (int) (bounds.height() * sAppIconReductionAmount);
                        // The 5% inset is fixed, so it centres the image only when the reduction
                        // amount is 0.9.
                        final int scaleTop = bounds.top + (int) (bounds.height() * 0.05f);
                        final int scaleLeft = bounds.left + (int) (bounds.width() * 0.05f);
                        drawable.setBounds(scaleLeft,
                                scaleTop,
                                scaleLeft + scaleWidth,
                                scaleTop + scaleHeight);
                    } else {
                        // Reset the bounds to the original coordinates
                        drawable.setBounds(bounds);
                    }
                    drawable.draw(canvas);
                    canvas.restore();
                    // Every cover but the rearmost casts a stack shadow to its right.
                    // sStackShadowDrawable is only built in setAdapter, so this relies on stacks
                    // with more than one cover coming from an adapter.
                    if (i != mStackSize - 1) {
                        sStackShadowDrawable.setBounds(mTempDrawableBounds.right,
                                mTempDrawableBounds.top,
                                mTempDrawableBounds.right + (int) sShadowWidth,
                                mTempDrawableBounds.bottom);
                        sStackShadowDrawable.draw(canvas);
                    }
                }
            }

            if (mMissingImageOverlay.drawable != null) {
                // Draw the missing image watermark icon on top of the stack.
                getDrawableBounds(0, mMissingImageOverlay.drawable, mTempDrawableBounds);
                canvas.save();
                canvas.clipRect(mCoverBounds);
                canvas.clipRect(mTempDrawableBounds);
                // The overlay's drawableBounds come from setupCoverBounds via
                // updateImageTransform, so they track the head cover after each measure.
                mMissingImageOverlay.drawable.setBounds(mMissingImageOverlay.drawableBounds);
                mMissingImageOverlay.drawable.setAlpha(MISSING_IMAGE_OPACITY);
                mMissingImageOverlay.drawable.draw(canvas);
                canvas.restore();
            }

            mDecorator.drawDecorations(canvas, mCachedCoverBounds);
            invalidate |= mDecorator.isInvalidated();
        } else if (showLoadTile) {
            // Draw loading icon decoration
            mLoadingDecoration.draw(canvas, mCachedCoverBounds);
            // Set the bounds to the maximum space available.
            mCachedCoverBounds.set(mCoverBounds);
            invalidate |= mLoadingDecoration.isDecorationInvalidated();
        }
        if (showingImage || showLoadTile) {
            // Draw the shadow and dimmer, faded in along with the image
            int alpha = showLoadTile ? 255 : getFadeInAlpha();
            mShadowDecoration.setAlpha(alpha);
            mShadowDecoration.draw(canvas, mCachedCoverBounds);

            mCachedCoverBounds.set(mCoverBounds);
            if (mDim) {
                float origAmount = mDimmerDecoration.getDimmedAmountUnfiltered();
                // The dimmer is scaled by the fade alpha only for this draw and then restored, so
                // the stored dim amount is never changed.
                mDimmerDecoration.setDimmedAmount(origAmount * (alpha / 255f));
                mDimmerDecoration.draw(canvas, mCachedCoverBounds);
                mDimmerDecoration.setDimmedAmount(origAmount);
                mCachedCoverBounds.set(mCoverBounds);
            }
        }

        // The shimmer only draws on a fully selected, undimmed, focused cover after its fade has
        // finished, and it keeps posting frames while that holds.
        if (shouldShowFocusedAnimation()) {
            final FocusedShimmerView shimmerView = FocusedShimmerView.getInstance(getContext());
            if (shimmerView != null && FocusedShimmerGradient.isEnabled()
                    && isImageLoaded() && (showingImage||showLoadTile)
                    && (mFadeInAnimation == null || mFadeInAnimation.isComplete())) {
                shimmerView.draw(canvas);

                // Keep the shimmer animating.
                postInvalidateOnAnimation();
            }
        }

        // While expanding, a carousel update is requested instead of a plain invalidate, because
        // the width changes on each measure.
        if (mExpandAnimation != null) {
            requestCarouselUpdate();
        } else if (invalidate) {
            invalidate();
        }
    }

    /**
     * Compute the bounds and size parameters for after we get our size in onMeasure. This method only needs to be
     * called from onMeasure
     *
     * @param coverWidth
     *            The cover width not including padding
     * @param coverHeight
     *            The cover height not including padding
     */
    private void setupCoverBounds(int coverWidth, int coverHeight) {
        mCoverBounds.top = mViewPadding.top;
        mCoverBounds.left = mViewPadding.left;
        mCoverBounds.bottom = mViewPadding.top + coverHeight;
        mCoverBounds.right = mViewPadding.left + coverWidth;

        // Apply transform to the missing image icon.
        updateImageTransform(mMissingImageOverlay, MISSING_IMAGE_INDEX);
    }

    public static Rect getViewPadding(Context context, int coverWidth, int coverHeight) {
        // ShadowDecoration.getViewPadding() inflates the cover rectangle by the shadow. Subtracting the cover size and
        // negating top and left yields the padding needed on each side of the cover.
        if (mDummyShadowDecoration == null) {
            mDummyShadowDecoration = new ShadowDecoration(context);
        }
        mViewPadding.set(0, 0, coverWidth, coverHeight);
        // The dummy decoration's result replaces the shared rect. Padding is a static shared by
        // all views, so the last call sets it for everyone.
        mViewPadding = mDummyShadowDecoration.getViewPadding(mViewPadding);
        mViewPadding.right -= coverWidth;
        mViewPadding.bottom -= coverHeight;

        // Top and left become positive padding by negation. Example: a shadow inflating a 100x100
        // cover to (-8, -4, 108, 112) gives padding left 8, top 4, right 8, bottom 12.
        mViewPadding.top *= -1;
        mViewPadding.left *= -1;
        return mViewPadding;
    }

    private void setMissingImage(CoverItemProvider<?> item, ImageData imageData) {
        IFileIdentifier image = mMissingImageFactory.getMissingImage(item);
        mImageManager.loadImage(image);
        SicsObserver observer = imageData.sicsObserver;
        observer.observeImageState(image);
        // The unknown icon is shown only when the missing image had to be loaded rather than found
        // in memory.
        if (!observer.mImageWasInMemory) {
            mLoadingDecoration.setUnknownIcon();
        }

        // Set up banner text
        if (!isStack() && item.getTitle() != null) {
            BannerDecoration banner = getBannerDecoration();
            if (banner != null) {
                banner.setupBanner(item.getTitle(), null, false);
            }
        }
    }

    private BannerDecoration getBannerDecoration() {
        // A new banner is created only when none exists; when one is already present it is
        // returned so the caller can set it up again.
        for (ViewDecoration d : mDecorator.getDecorations()) {
            if (d instanceof BannerDecoration) {
                return (BannerDecoration) d;
            }
        }
        final BannerDecoration ret = new BannerDecoration(getContext());
        mDecorator.addDecoration(ret);
        return ret;
    }

    @Override
    public void setOnCategoryChangeListener(OnCategoryChangeListener onCategoryChangeListener) {
        // not implemented
    }

    @Override
    public OnCategoryChangeListener getOnCategoryChangeListener() {
        return null;
    }

    /**
     * Return whether all images of this view have been loaded.
     */
    public boolean isImageLoaded() {
        // This is true only when the stack has at least one slot and every slot up to mStackSize
        // has a drawable.
        boolean ret = false;
        for (int i = 0; i < mStackSize; i++) {
            if (mImageData.get(i).drawable == null) {
                return ret;
            }
        }
        ret = mStackSize > 0;
        return ret;
    }

    public boolean isImageDrawn() {
        return isImageLoaded() && canShowImage(getLoadPolicy());
    }

    private void requestCarouselUpdate() {
        ViewParent parent = getParent();
        // Under a CarouselView, the carousel drives relayout, so this view only marks itself
        // dirty. Otherwise a normal layout pass is requested.
        if (parent instanceof CarouselView<?>) {
            CarouselView<?> shelfView = (CarouselView<?>) parent;
            shelfView.requestUpdate();
            forceLayout();
        } else {
            requestLayout();
        }
    }

    private float getDefaultCoverWidth() {
        switch (ScreenType.getCurrentScreenType()) {
        case HOME_FRAGMENT:
        case HOME_FRAGMENT_2D:
        case WATCHLIST_FRAGMENT:
        case LIBRARY_FRAGMENT:
        case PHOTOS:
        case PHOTOS_2D:
        case GAMES:
        case GAMES_2D:
        case APPS:
        case APPS_2D:
        case SETTINGS_FRAGMENT:
        case DEBUG:
        case UNKNOWN:
            return sDefaultCoverWidthOther;
        case MOVIES_FRAGMENT:
        case MOVIES_FRAGMENT_2D:
            return sDefaultCoverWidthMovie;
        case TV_FRAGMENT:
        case TV_FRAGMENT_2D:
            return sDefaultCoverWidthTv;
        default:
            return sDefaultCoverWidthOther;
        }
    }

    @Override
    public void addRegionOfInterestListener(RegionOfInterestListener listener) {
        // not implemented
    }

    @Override
    public void removeRegionOfInterestListener(RegionOfInterestListener listener) {
        // not implemented
    }

    @Override
    public void addItemListListener(ItemListListener itemListListener) {
        // not implemented
    }

    @Override
    public void removeItemListListener(ItemListListener itemListListener) {
        // not implemented
    }

    /**
     * @return The region of interest for this view, which spans from 0 to the stack size
     */
    @Override
    public RegionOfInterest getRegionOfInterest() {
        mRegionOfInterest.first = 0;
        mRegionOfInterest.second = mStackSize;
        return mRegionOfInterest;
    }

    @Override
    public boolean getWrap() {
        return false;
    }

    @Override
    public void setWrap(boolean wrap) {
        // There is no wrap but the interface is generic and requires the ability to set wrap so ignore.
    }

    @Override
    public void onAdapterItemRemoved(int position) {
        // not implemented
    }

    @Override
    public void addItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        // not implemented
    }

    @Override
    public void removeItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        // not implemented
    }

    private static void ensureStackBitmapAndDrawable(Context context) {
        // The stack shadow is decoded once and shared by all instances; the width check below
        // assumes it is loaded together with the drawable.
        if (sStackShadowBitmap == null) {
            Resources res = context.getResources();
            sStackShadowBitmap = BitmapFactory.decodeResource(res, R.drawable.stack_shadow_12);
            sStackShadowDrawable = new NinePatchDrawable(res, sStackShadowBitmap,
                    sStackShadowBitmap.getNinePatchChunk(), new Rect(), null);
            sShadowWidth = res.getDimension(R.dimen.cover_stack_drop_shadow_width);
        }
    }

    private static Drawable getAppIconBackground(Context context) {
        doPreloading(context);
        // This may block until the background load finishes.
        return (Drawable) Utils.getFromFuture(sAppIconBackgroundFuture);
    }

    public static void doPreloading(Context context) {
        // The null check on the shared future is not synchronized, so main thread only access is
        // what keeps it single-initialised.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("Preloading must be triggered from the main thread to prevent race conditions.");
        }

        if (sAppIconBackgroundFuture == null) {
            // The single-thread executor serves only this one load and is shut down once the load
            // is submitted, so its thread ends after it.
            final ExecutorService es = Executors.newSingleThreadExecutor();
            final Resources res = context.getResources();
            sAppIconBackgroundFuture = es.submit(new Callable<Drawable>() {
                @Override
                public Drawable call() {
                    return res.getDrawable(R.drawable.app_tile);
                }
            });
            es.shutdown();
            // The shimmer view singleton is created early, along with the background load.
            FocusedShimmerView.getInstance(context);
        }
    }

    /**
     * Dataset observer that refreshes the stack when the adapter's data changes.
     */
    private class StackDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            updateItemCount();
            updateImage();
        }

        @Override
        public void onInvalidated() {
            updateImage();
        }
    }

    private class SicsObserver extends BuellerSicsObserver {
        private boolean mImageWasInMemory = false;
        private final int mDrawableIndex;

        public SicsObserver(ImageManager sics, int drawableIndex) {
            super(sics);
            mDrawableIndex = drawableIndex;
        }

        @Override
        public void onSicsError(ISicsImage image) {
            deregisterImageObservation();
            // On an error the overlay observer would look up mImageData with index -1; stack
            // observers fall back to the missing image for mItem, not their own stack item.
            setMissingImage(mItem, mImageData.get(mDrawableIndex));
            super.onSicsError(image);
        }

        /**
         * Attempt to show the image. Get the drawable for whatever image is being observed and, if it is non-null,
         * show the image. If it is null, that indicates that the image is not loaded, and this function does nothing
         *
         * @return true iff the observing image was present and loaded.
         */
        @Override
        protected boolean showImage() {
            Drawable d = this.getObservingImage().getDrawable();
            if (d != null) {
                DecoratedCoverView.this.setImageDrawable(d, mDrawableIndex);
                mImageWasInMemory = true;
            }
            return d != null;
        }

        /** Indicate that the image for the currently-observed imagefile should be hidden. */
        @Override
        protected void hideImage() {
            DecoratedCoverView.this.setImageDrawable(null, mDrawableIndex);
        }

        /** Set the current image being observed to the value given. */
        @Override
        public void observeImageState(IFileIdentifier imageFile) {
            // Whether the image was already cached is read before observation starts, since
            // starting observation may load it.
            mImageWasInMemory = isDrawableReady(imageFile);
            super.observeImageState(imageFile);
        }

        public void updateImage(CoverItemProvider<?> item) {
            // Reset to false, this tracks whether or not image was already in memory (vs loaded from network)
            mImageWasInMemory = false;
            if (item == null) {
                // A null item clears the watermark overlay and stops observing.
                DecoratedCoverView.this.setImageDrawable(null, MISSING_IMAGE_INDEX);
                deregisterImageObservation();
            } else {
                DecoratedCoverView.this.mImageFileId = Utils.getFileIdentifier(
                        item, ImageManager.UrlParams.FOR_CAROUSEL);
                if (DecoratedCoverView.this.mImageFileId != null) {
                    if (item.showMissingImage()) {
                        // A single cover that shows a missing image uses its slot for the missing
                        // image; stacks only clear the overlay.
                        if (!isStack()) {
                            setMissingImage(item, mImageData.get(mDrawableIndex));
                            DecoratedCoverView.this.invalidate();
                        } else {
                            DecoratedCoverView.this.setImageDrawable(null, MISSING_IMAGE_INDEX);
                        }
                    } else {
                        // observeImageState will cause the drawable to be presented here
                        // or set to placeholder.
                        observeImageState(DecoratedCoverView.this.mImageFileId);
                        DecoratedCoverView.this.setImageDrawable(null, MISSING_IMAGE_INDEX);
                    }
                } else {
                    // presents an error and shows placeholder
                    deregisterImageObservation();
                    setMissingImage(item, mImageData.get(mDrawableIndex));
                }
            }
        }
    }

    public void playFocusedAnimation() {
        final FocusedShimmerView focusedView = FocusedShimmerView.getInstance(getContext());

        if (focusedView != null && isSelected() && hasWindowFocus() && getParent() != null
                && ((PagingCarouselView) getParent()).hasFocus() && ((PagingCarouselView) getParent()).isEntered()) {

            // If images are not ready, or a delay is already pending, the animation is deferred to
            // onMeasure.
            if (!isImageLoaded() || mDelayFocusAnimation) {
                mDelayFocusAnimation = true;
            } else {
                focusedView.attemptLayout(mCoverBounds.left, mCoverBounds.top, mCoverBounds.right, mCoverBounds.bottom);
                focusedView.setupAndPlayAnimation(this, 45.0F, 400.0F, 32.0F, 640.0F);
            }
        }
    }

    public void stopFocusedAnimation() {
        final FocusedShimmerView focusedView = FocusedShimmerView.getInstance(getContext());
        // Only the view currently owning the shared shimmer may stop it.
        if (focusedView != null && focusedView.getParentView() == this) {
            focusedView.stopAnimation();
        }
    }

    private boolean shouldShowFocusedAnimation() {
        return isSelected() && hasWindowFocus() && getParent() != null && ((PagingCarouselView) getParent()).hasFocus()
                && ((PagingCarouselView) getParent()).isEntered()
                && getDimmedAmount() == 0
                && getSelectedAmount() == 1;
    }

    private CoverLoadPolicy getLoadPolicy() {
        // A parent that is a CoverLoadPolicy decides loading; otherwise the shared default policy
        // does.
        return getParent() instanceof CoverLoadPolicy ?
                (CoverLoadPolicy) getParent()
                :
                    DefaultCoverLoadPolicy.getInstance();
    }

    public static int getDefaultStackSize() {
        return DEFAULT_STACK_SIZE;
    }

    /**
     * Enable or disable DimmerDecoration for this view. It is enabled by default.
     *
     * @param dimEnabled
     *            whether DimmerDecoration is enabled
     */
    public void setDimEnabled(boolean dimEnabled) {
        mDim = dimEnabled;
    }

    public boolean getDimEnabled() {
        return mDim;
    }

    /**
     * Per-slot render state. drawableBounds and imageTransform are reused across frames to avoid
     * allocation; a null transform means identity.
     */
    private static class ImageData {
        public Drawable drawable;
        public SicsObserver sicsObserver;
        public Rect drawableBounds;
        public Matrix imageTransform;
        public boolean hasTransparentPixels;

        public ImageData(Drawable drawable, SicsObserver sicsObserver, Rect drawableBounds, Matrix imageTransform) {
            this(drawable, sicsObserver, drawableBounds, imageTransform, false);
        }

        /**
         * Structure for holding cover information
         *
         * @param drawable
         *            The drawable to draw it
         * @param sicsObserver
         *            The sicsObserver that is loading/observing the image
         * @param drawableBounds
         *            The current bounds of the drawable
         * @param imageTransform
         *            The image transformation matrix, or null if it is the identity
         * @param hasTransparentPixels
         *            True if the drawable's sampled pixel has 0 alpha, false otherwise
         */
        public ImageData(Drawable drawable, SicsObserver sicsObserver, Rect drawableBounds, Matrix imageTransform,
                boolean hasTransparentPixels) {
            this.drawable = drawable;
            this.sicsObserver = sicsObserver;
            this.drawableBounds = drawableBounds;
            this.imageTransform = imageTransform;
            this.hasTransparentPixels = hasTransparentPixels;
        }
    }

    public enum ScaleType {
        FIT_XY, CENTER_CROP
    }
}
