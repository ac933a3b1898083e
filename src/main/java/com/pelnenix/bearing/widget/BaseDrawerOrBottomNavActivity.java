/*
 * Builds a top-level screen in a fixed order: onCreate runs the base setup, inflates the layout
 * the subclass names, hooks a drawer found in it to the onDrawerOpen and onDrawerClose hooks, then
 * colours the action bar. Subclasses give the layout id and may override the hooks, isBadgeable
 * and getDBContextType. The other helpers act on that layout's views and on the fragment manager.
 */
package com.pelnenix.bearing.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.annotation.DBContext;

/**
 * A top-level screen: its layout ({@link #specifyContentViewId()}) may hold a navigation drawer
 * (R.id.drawer_layout) and a bottom navigation bar (R.id.bottom_navigation).
 */
public abstract class BaseDrawerOrBottomNavActivity extends BaseToolbarActivity {

    protected abstract int specifyContentViewId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before the lookups below, which find nothing until the layout is set.
        setContentView(specifyContentViewId());
        View drawer = findViewById(R.id.drawer_layout);
        // The instanceof test also covers a layout with no drawer, where findViewById returns
        // null.
        if (drawer instanceof DrawerLayout) {
            ((DrawerLayout) drawer).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    onDrawerOpen();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    onDrawerClose();
                }
            });
        }
        updateTheme();
    }

    /** Whether the navigation shows counts (such as unread messages) on its items. */
    protected boolean isBadgeable() {
        return true;
    }

    protected void onDrawerOpen() {
    }

    protected void onDrawerClose() {
    }

    protected boolean isTablet() {
        // Masks out the size bits of screenLayout, so both large and xlarge screens count as
        // tablets.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    protected Context getContext() {
        return this;
    }

    protected void exchangeFragmentByTag(Fragment fragment, String tag, int containerId) {
        // commit() schedules the replacement rather than running it, so the fragment is not yet
        // attached when this returns.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment, tag).commit();
    }

    /** Applies the action bar colours. */
    protected void updateTheme() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getActionBarBackgroundColor()));
        }
    }

    protected DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.EVENT;
    }

    public void showBottomNavigationView(boolean show) {
        View bottomNavigation = findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            // GONE, unlike INVISIBLE, frees the bar's space; a layout without the bar is left
            // unchanged.
            bottomNavigation.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
