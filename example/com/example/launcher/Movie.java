/*
 * Holds one movie's fixed data and serves it to the library in two roles: as a cover item, whose
 * image path, missing-image flag and cached file ids the image loading reads and writes, and as a
 * mini details provider that fills the details card and reacts to its buttons. Only the id goes
 * into a Bundle or is compared against one, under a caller-given prefix, so a Bundle matches a
 * movie by its id alone. After construction, only the cached file ids change.
 */
package com.example.launcher;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.bueller.launcher.ui.carousel.minidetails.IMiniDetailsProvider;
import com.amazon.bueller.launcher.ui.list.CoverItemProvider;
import com.amazon.bueller.launcher.ui.view.MiniDescriptionTextView;
import com.amazon.bueller.launcher.ui.view.MiniDetailsView;
import com.amazon.bueller.sics.ImageManager;
import com.amazon.sics.IFileIdentifier;

import java.util.EnumMap;

/**
 * A movie shown as a cover: its cover image is a file on the device, or none (the library then
 * shows its missing-image placeholder with the title). Its mini details card shows its title,
 * year, running time, rating and description, and a button to play it.
 */
public class Movie implements CoverItemProvider<String>, IMiniDetailsProvider<MiniDetailsView> {
    /**
     * Passed as the extra argument of setReleaseYear and setAmazonRating in configureMiniDetails.
     */
    private static final int UNKNOWN = -1;

    private final String mId;
    private final String mTitle;
    private final String mImagePath;
    private final int mYear;
    private final int mMinutes;
    private final int mRating;
    private final int mReviews;
    private final String mDescription;
    /**
     * Holds one cached id per UrlParams value: a second set for the same value replaces the first,
     * and a get for a value never set returns null.
     */
    private final EnumMap<ImageManager.UrlParams, IFileIdentifier> mFileIds =
            new EnumMap<ImageManager.UrlParams, IFileIdentifier>(ImageManager.UrlParams.class);

    public Movie(String id, String title, String imagePath, int year, int minutes, int rating,
            int reviews, String description) {
        mId = id;
        mTitle = title;
        mImagePath = imagePath;
        mYear = year;
        mMinutes = minutes;
        mRating = rating;
        mReviews = reviews;
        mDescription = description;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getType() {
        return "movie";
    }

    @Override
    public String getImageUrl() {
        // Returns the local file path, not a web address, and null for a movie without a cover.
        return mImagePath;
    }

    @Override
    public boolean isStack() {
        return false;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public boolean showMissingImage() {
        // True exactly when there is no path, as for the movie that Movies.all builds with a
        // colour of 0.
        return mImagePath == null;
    }

    @Override
    public IFileIdentifier getCachedFileId(ImageManager.UrlParams params) {
        return mFileIds.get(params);
    }

    @Override
    public void setCachedFileId(ImageManager.UrlParams params, IFileIdentifier identifier) {
        mFileIds.put(params, identifier);
    }

    @Override
    public void putIdInBundle(Bundle bundle, String prefix) {
        // The key is the prefix followed by "id", so prefix "sel_" writes "sel_id". equalsId reads
        // the same key, and a Bundle without it yields null, which never equals the id.
        bundle.putString(prefix + "id", mId);
    }

    @Override
    public boolean equalsId(Bundle id, String prefix) {
        return mId.equals(id.getString(prefix + "id"));
    }

    @Override
    public boolean configureMiniDetails(MiniDetailsView view) {
        // Clears the card first, so only the parts set below are shown; returning true reports
        // that the card was configured.
        view.hideAll();
        view.setTitleText(mTitle);
        view.setReleaseYear(mYear, UNKNOWN);
        view.setRuntime(mMinutes);
        view.setAmazonRating(mRating, mReviews, UNKNOWN);
        view.setEllipsizedDescriptionText(mDescription);
        view.setButtonIsVisible(MiniDetailsView.Button.PLAY_MOVIE, true);
        view.setWatchlistState(MiniDetailsView.WatchlistState.ADD_TO_LIST);
        view.setButtonIsVisible(MiniDetailsView.Button.MORE_INFO, true);
        return true;
    }

    @Override
    public void onMiniDetailsButtonClick(MiniDetailsView view, int buttonIndex, View buttonView) {
        // The description button is recognised by its enum ordinal, and its view is a
        // MiniDescriptionTextView that opens the read dialog. Any other button's view is read as a
        // TextView, so a "Play" label on Blue Hour shows "Play: Blue Hour".
        if (buttonIndex == MiniDetailsView.Button.DESCRIPTION.ordinal()) {
            ((MiniDescriptionTextView) buttonView).showReadDialog();
        } else {
            // The example plays nothing: it tells which button was pressed.
            Toast.makeText(view.getContext(), ((TextView) buttonView).getText() + ": " + mTitle,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Focus moves and hiding the card need no handling here.
     */
    @Override
    public void onMiniDetailsFocusChange(MiniDetailsView view, int buttonIndex, View buttonView) {
    }

    @Override
    public void onMiniDetailsHidden() {
    }
}
