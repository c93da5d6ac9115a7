package com.example.launcher;

/** One shelf of the shelves, opened on the 1-D screen under them: the movies fragment, nested. */
public class ShelfFragment extends MoviesFragment {
    public static final String ID = "Shelf";

    @Override
    public String getFragmentId() {
        return ID;
    }
}
