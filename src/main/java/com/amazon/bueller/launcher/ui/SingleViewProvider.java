/*
 * Declares a single getView callback that returns a View for the given Context, LayoutInflater and
 * parent ViewGroup.
 */
package com.amazon.bueller.launcher.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Provides a single view.
 */
public interface SingleViewProvider {
    public View getView(Context context, LayoutInflater inflater, ViewGroup parent);
}
