package com.example.launcher;

import android.os.Bundle;

import com.amazon.bueller.launcher.ui.list.CoverItemProvider;
import com.amazon.bueller.sics.ImageManager;
import com.amazon.sics.IFileIdentifier;

import java.util.EnumMap;

/**
 * A movie shown as a cover: its cover image is a file on the device, or none (the library then
 * shows its missing-image placeholder with the title).
 */
public class Movie implements CoverItemProvider<String> {
    private final String mId;
    private final String mTitle;
    private final String mImagePath;
    private final EnumMap<ImageManager.UrlParams, IFileIdentifier> mFileIds =
            new EnumMap<ImageManager.UrlParams, IFileIdentifier>(ImageManager.UrlParams.class);

    public Movie(String id, String title, String imagePath) {
        mId = id;
        mTitle = title;
        mImagePath = imagePath;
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
        return mImagePath;
    }

    @Override
    public boolean isStack() {
        return false;
    }

    @Override
    public boolean showMissingImage() {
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
        bundle.putString(prefix + "id", mId);
    }

    @Override
    public boolean equalsId(Bundle id, String prefix) {
        return mId.equals(id.getString(prefix + "id"));
    }
}
