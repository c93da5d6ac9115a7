/*
 * Renders a compact details panel whose rows of buttons, metadata, title, description, statistics
 * and a second description are measured and positioned by hand each time the panel draws, not
 * during a layout pass. Whether a child is shown is recorded in its view tag; the Android
 * visibility is left as inflated. Hidden children are laid out with zero size, so they take no
 * space. The setters only mark views as shown or hidden, and the next draw places them. Key events
 * come in through handleKeyDown and go to an inner handler. It moves an activated marker across
 * the button row with FocusFinder and reports entering, leaving and clicking to the listener,
 * passing the button's enum ordinal.
 */
package com.amazon.bueller.launcher.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.carousel.minidetails.IMiniDetailsListener;
import com.amazon.bueller.launcher.ui.carousel.minidetails.IMiniDetailsView;
import com.amazon.bueller.launcher.ui.list.components.KeyboardActionHandler;
import com.amazon.bueller.launcher.util.CustomTypefaceSpan;
import com.amazon.bueller.launcher.util.FontUtils;
import com.amazon.bueller.launcher.util.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A layout whose children are placed row by row in onDraw, as listed in mLayoutViews. Focus inside
 * it is kept with setActivated and mIsFocused, not with Android view focus.
 */
public class MiniDetailsView extends FrameLayoutLTR implements IMiniDetailsView {
  
  private static final String TAG = MiniDetailsView.class.getSimpleName();
  /**
   * Tag values compared by reference in getViewIsVisible. Autoboxing true and false gives the
   * shared Boolean instances, so only a tag set through setViewIsVisible counts as shown.
   */
  private static final Boolean VIEW_VISIBLE = true;
  private static final Boolean VIEW_HIDDEN = false;

  //Metadata
  private FontableTextView mPersonNameText;
  private FontableTextView mPersonRoleText;
  private FontableTextView mRuntimeText;
  private FontableTextView mAirDateText;
  private FontableTextView mYearText;
  private FontableTextView mSeasonsText;
  private ImageViewLTR mRatingView;
  private ImageViewLTR mSubtitleView;
  private FontableTextView mImdbRating;
  private View mPreratingPadding;
  private ImageViewLTR mImdbLogo;

  //Title
  private FontableTextView mTitleText;
  
  //Actions
  private FontableButton mRemoveFromListButton;
  private FontableButton mBuyEpisodeButton;
  private FontableButton mBuySeasonButton;
  private FontableButton mWatchlistButton;
  private FontableButton mMoreInfoButton;
  private FontableButton mMoreWaysToWatchButton;
  private FontableButton mPlayTrailerButton;
  private FontableButton mPlayMovieButton;
  private FontableButton mStartSlideshowButton;
  private FontableButton mSetAsScreenSaverButton;
  
  private android.widget.RatingBar mRatingBar;
  private LinearLayout mRatingReviewsGroup;
  private FontableTextView mRatingReviewsText;

  private MiniDescriptionTextView mDescriptionTextView;
  private MiniDescriptionTextView mKnownForText;
  
  private View mAppRatingPadding;  
  private FontableTextView mAppRatingLabel;
  private FontableTextView mAppRatingText;
  private FontableTextView mAppReleaseDateLabel;
  private FontableTextView mAppReleaseDateText;
  
  private FontableTextView mWatchOnVevoText;
  private FontableTextView mMusicVideoViewCountText;
  private FontableTextView mMusicVideoViewText;
  
  private ImageViewLTR mAchievementsIcon;
  private FontableTextView mAchievementsTitle;
  private FontableTextView mAchievementsText;
  private ImageViewLTR mLeaderboardsIcon;
  private FontableTextView mLeaderboardsTitle;
  private FontableTextView mLeaderboardsText;
  private ImageViewLTR mFriendsIcon;
  private FontableTextView mFriendsTitle;
  private FontableTextView mFriendsText;

  /**
   * True while the activated marker is inside this panel. It is set in nextFocus and cleared in
   * releaseFocus, and it decides whether left, right, up and select keys are consumed.
   */
  private boolean mIsFocused = false;
  
  /**
   * Rows of views that are laid out together. Each row is stacked below the previous one,
   * and its views are placed left to right, vertically centered within the row.
   * Row 0 holds the action buttons.
   */
  private View[][] mLayoutViews;
  
  /**
   * Handles both key navigation and clicks for every entry in mButtons; onFinishInflate registers
   * it as their click listener.
   */
  private final ActionHandler mActionHandler = new ActionHandler();
  /**
   * An EnumMap, so iteration and the reverse lookup in getButton(View) follow enum declaration
   * order. DESCRIPTION maps to the description text view, not to a button.
   */
  private final Map<Button, View> mButtons = new EnumMap<Button, View>(Button.class);

  // Metadata layout
  private final int mMetadataHeight;

  // Description layout
  private final int mDescriptionLineHeight;
  /**
   * Extra pixels added once below the last description line when the description row's height is
   * computed.
   */
  private final int mDescriptionLineDescent;

  /**
   * Different Watchlist button representations.
   */
  public enum WatchlistState {
    /**
     * LOADING uses the same background drawables as REMOVE_FROM_LIST; only its text differs.
     */
    LOADING(
      R.string.loading_watchlist,
      R.drawable.mini_details_remove_from_watchlist,
      R.drawable.content_related_button_rfw_pressed),
    ADD_TO_LIST(
      R.string.add_to_watchlist,
      R.drawable.mini_details_add_to_watchlist,
      R.drawable.content_related_button_atw_pressed),
    REMOVE_FROM_LIST(
      R.string.remove_from_watchlist,
      R.drawable.mini_details_remove_from_watchlist,
      R.drawable.content_related_button_rfw_pressed);
    
    private final int mStringId;
    private final int mBackgroundId;
    private final int mClickBackgroundId;
    
    /**
     * Per-button drawable caches held in the enum constants, so every MiniDetailsView instance
     * shares them. Weak keys let an entry go away when its button is no longer referenced.
     */
    private WeakHashMap<FontableButton,Drawable> mBackgrounds = new WeakHashMap<FontableButton,Drawable>();
    private WeakHashMap<FontableButton,NinePatchDrawable> mClickBackgrounds =
      new WeakHashMap<FontableButton,NinePatchDrawable>();
    
    WatchlistState(int stringId, int backgroundId, int clickBackgroundId) {
      mStringId = stringId;
      mBackgroundId = backgroundId;
      mClickBackgroundId = clickBackgroundId;
    }

    /**
     * Configure the specified button with this watchlist state.
     * @param view - The mini details view which controls the button
     * @param button - The watchlist button.
     */
    public void configureButton(MiniDetailsView view, FontableButton button) {
      // The text, visibility and background are applied here. The cached pressed-state background
      // is created but not put onto the button in this method.
      ensureBackgrounds(button);
      // Each button gets its own drawable copy from the cache, so changing state on one button's
      // background does not touch other users of the same resource.
      button.setBackgroundDrawable(mBackgrounds.get(button));
      view.setViewIsVisible(button, true);
      view.setText(button, button.getResources().getString(mStringId));
    }
   
    /**
     * Creates each drawable copy once per button and state, so repeated configureButton calls
     * reuse the same instances. The pressed resource is cast to NinePatchDrawable, so that
     * resource must be a nine-patch.
     */
    private void ensureBackgrounds(FontableButton button) {
      final Resources resources = button.getResources();
      if (!mBackgrounds.containsKey(button)) {
        Drawable background = resources.getDrawable(mBackgroundId);
        // newDrawable on the constant state gives a separate instance that still shares the
        // underlying bitmap data with the resource.
        Drawable bgCopy = background.getConstantState().newDrawable(resources);
        mBackgrounds.put(button, bgCopy);
      }
      if (!mClickBackgrounds.containsKey(button)) {
        NinePatchDrawable clickBackground = (NinePatchDrawable)resources.getDrawable(mClickBackgroundId);
        NinePatchDrawable clickBgCopy = (NinePatchDrawable)clickBackground.getConstantState().newDrawable(resources);        
        mClickBackgrounds.put(button, clickBgCopy);
      }
    }
  }
  
  /**
   * Button IDs
   */
  public enum Button {
    /**
     * The listener receives ordinal() values of these constants, so reordering them changes the
     * numbers reported to callers.
     */
    WATCHLIST,
    PLAY_MOVIE,
    PLAY_TRAILER,
    MORE_INFO,
    REMOVE_FROM_LIST,
    MORE_WAYS_TO_WATCH,
    DESCRIPTION,  //Not really a button
    BUY_EPISODE,
    BUY_SEASON,
    START_SLIDESHOW,
    SET_AS_SCREENSAVER
  }

  public MiniDetailsView(Context context, AttributeSet attrs) {
    this(context, attrs, -1);
  }

  /**
   * Reads three pixel sizes once; positionViews uses them for the fixed metadata row height and
   * the description row height.
   */
  public MiniDetailsView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // FrameLayout skips onDraw by default, and this view positions its children in onDraw, so
    // drawing has to be enabled.
    setWillNotDraw(false);

    final Resources resources = getResources();
    mMetadataHeight = resources.getDimensionPixelSize(R.dimen.mini_detail_metadata_height);
    mDescriptionLineHeight =
        resources.getDimensionPixelSize(R.dimen.mini_detail_description_line_height);
    mDescriptionLineDescent =
      resources.getDimensionPixelSize(R.dimen.mini_detail_description_line_descent);
  }
  
  public static int getLayoutId() {
    return R.layout.mini_details_layout;
  }

  /**
   * Looks up every child by id. Any id missing from the inflated layout leaves a null field, and
   * the later loops skip nulls.
   */
  @Override
  protected void onFinishInflate() { 
    mWatchlistButton = (FontableButton)findViewById(R.id.watchlist_button);
    mBuyEpisodeButton = (FontableButton)findViewById(R.id.buy_episode_button);
    mBuySeasonButton = (FontableButton)findViewById(R.id.buy_season_button);
    mPlayMovieButton = (FontableButton)findViewById(R.id.play_movie_button);
    mPlayTrailerButton = (FontableButton)findViewById(R.id.play_trailer_button);
    mMoreInfoButton = (FontableButton)findViewById(R.id.more_info_button);
    mRemoveFromListButton = (FontableButton)findViewById(R.id.remove_from_list_button);
    mMoreWaysToWatchButton = (FontableButton)findViewById(R.id.more_ways_to_watch_button);
    mStartSlideshowButton = (FontableButton)findViewById(R.id.start_slideshow);
    mSetAsScreenSaverButton = (FontableButton)findViewById(R.id.set_as_screen_saver);
    mPersonNameText = (FontableTextView)findViewById(R.id.person_name_text);
    mPersonRoleText = (FontableTextView)findViewById(R.id.person_role_text);
    mRuntimeText = (FontableTextView)findViewById(R.id.runtime_text);
    mAirDateText = (FontableTextView)findViewById(R.id.air_date_text);
    mYearText = (FontableTextView)findViewById(R.id.year_text);
    mSeasonsText = (FontableTextView)findViewById(R.id.seasons_text);
    mRatingView = (ImageViewLTR)findViewById(R.id.rating_image);
    mSubtitleView = (ImageViewLTR)findViewById(R.id.subtitle_image);
    mPreratingPadding = findViewById(R.id.prerating_padding);
    mImdbLogo = (ImageViewLTR)findViewById(R.id.imdb_logo);
    mImdbRating = (FontableTextView)findViewById(R.id.imdb_rating);    
    mRatingBar = (RatingBar)this.findViewById(R.id.rating_stars);
    mRatingReviewsGroup = (LinearLayout)this.findViewById(R.id.num_review_group);
    mRatingReviewsText = (FontableTextView)this.findViewById(R.id.num_reviews);
    mTitleText = (FontableTextView)findViewById(R.id.title_text);
    mDescriptionTextView = (MiniDescriptionTextView)findViewById(R.id.ellipsized_description_text);
    mKnownForText = (MiniDescriptionTextView)findViewById(R.id.known_for_text);
    mAppRatingPadding = findViewById(R.id.app_rating_padding);
    mAppRatingLabel = (FontableTextView)findViewById(R.id.app_rating_label);
    mAppRatingText = (FontableTextView)findViewById(R.id.app_rating_text);
    mAppReleaseDateLabel = (FontableTextView)findViewById(R.id.app_release_date_label);
    mAppReleaseDateText = (FontableTextView)findViewById(R.id.app_release_date_text);
    mWatchOnVevoText = (FontableTextView)this.findViewById(R.id.watch_on_vevo);
    mMusicVideoViewCountText = (FontableTextView)this.findViewById(R.id.view_count);
    mMusicVideoViewText = (FontableTextView)this.findViewById(R.id.views);
    mAchievementsIcon = (ImageViewLTR)this.findViewById(R.id.achievements_icon);
    mAchievementsTitle = (FontableTextView)this.findViewById(R.id.achievements_title);
    mAchievementsText = (FontableTextView)this.findViewById(R.id.achievements_text);
    mLeaderboardsIcon = (ImageViewLTR)this.findViewById(R.id.leaderboards_icon);
    mLeaderboardsTitle = (FontableTextView)this.findViewById(R.id.leaderboards_title);
    mLeaderboardsText = (FontableTextView)this.findViewById(R.id.leaderboards_text);
    mFriendsIcon = (ImageViewLTR)this.findViewById(R.id.friends_icon);
    mFriendsTitle = (FontableTextView)this.findViewById(R.id.friends_title);
    mFriendsText = (FontableTextView)this.findViewById(R.id.friends_text);

   
    // Row order is the vertical order on screen. positionViews treats index 1 as the fixed-height
    // metadata row and index 3 as the description row, and isFocused and addFocusables use index 0
    // as the button row.
    mLayoutViews = new View[][] {
      {
        //Buttons          
        mBuyEpisodeButton, mBuySeasonButton, mPlayMovieButton, mWatchlistButton, mMoreInfoButton, mPlayTrailerButton, mRemoveFromListButton, mMoreWaysToWatchButton, mStartSlideshowButton, mSetAsScreenSaverButton
      },
      {
        // Metadata views
        mPersonNameText, mRuntimeText, mAirDateText, mYearText, mSeasonsText, mRatingView, mSubtitleView, mPreratingPadding, mRatingBar, mRatingReviewsGroup, mImdbLogo, mImdbRating, mPersonRoleText, mAppRatingPadding, mAppRatingLabel, mAppRatingText, mAppReleaseDateLabel, mAppReleaseDateText, mWatchOnVevoText, mMusicVideoViewCountText, mMusicVideoViewText
      },

      {
        // Title text view
        mTitleText
      },

      {
        // Description text view
        mDescriptionTextView
      },
      
      { 
        // Game circle stats titles
        mAchievementsTitle, mLeaderboardsTitle, mFriendsTitle
      },
      
      { 
        // Game circle stats
        mAchievementsIcon, mAchievementsText, mLeaderboardsIcon, mLeaderboardsText, mFriendsIcon, mFriendsText
      },
      {
        // "Known for.." text view
        mKnownForText
      }      
    };

    // These entries make clicks and focus moves reportable as enum ordinals through
    // getButton(View).
    mButtons.put(Button.BUY_EPISODE, mBuyEpisodeButton);
    mButtons.put(Button.BUY_SEASON, mBuySeasonButton);
    mButtons.put(Button.WATCHLIST, mWatchlistButton);
    mButtons.put(Button.PLAY_MOVIE, mPlayMovieButton);
    mButtons.put(Button.PLAY_TRAILER, mPlayTrailerButton);
    mButtons.put(Button.MORE_INFO, mMoreInfoButton);
    mButtons.put(Button.REMOVE_FROM_LIST, mRemoveFromListButton);
    mButtons.put(Button.MORE_WAYS_TO_WATCH, mMoreWaysToWatchButton);
    mButtons.put(Button.DESCRIPTION, mDescriptionTextView);
    mButtons.put(Button.START_SLIDESHOW,mStartSlideshowButton);
    mButtons.put(Button.SET_AS_SCREENSAVER,mSetAsScreenSaverButton);
    
    // Null children are skipped so a layout without some buttons still inflates.
    for (View button : mButtons.values()) {
      if (button != null) {
        button.setOnClickListener(mActionHandler);
      }
    }

    // Android visibility stays on; what is shown is tracked through the view tags.
    if (mRatingBar != null) {
      mRatingBar.setVisibility(View.VISIBLE);
    }
    if (mRatingReviewsGroup != null) {
      mRatingReviewsGroup.setVisibility(View.VISIBLE);
    }

    if (mKnownForText != null) {
      mKnownForText.setUseGuillemet(false);
    }

    // Every row starts hidden, so nothing is drawn until a setter marks it shown.
    hideAll();
  }

  /**
   * Debug text: for each row, a V for a shown view or a dot for a hidden or missing one, with bars
   * between rows. Then comes a description excerpt and the FrameLayout string.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("{");
    for (View[] viewSet : mLayoutViews) {
      for (View view : viewSet) {
        sb.append(getViewIsVisible(view) ? "V" : ".");
      }
      sb.append("|");
    }
    sb.append("} ");

    if (mDescriptionTextView != null && mDescriptionTextView.getText() != null) {
      // Appends the first ten characters only when the description is longer than ten; a shorter
      // description adds nothing.
      sb.append(mDescriptionTextView.getText().length() > 10? mDescriptionTextView.getText().subSequence(0, 10) : "");
    }
    
    sb.append(super.toString());
    return sb.toString();
  }
  
  @Override
  protected LayoutParams generateDefaultLayoutParams() {
    // Wrap-content params with margins, which measureView and positionViews cast to and read.
    return new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
  }

  /**
   * Takes the given width and height sizes as the final size, whether the mode is EXACTLY or
   * AT_MOST, so the parent decides this view's size.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int dWidthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int dHeightMode = MeasureSpec.getMode(heightMeasureSpec);
    
    final int dWidth = MeasureSpec.getSize(widthMeasureSpec);
    final int dHeight = MeasureSpec.getSize(heightMeasureSpec);

    if (dWidthMode != MeasureSpec.UNSPECIFIED && dHeightMode != MeasureSpec.UNSPECIFIED) {
      // If we're given a measurespec, then just use that. This lets us assign
      // this view a particular size.
      setMeasuredDimension(dWidth, dHeight);
      return;
    } 
    
    // Both dimensions must be constrained; an UNSPECIFIED width or height throws, so this view
    // cannot sit directly in a scrolling or otherwise unbounded parent.
    throw new RuntimeException("Measure specs not supported for mini details");
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Children are positioned in onDraw, so just ignore
  }
  
  @Override
  public void requestLayout() {
    // Children are positioned while drawing, so a redraw is enough.
    invalidate();
  }
  
  /**
   * Children are measured and laid out just before the frame draws, so each draw reflects the
   * latest tags and text.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    positionViews();
    super.onDraw(canvas);
  }

  /**
   * Helper to measure the given view
   * @param defaultWidthSpec - The parent's width measurespec
   * @param defaultHeightSpec - The parent's height measurespec
   */
  private void measureView(View view, int defaultWidthSpec, int defaultHeightSpec) {
    // A non-negative width or height in the params becomes an EXACTLY spec of that size. For
    // example, width 120 measures the child at exactly 120 px. MATCH_PARENT and WRAP_CONTENT are
    // negative, so they fall back to the parent's AT_MOST spec.
    final LayoutParams params = (LayoutParams)view.getLayoutParams();
    
    int widthSpec = defaultWidthSpec;
    if (params != null && params.width >= 0) {
      widthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
    } 
    
    int heightSpec = defaultHeightSpec;
    if (params != null && params.height >= 0) {
      heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
    }

    view.measure(widthSpec, heightSpec);
  }

  /**
   * This method measures and positions views on the screen.
   */
  private void positionViews() {
    // Children may take up to this view's full measured size; onMeasure must already have run for
    // these sizes to be non-zero.
    final int childWidthSpec = MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), MeasureSpec.AT_MOST);
    final int childHeightSpec = MeasureSpec.makeMeasureSpec(this.getMeasuredHeight(), MeasureSpec.AT_MOST);

    if (getViewIsVisible(mDescriptionTextView)) {
      // Measure the description first so that its line count is known.
      measureView(mDescriptionTextView, childWidthSpec, childHeightSpec);
    }

    // The line count comes from the measure just above; each branch of both conditionals gives the
    // same value. The description text view must not be null here. A count of 0 falls back to the
    // max lines setting.
    final int descriptionLines = (getViewIsVisible(mDescriptionTextView) ? mDescriptionTextView.getLineCount() :
      mDescriptionTextView.getLineCount()), 
    allowedDescriptionLines =
      descriptionLines == 0 ? (getViewIsVisible(mDescriptionTextView) ?
        mDescriptionTextView.getMaxLines() : mDescriptionTextView.getMaxLines()) :
          descriptionLines;

    // For example, 2 lines at a 30 px line height plus a 6 px descent advance the next row by 66
    // px, whatever the view's own measured height.
    final int descriptionHeight =
      (allowedDescriptionLines * mDescriptionLineHeight) + mDescriptionLineDescent;

    // Need to have the shadow's padding included so that the buttons don't look
    // spaced unevenly.
    final int globalOffset =
      (int)getResources().getDimension(R.dimen.fontable_button_shadow_padding_selected);

    // The shadow padding is added at both the top and the left, so the first row and first column
    // start inside the button shadow.
    int y = getPaddingTop() + globalOffset;
    for (int step = 0; step < mLayoutViews.length; step++) {
      int top = y, bottom = y;
      
      final View[] layoutViews = mLayoutViews[step];
      for (int i = 0; i < layoutViews.length; i++) {
        
        final View view = layoutViews[i];
        // Null children from missing ids take up no space and are never laid out.
        if (view == null) {
          continue;
        }
        
        if (getViewIsVisible(view)) {
          if (view != mDescriptionTextView) {
            measureView(view, childWidthSpec, childHeightSpec);           
          }
          final LayoutParams params = (LayoutParams)view.getLayoutParams();
          final int margins = params == null ? 0 : params.topMargin + params.bottomMargin;
          // The row's height is the tallest shown child plus its top and bottom margins, measured
          // from the row's top.
          bottom = Math.max(bottom, top + view.getMeasuredHeight() + margins);
        } else {
          // Hidden children are collapsed to an empty rectangle so they draw nothing and
          // FocusFinder sees no area for them.
          view.layout(0, 0, 0, 0);
        }
      }

      // A row with no shown views, or only zero-height ones without margins, adds no vertical
      // space.
      if (top == bottom) {
        // This measure step doesn't actually have any measurable view.
        continue;
      }
      
      int height = bottom - top;
      int verticalAdvance;
      // The metadata row always takes the same height, so content below it keeps its place as
      // metadata items come and go. The description row advances by its line-based height, not its
      // measured height.
      switch (step) {
        case 1:
          height = mMetadataHeight;
          verticalAdvance = height;
          break;
        case 3:
          verticalAdvance = descriptionHeight;
          break;
        default:
          verticalAdvance = height;
          break;
      }

      int x = getPaddingLeft() + globalOffset;
      for (int i = 0; i < layoutViews.length; i++) {
        final View view = layoutViews[i];
        if (!getViewIsVisible(view)) {
          continue;
        }
        
        final LayoutParams params = (LayoutParams)view.getLayoutParams();
        // Margins are read directly here, so each shown child needs layout params. Children go
        // left to right, each followed by its right margin.
        x += params.leftMargin;
        
        final int width = view.getMeasuredWidth();
        final int viewHeight = view.getMeasuredHeight();

        // Centers the child in the row height. For example, with a 40 px row and a 30 px child
        // with no top margin, the child's top is row top + 5.
        int localTop = (top + params.topMargin + (int)(0.5f * (height - viewHeight)));
        
        int localBottom = localTop + viewHeight;
        
        view.layout(x, localTop, x + width, localBottom);
        
        x += width + params.rightMargin;
      }
      
      // The next row starts where this one ends, whether or not any child in it was positioned.
      y += verticalAdvance;
    }
  }

  /**
   * The app rating label shows only when both the rating image and the app rating text are shown,
   * so it has to be recomputed after either changes.
   */
  private void updateAppRatingVisibility() {
    setViewIsVisible(mAppRatingLabel, getViewIsVisible(mRatingView) && getViewIsVisible(mAppRatingText));
  }

  /**
   * The spacer before the ratings shows when either the rating image or the subtitle icon is
   * shown.
   */
  private void updatePreRatingPadding() {
    setViewIsVisible(mPreratingPadding, getViewIsVisible(mRatingView) || getViewIsVisible(mSubtitleView));
  }
  

  /**
   * Check whether this view has focus. Also updates the alpha of the button row to match
   * the focused state.
   * @return - Whether the view has focus
   */
  @Override
  public boolean isFocused() {
    // Besides returning the flag, this sets the button row to full opacity when focused and 0.8
    // otherwise. Callers such as the key handlers use it for that side effect.
    if (mIsFocused) {
      for (int i = 0; i < mLayoutViews[0].length; i++) {
        if (mLayoutViews[0][i] != null) {
          mLayoutViews[0][i].setAlpha(1.0f);
        }
      }
    } else {
      for (int i = 0; i < mLayoutViews[0].length; i++) {
        if (mLayoutViews[0][i] != null)
          mLayoutViews[0][i].setAlpha(0.8f);
      }
    }
    return mIsFocused;
  }

  @Override
  public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
    // For vertical moves, only the first shown button is offered, along with the description when
    // it is a focusable ellipsized text. FocusFinder therefore enters the panel at a single start
    // point.
    if (direction == View.FOCUS_DOWN || direction == View.FOCUS_UP){
      // Only report the top row of buttons as possible focus candidates.
      // Allow the button row to perform actual focus traversal.
      for (View view : mLayoutViews[0]) {
        if (view != null && getViewIsVisible(view)) {
          views.add(view);
          // Only allow the description to be focused if it is ellipsized.
          if (getViewIsVisible(mDescriptionTextView) && mDescriptionTextView.isEllipsized() && mDescriptionTextView.isUseGuillemet()) {
            views.add(mDescriptionTextView);
          }
          return;
        }
      }

      // Only allow the description to be focused if it is ellipsized.
      if (getViewIsVisible(mDescriptionTextView) && mDescriptionTextView.isEllipsized() && mDescriptionTextView.isUseGuillemet()) {
        views.add(mDescriptionTextView);
      }
    } else {
      // For horizontal moves, every shown button is a candidate, so left and right step through
      // the button row.
      for (View view : mLayoutViews[0]) {
        if (view != null && getViewIsVisible(view)) {
          views.add(view);
        }
      }
    }
  }

  /**
   * Returns true only for a non-null view whose tag is the VIEW_VISIBLE instance; an untagged view
   * counts as hidden.
   */
  private static boolean getViewIsVisible(View view) {
    return (view != null && view.getTag() == VIEW_VISIBLE);
  }
  
  private static void setViewIsVisible(View view, boolean isVisible) {
    if (view == null) {
      return;
    }
    // Visibility is stored only in the tag; the view is not redrawn until the next draw of this
    // panel.
    view.setTag(isVisible ? VIEW_VISIBLE : VIEW_HIDDEN);
  }
  
  /**
   * A null value hides the view. Otherwise the text is replaced only when it differs, and
   * forceLayout marks the child for re-measure on the next positionViews pass. The view is then
   * marked shown.
   */
  private void setText(TextView view, CharSequence value) {
    if (value == null) {
      setViewIsVisible(view, false);
    } else {
      if (view != null && !value.equals(view.getText())) {
        view.setText(value);
        view.forceLayout();
      }
      setViewIsVisible(view, true);
    }
  }
  
  /**
   * Allows 3 description lines, or 2 once any metadata item is shown, since the loop stops at the
   * first shown one. The description is re-laid out only when the limit changes.
   */
  public void updateDescriptionMaxLines() {
    int maxDescriptionLines = 3;
    View[] metadataRow = mLayoutViews[1];
    for (int i = 0; i < metadataRow.length; i++) {
      if (metadataRow[i] != null && getViewIsVisible(metadataRow[i])) {
        maxDescriptionLines--;
        break;
      }
    }
    if (mDescriptionTextView.getMaxLines() != maxDescriptionLines) {
      mDescriptionTextView.setMaxLines(maxDescriptionLines);
      mDescriptionTextView.forceLayout();
      mDescriptionTextView.invalidate();
    }
  } 


  /**
   * Internal helper method used to determine which button event handlers should be called.
   * @param view - The view which has been triggered or focused.
   * @return The corresponding button ID for this view, or null if not found.
   */
  private Button getButton(View view) {
    // Linear reverse lookup by identity. It returns null for a view that is not in mButtons,
    // including a null view.
    for (final Map.Entry<Button,View> buttonViewEntry : mButtons.entrySet()) {
      if (buttonViewEntry.getValue() == view) {
        return buttonViewEntry.getKey();
      }
    }
    return null;
  }

  /**
   * Turns key presses into moves of the activated marker and into listener callbacks, and also
   * receives clicks from the buttons and the description.
   */
  private class ActionHandler extends KeyboardActionHandler implements OnClickListener {

    /**
     * Replaced on every handleKeyDown call; clicks, entering and leaving are reported only when it
     * is non-null.
     */
    public IMiniDetailsListener mActionListener = null;
    /**
     * The currently activated child, or null when the marker is outside the panel.
     */
    private View mFocused = null;

    /**
     * Back and Escape always release the marker, then the base handler still processes the key.
     */
    @Override
    protected boolean onKeyCode(Context context, int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
        releaseFocus();
      } 
      return super.onKeyCode(context, keyCode, event);
    }
    
    /**
     * Reads the button and view before clearing them so the leave callback can report where focus
     * was. Calling it while unfocused only clears state, and no callback fires because no button
     * is found for null.
     */
    private void releaseFocus() {
      final Button fromButton = getButton(mFocused); 
      final View fromView = mFocused;
      mIsFocused = false;
      if (mFocused != null) {
        mFocused.setActivated(false);
        mFocused = null;
      }

      if (mActionListener != null && fromButton != null) {
        mActionListener.onLeaveMiniDetails(MiniDetailsView.this, fromButton.ordinal(), fromView);
      }
    }

    /**
     * Returns true when the key was consumed. If no next view is found, a repeated key at the edge
     * is swallowed, a non-down key releases the panel, and otherwise the key is left to the
     * caller.
     */
    private boolean nextFocus(int direction, boolean repeat) {
      boolean handled = true;
      
      // Ensure views are measured
      MiniDetailsView.this.positionViews();

      // Determine next focus view
      View nextFocus = FocusFinder.getInstance().findNextFocus(MiniDetailsView.this, mFocused, direction);
      
      // Update focus
      if (nextFocus != null && nextFocus != mFocused) {
        // The enter callback fires once, on the move that first activates a view; later moves
        // inside the panel only shift the activated state.
        if (!mIsFocused) {
          mIsFocused = true;
          if (mActionListener != null) {
            mActionListener.onEnterMiniDetails(MiniDetailsView.this, getButton(nextFocus).ordinal(), mFocused);
          }
        }
        if (mFocused != null) {
          mFocused.setActivated(false);
        }
        mFocused = nextFocus;
        mFocused.setActivated(true);
      } else if (mIsFocused && repeat) {
        // Repeated keystroke on edge. Do not propagate (just in case)
      } else if (mIsFocused && direction != View.FOCUS_DOWN) {
        // We're leaving the edge of the view.  Release it's focus.
        releaseFocus();
      } else {
        handled = false;
      }

      return handled;
    }
    
    @Override
    protected boolean onLeftButton(Context context, boolean repeat) {
      return isFocused() && nextFocus(View.FOCUS_LEFT, repeat);
    }

    @Override
    protected boolean onRightButton(Context context, boolean repeat) {
      return isFocused() && nextFocus(View.FOCUS_RIGHT, repeat);
    }

    @Override
    protected boolean onUpButton(Context context) {
      // While the marker is inside, Up is always consumed, even when it releases the panel at its
      // top edge.
      if (isFocused()) {
        nextFocus(View.FOCUS_UP, false);
        return true;
      }
      return false;
    }
    
    @Override
    protected boolean onDownButton(Context context) {
      // Down is always consumed. With no marker it enters the panel at the start view chosen by
      // FocusFinder from addFocusables.
      nextFocus(View.FOCUS_DOWN, false);
      return true;
    }
    
    @Override
    protected boolean onSelectButton(Context context, boolean repeat) {
      // Select clicks the activated view, which reaches onClick and then releases focus. Repeated
      // select events are not handled.
      if (isFocused() && !repeat) {
        if (mActionListener != null) {
          mFocused.performClick();
        }
        return true;
      } else {
        return false;
      }
    }
    
    @Override
    protected boolean onPlayButton(Context context) {
      return false;
    }

    @Override
    protected boolean onMenuButton(Context context) {
      return false;
    }

    @Override
    public void onClick(View view) {
      if (MiniDetailsView.this.mActionHandler != null) {
        final Button triggered = getButton(view);
        if (triggered != null && mActionListener != null) {
          mActionListener.onMiniDetailsItemClicked(MiniDetailsView.this, triggered.ordinal(), view);
        }
      }
      releaseFocus();
    }
  }

  /**
   * Get the view for the given button ID
   * @param button - Button ID
   * @return The corresponding android view.
   */
  public View getButton(Button button) {
    // Returns null for an id with no entry, or for one whose view was missing at inflation.
    return mButtons.get(button);
  }

  /**
   * Display the specified view.
   * @param view - The view to show.
   */
  public void showView(View view) {
    setViewIsVisible(view, true);
  }

  /**
   * Hide the specified view.
   * @param view - The view to hide.
   */
  public void hideView(View view) {
    setViewIsVisible(view, false);
  }

  /**
   * Hide all of the buttons.
   */
  public void hideAllButtons() {
    // Hides every entry in mButtons, including the description view under DESCRIPTION.
    for (Map.Entry<Button, View> buttonView : mButtons.entrySet()) {
      setViewIsVisible(buttonView.getValue(), false);
    }
  }
  
  /**
   * Hide all of the views of this mini detail view.
   */
  public void hideAll() {
    // Marks every child of every row hidden; nothing is redrawn until the next invalidate.
    for (int i = 0; i < mLayoutViews.length; i++) {
      for (int j = 0; j < mLayoutViews[i].length; j++) {
        setViewIsVisible(mLayoutViews[i][j], false);
      }
    }
  }

  /**
   * Set the state of the watchlist button.
   * @param watchlistState - Watchlist state to display, or null to hide the button
   */
  public void setWatchlistState(WatchlistState watchlistState) {
    // A non-null state shows the button with that state's text and background; null only hides it.
    if (watchlistState != null) {
      watchlistState.configureButton(this, mWatchlistButton);
    } else {
      setViewIsVisible(mWatchlistButton, false);
    }
  }

  /**
   * Toggle whether the specified button should be displayed.
   * @param button - ID of the button to show or hide.
   * @param visible - Whether the button should be displayed.
   */
  public void setButtonIsVisible(Button button, boolean visible) {
    // Invalidates only when the shown state actually changes, so repeated calls cause no redraw.
    boolean wasVisible = (getViewIsVisible(getButton(button)));
    boolean dirty = visible != wasVisible;
    if (dirty) {
      setViewIsVisible(getButton(button), visible);
      invalidate();
    }
  }
  
  /**
   * Set the button's text
   * @param button - Button ID to set the text of
   * @param value - Text to set
   */
  public void setButtonText(Button button, String value) {
    // The value is cast to FontableButton, so this must not be called with DESCRIPTION, whose view
    // is a description text view.
    if (getButton(button) != null) {
      ((FontableButton)getButton(button)).setText(value);
    }
  }
  
  /**
   * Set the Rating view.
   * @param ratingDrawable
   */
  public void setRating(Drawable ratingDrawable) {
    // The label and spacer rules depend on the rating image, so both are recomputed after it
    // changes.
    if (ratingDrawable != null) {
      if (mRatingView != null) {
        mRatingView.setImageDrawable(ratingDrawable);
      }
      setViewIsVisible(mRatingView, true);
    } else {
      setViewIsVisible(mRatingView, false);
    }
    updateAppRatingVisibility();
    updatePreRatingPadding();
  }
  
  /**
   * Determine whether the mini details view should display a "Subtitles" icon after the ratings icon.
   * @param show - Whether subtitle support should be shown
   */
  public void setSubtitleSupport(boolean show) {
    // Recomputes the spacer, which depends on both the subtitle icon and the rating image.
    setViewIsVisible(mSubtitleView, show);
    updatePreRatingPadding();
  }
  
  /**
   * Set the person name text.
   * @param value - Person name text.
   */
  public void setPersonNameText(String value) {
    setText(mPersonNameText, value);
  }
  
  /**
   * Set the person role text.
   * @param value - Person role text.
   */
  public void setPersonRoleText(String value) {
    setText(mPersonRoleText, value);
  }
  
  /**
   * Set the runtime text.
   * @param timeInMinutes - Runtime in minutes
   */
  public void setRuntime(int timeInMinutes) {
    // Text is set and shown only when the duration helper reports success; otherwise the view's
    // previous state is kept.
    if (mRuntimeText != null) { 
      final StringBuilder value = new StringBuilder();
      if (Utils.getDurationString(value, timeInMinutes, getContext())) {
        mRuntimeText.setText(value);
        setViewIsVisible(mRuntimeText, true);
      }
    }
  }

  /**
   * Set the air date.
   * @param releaseDate
   */
  public void setAirDate(Date releaseDate) {
    if (releaseDate != null && mAirDateText != null) {
      
      // Formats the date with a pattern taken from resources, then puts the label string in front
      // of it.
      String template = getContext().getString(R.string.air_date_format);
      String dateString = (String) DateFormat.format(template, releaseDate);

      StringBuilder parts = new StringBuilder();
      parts.append(getContext().getString(R.string.air_date));
      parts.append(dateString);

      SpannableString styledAirDate = new SpannableString(parts);
      // Colors only the label: the span runs from 0 to the total length minus the date length. For
      // example, a 15-character result with a 10-character date colors characters 0 to 5.
      styledAirDate.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.ux_LowPriorityTextColor)),
          0, parts.length() - dateString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      mAirDateText.setText(styledAirDate);
      setViewIsVisible(mAirDateText, true);
    } else {
      setViewIsVisible(mAirDateText, false);
    }
  }
  
  /**
   * Set the release year.
   * @param releaseYear - Year
   * @param unknownYear - Value meaning the year is unknown
   */
  public void setReleaseYear(int releaseYear, int unknownYear) {
    // The caller passes its own unknown marker; a year equal to it hides the year view.
    if (releaseYear != unknownYear) {
      if (mYearText != null) {
        mYearText.setText(String.valueOf(releaseYear));
      }
      setViewIsVisible(mYearText, true);
    } else {
      setViewIsVisible(mYearText, false);
    }
  }
  
  public void setReleaseYearRange(int firstYear, int lastYear, int releaseYear, int unknownYear) {
    // If either end of the range is unknown, the single release year is shown instead, and it can
    // itself be hidden.
    if (firstYear == unknownYear || lastYear == unknownYear) {
      // Fall back on release year.
      setReleaseYear(releaseYear, unknownYear);
      return;
    }
    
    // Both years go into a resource format string; its placeholders must accept two integers.
    String text = String.format(getResources().getString(R.string.mini_details_year_range), firstYear, lastYear);
    if (mYearText != null) {
      mYearText.setText(text);
    }
    setViewIsVisible(mYearText, true);
  }

  public void setKnownForText(String displayString) {
    if (displayString == null) {
      setViewIsVisible(mKnownForText, false);
    } else {
      // The display string is substituted into a resource template, and the bold span covers
      // everything before its last characters. The template must therefore end with the
      // substituted text: a 15-character result with a 5-character name bolds characters 0 to 10.
      String knownForText = getContext().getString(R.string.mini_detail_known_for, displayString);
      SpannableString span = new SpannableString(knownForText);
      span.setSpan(CustomTypefaceSpan.getTypefaceSpan(FontUtils.FontType.HelveticaNeueBold), 0, knownForText.length() - displayString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (mKnownForText != null) {
        mKnownForText.setText(span);
      }
      setViewIsVisible(mKnownForText, true);
    }
  }
  
  /**
   * Set the seasons text.
   * @param value - Seasons text
   */
  public void setSeasonsText(CharSequence value) {
    setText(mSeasonsText, value);
  }

  /**
   * Set the movie's title.
   * @param movieTitle - Title of the movie.
   */
  public void setTitleText(CharSequence movieTitle) {
    setText(mTitleText, movieTitle);
  }
  
  /**
   * Set the description for the detail info view.
   * @param value - Description of the movie.
   */
  public void setDescriptionText(CharSequence value) {
    // Plain descriptions are never offered as focus candidates, since addFocusables requires the
    // guillemet flag.
    mDescriptionTextView.setUseGuillemet(false);
    mDescriptionTextView.setText(value);
    setViewIsVisible(mDescriptionTextView, value != null); 
  }

  /**
   * With the guillemet flag set, the description becomes focusable once it is actually ellipsized,
   * and clicking it reports DESCRIPTION.
   */
  public void setEllipsizedDescriptionText(CharSequence value) {
    mDescriptionTextView.setUseGuillemet(true);
    mDescriptionTextView.setText(value);
    setViewIsVisible(mDescriptionTextView, value != null);
  }
  
  /**
   * Update the IMDB rating
   * @param value - The IMDB rating text
   */
  public void setImdbRating(String value) {
    // The rating text and logo are shown or hidden together; setImdbLogoVisibility can change the
    // logo alone afterward.
    if (value != null) {
      if (mImdbRating != null) {
        mImdbRating.setText(value);
      }
      setViewIsVisible(mImdbRating, true);
      setViewIsVisible(mImdbLogo, true);
    } else {
      setViewIsVisible(mImdbRating, false);
      setViewIsVisible(mImdbLogo, false);
    }
  }

  public void setImdbLogoVisibility(boolean visible) {
    setViewIsVisible(mImdbLogo, visible);
  }

  /**
   * Update the amazon rating star bar and number of reviews.
   * @param rating - The Amazon rating, shown as half its value in stars
   * @param numReviews - The number of reviews
   * @param defaultCount - Value meaning the rating or review count is unknown
   */
  public void setAmazonRating(int rating, int numReviews, int defaultCount) {
    // A single unknown marker covers both the rating and the review count.
    final boolean hasRatings = rating != defaultCount;
    if (hasRatings) {
      if (mRatingBar != null) {
        // The star bar shows half the given value; for example, 7 becomes 3.5 stars.
        mRatingBar.setRating(rating / 2f);
      }
      setViewIsVisible(mRatingBar, true);

      // Reviews are shown only when a rating exists; an unknown rating hides both the stars and
      // the review group.
      final boolean hasReviews = numReviews != defaultCount;
      if (!hasReviews) {
        setViewIsVisible(mRatingReviewsGroup, false);
      } else {
        setViewIsVisible(mRatingReviewsGroup, true);
        if (mRatingReviewsText != null) {
          mRatingReviewsText.setText(String.valueOf(numReviews));
        }
      }
    } else {
      setViewIsVisible(mRatingBar, false);
      setViewIsVisible(mRatingReviewsGroup, false);
    }
  }
  
  public void setAppRating(CharSequence appRatingText) {
    setText(mAppRatingText, appRatingText);
    updateAppRatingVisibility();
  }
  
  public void setAppReleaseDate(CharSequence releaseDateText) {
    setText(mAppReleaseDateText, releaseDateText);
    // The release date label follows whatever setText decided for the date text, so null hides
    // both.
    setViewIsVisible(mAppReleaseDateLabel, getViewIsVisible(mAppReleaseDateText));
  }
  
  public void setMusicVideoViews(int viewCount) {
    // Uses the default locale's integer format; for example, 1234567 becomes "1,234,567" in an
    // English locale. The two label views are always shown with it.
    setText(mMusicVideoViewCountText, NumberFormat.getIntegerInstance().format(viewCount));
    setViewIsVisible(mWatchOnVevoText, true);
    setViewIsVisible(mMusicVideoViewText, true);
  }
  
  public void setGameCircleInformation(int totalAchievements, int unlockedAchievements, int leaderboardRank, boolean forceShowLeaderboard, int numFriends) {
    // This method only shows views, never hides them, so it relies on an earlier hideAll to clear
    // earlier data.
    if (totalAchievements > 0) {
      setViewIsVisible(mAchievementsIcon, true);
      setViewIsVisible(mAchievementsTitle, true);
      setViewIsVisible(mAchievementsText, true);
      
      final String formattedText = Integer.toString(unlockedAchievements) + "/" + totalAchievements;
      
      SpannableString styledAchievements = new SpannableString(formattedText);
      // Shrinks the part from the slash onward; for "3/10", the text "/10" is drawn at 40% size.
      styledAchievements.setSpan(new RelativeSizeSpan(0.4f), formattedText.indexOf("/"), formattedText.length(), 0);
      
      mAchievementsText.setText(styledAchievements, TextView.BufferType.SPANNABLE);
    }
    
    if (forceShowLeaderboard) {
      setViewIsVisible(mLeaderboardsIcon, true);
      setViewIsVisible(mLeaderboardsTitle, true);
      setViewIsVisible(mLeaderboardsText, true);

      // A negative rank shows a placeholder; otherwise, for example, 25 becomes "25%" with the
      // percent sign at 40% size.
      if (leaderboardRank < 0) {
        mLeaderboardsText.setText("--");
      } else {
        final String formattedText = Integer.toString(leaderboardRank) + "%";
      
        SpannableString styledRank = new SpannableString(formattedText);
        styledRank.setSpan(new RelativeSizeSpan(0.4f), formattedText.indexOf("%"), formattedText.length(), 0);
      
        mLeaderboardsText.setText(styledRank);
      
      }
    }
    
    // Friends are shown only alongside achievements or the leaderboard, and only for a positive
    // count.
    if ((totalAchievements > 0 || forceShowLeaderboard) && numFriends > 0) {
      setViewIsVisible(mFriendsIcon, true);
      setViewIsVisible(mFriendsTitle, true);
      setViewIsVisible(mFriendsText, true);
      mFriendsText.setText(Integer.toString(numFriends));
    }
  }

  /**
   * Enters the panel as a Down key would, starting from no activated view; it does nothing when
   * the marker is already inside.
   */
  public void takeFocus() {
    if (!mIsFocused) {
      mActionHandler.nextFocus(View.FOCUS_DOWN, false);
    }
  }

  @Override
  public void onConfigured() {
    updateDescriptionMaxLines();
  }

  @Override
  public boolean handleKeyDown(Context context, int keyCode, KeyEvent event, IMiniDetailsListener listener) {
    // The listener is stored before dispatch, so every callback raised by this key, including an
    // enter or a click, goes to the caller's listener.
    mActionHandler.mActionListener=listener;
    return mActionHandler.handleKeyDown(context, keyCode, event);
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    // Ensure we leave the mini-details if the window is deactivated while we have our
    // focus (e.g. the home button is pressed).
    if (!hasWindowFocus && mActionHandler != null) {
      mActionHandler.releaseFocus();
    }
  }

}
