/*
 * Feeds movies to the paging carousel by id. The list given to the base class holds only ids, and
 * each batch of ids the base class requests is answered from a map built once in the constructor.
 */
package com.example.launcher;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.bueller.launcher.ui.carousel.adapter.PagingCarouselAdapter;
import com.amazon.bueller.launcher.ui.carousel.view.DecoratedCoverView;
import com.amazon.bueller.sics.ImageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The movies' covers, a page of items at a time. */
public class MovieAdapter extends PagingCarouselAdapter<String, Movie, DecoratedCoverView> {
    /**
     * Insertion order is kept, so the carousel shows the movies in list order. A duplicate id
     * keeps its first position but maps to the later movie.
     */
    private final Map<String, Movie> mMovies = new LinkedHashMap<String, Movie>();

    public MovieAdapter(Context context, List<Movie> movies, ImageManager imageManager) {
        super(context, new ArrayList<String>(), imageManager, 10, 1);
        for (Movie movie : movies) {
            mMovies.put(movie.getId(), movie);
        }
        // The ids are set only now, because the map cannot be filled before the required super
        // call.
        resetList(new ArrayList<String>(mMovies.keySet()));
    }

    @Override
    protected void requestItemDataImpl(List<String> ids) {
        for (String id : ids) {
            // An id missing from the map is answered with null data.
            setData(id, mMovies.get(id));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled DecoratedCoverView is reused, and anything else gets a new one; either way
        // setItem then binds the cover to this position's item.
        final DecoratedCoverView cover = convertView instanceof DecoratedCoverView
                ? (DecoratedCoverView) convertView
                : new DecoratedCoverView(mContext, getImageManager(), getItem(position));
        cover.setItem(getItem(position), position);
        return cover;
    }
}
