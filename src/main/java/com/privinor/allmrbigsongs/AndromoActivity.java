package com.privinor.allmrbigsongs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio pages. It lays the page out through {@link #setContentView()}, makes the
 * layout's toolbar the action bar, shows the Up arrow only when a parent page can be reached and
 * hands the toolbar's colours to {@link #onToolbarSwatchReady} once the page has built its views.
 */
@SuppressWarnings("WeakerAccess")
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * The toolbar set up as the action bar in onCreate, null when the page has none.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        }
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The page's onCreate has run by now, so the views that the swatch colours (the music
     * controls) exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int backgroundColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(backgroundColor, ThemeUtils.getTextColor(toolbar.getContext()));
        }
    }

    /**
     * Up leads to the first parent page that can be reached (the parent named in the manifest
     * otherwise).
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        Class<?> parent = findParent(this);
        return parent != null ? new Intent(this, parent) : super.getSupportParentActivityIntent();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Called once the toolbar's colours are known: its background colour and the colour of its
     * title text, each -1 when unknown.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * The pages end their onCreateOptionsMenu here, after inflating their own menu, always with
     * false. Nothing is added to the menu; true lets it show.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Lays the page out, with setContentView(layout).
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the pages that lead to this one.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * The first of the page's parent classes that is an activity of this app, or null.
     */
    private static Class<?> findParent(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()
                            && new Intent(activity, parent).resolveActivity(activity.getPackageManager()) != null) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not a class of this app: no way up through it
                }
            }
        }
        return null;
    }

    /**
     * Tells a page whether Up can lead anywhere.
     */
    public static class NavigationHelper {

        /**
         * True when one of the page's parent classes can be reached. The style names the look of
         * the navigation ("material"); reachability does not depend on it.
         */
        public boolean canReachParent(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }
    }
}
