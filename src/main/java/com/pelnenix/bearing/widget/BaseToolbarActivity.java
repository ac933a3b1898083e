/*
 * Wires action views in the options menu to this screen. Each time the menu is prepared, every
 * item with an action view gets a listener that sets searchViewExpanded, calls the screen's own
 * hook and then calls each registered delegate. The delegate list holds each delegate at most
 * once.
 */
package com.pelnenix.bearing.widget;

import android.view.Menu;
import android.view.MenuItem;

import com.pelnenix.bearing.client.global.controller.AViewController;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen with an action bar whose collapsible action views (the search field) report their expanding
 * and collapsing to the screen and to the registered delegates.
 */
public class BaseToolbarActivity extends AViewController {

    public interface ExpandSearchDelegate {
        void onExpandSearchView(MenuItem item);

        void onCollapseSearchView();
    }

    private final List<ExpandSearchDelegate> expandSearchDelegates = new ArrayList<>();

    /** A delegate added twice is told once. */
    public void addExpandSearchDelegate(ExpandSearchDelegate delegate) {
        // contains() compares with equals, so a delegate equal to one already listed is not added
        // again.
        if (!expandSearchDelegates.contains(delegate)) {
            expandSearchDelegates.add(delegate);
        }
    }

    public void removeExpandSearchDelegate(ExpandSearchDelegate delegate) {
        expandSearchDelegates.remove(delegate);
    }

    public void onExpandSearchView(MenuItem item) {
    }

    public void onCollapseSearchView(MenuItem item) {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getActionView() != null) {
                // A new listener is set on each prepare and replaces any earlier one on the item.
                item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem expanded) {
                        searchViewExpanded = true;
                        onExpandSearchView(expanded);
                        // Iterates over a copy, so a delegate may add or remove delegates while
                        // being told without a ConcurrentModificationException.
                        for (ExpandSearchDelegate delegate : new ArrayList<>(expandSearchDelegates)) {
                            delegate.onExpandSearchView(expanded);
                        }
                        // Returning true lets the action view expand; false would keep it closed.
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem collapsed) {
                        searchViewExpanded = false;
                        onCollapseSearchView(collapsed);
                        for (ExpandSearchDelegate delegate : new ArrayList<>(expandSearchDelegates)) {
                            delegate.onCollapseSearchView();
                        }
                        return true;
                    }
                });
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
