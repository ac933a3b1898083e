/*
 * Shows the activity feed as one or two pager tabs: the event feed at position 0 and, when the
 * event's social wall feature is on, a social wall at position 1. onCreate settles the page count
 * and the starting tab from saved state, arguments, or the last tab stored in event settings.
 * onViewCreated then builds the pager, the tab strip and the floating post button, and selects
 * that tab. tabPosition is shared between the page listener and updateFloatingActionButton, which
 * shows the post button only on the feed tab and only for users allowed to post. The adapter logs
 * each newly shown page, onPause stores the selected tab in the background, and activity results
 * go to the visible page.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.interfaces.ActivityFeedPostHandler;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableFragment;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.util.ElevationUtility;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.StyledFloatingActionButton;
import com.pelnenix.view.util.StyleManager;
import com.google.android.material.tabs.TabLayout;

import java.util.Observable;
import java.util.Observer;

public class ActivityFeedTabsFragment extends ThemeUpdateableFragment implements Observer {

    public static final String TAG = ActivityFeedTabsFragment.class.getSimpleName();
    private TabLayout tabs;
    private ViewPager pager;
    private ActivityFeedPagerAdapter adapter;
    /**
     * -1 means no tab has been chosen yet; onCreate always replaces it with a real position.
     */
    private int tabPosition = -1;
    private StyledFloatingActionButton fab;
    /**
     * Either 1 or 2. It is kept in saved state, so a recreated pager keeps its page count even if
     * the feature setting has changed since.
     */
    private int totalPageCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_feed_tabs_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabs = view.findViewById(R.id.activity_feed_tabs);

        // totalPageCount is already set, because onCreate runs before onViewCreated.
        adapter = new ActivityFeedPagerAdapter(getChildFragmentManager(), totalPageCount);

        pager = view.findViewById(R.id.activity_feed_pager);
        fab = view.findViewById(R.id.list_floating_action_button);

        // With at most two pages, a limit of 2 keeps both page fragments alive when the user
        // switches tabs.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);

        // A click does nothing if the current page is not an ActivityFeedPostHandler, or if the
        // adapter has not yet recorded a page (null fails instanceof).
        fab.setOnClickListener(v -> {
            if (adapter.getCurrentFragment() instanceof ActivityFeedPostHandler) {
                ((ActivityFeedPostHandler) adapter.getCurrentFragment()).post();
            }
        });
        // Uses the tabPosition from onCreate, before the pager selects that tab.
        updateFloatingActionButton();

        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // intentionally left blank
            }

            @Override
            public void onPageSelected(int position) {
                tabPosition = position;
                updateFloatingActionButton();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                    case ViewPager.SCROLL_STATE_SETTLING:
                        // The button is hidden while the pages are moving.
                        fab.hide();
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        // At rest the button can come back only on the first page, and
                        // updateFloatingActionButton still checks that the user may post.
                        if (pager.getCurrentItem() == 0) {
                            updateFloatingActionButton();
                        } else {
                            fab.hide();
                        }
                        break;
                    default:
                        // ignore
                }
            }
        };
        pager.addOnPageChangeListener(pageListener);

        tabs.setupWithViewPager(pager);

        // A single page needs no tab strip.
        if (totalPageCount == 1) {
            tabs.setVisibility(View.GONE);
        }

        if (null != savedInstanceState && savedInstanceState.containsKey("tab_position")) {
            // After recreation, the saved tab replaces the one chosen in onCreate.
            tabPosition = savedInstanceState.getInt("tab_position");
        }
        // Clamps to the last page; for example, a saved position of 1 with totalPageCount 1
        // becomes 0.
        if (tabPosition >= totalPageCount) {
            tabPosition = totalPageCount - 1;
        }
        pager.setCurrentItem(tabPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (null == savedInstanceState) {
            totalPageCount = isSocialWallEnabled() ? 2 : 1;
        } else {
            // Falls back to the feature check when the saved state has no page count.
            totalPageCount = savedInstanceState.getInt("totalPageCount", isSocialWallEnabled() ? 2 : 1);
        }

        Bundle args = getArguments();
        if (null != args) {
            String destination = args.getString("fragment");
            // A request for notifications opens the last tab, whose position depends on
            // whether the social wall is enabled
            if ("notifications".equals(destination)) {
                tabPosition = totalPageCount - 1;
            } else {
                // Otherwise an explicit tab_position argument is used, or -1 when it is absent.
                tabPosition = args.getInt("tab_position", -1);
            }
        }

        // With no tab chosen yet, the last tab stored in event settings is used, else 0. For
        // example, a stored "1" with only the feed page becomes 0 after the clamp.
        if (tabPosition == -1) {
            String lastTab = EventSetting.settingValueForName("lastTabViewedInEventCompass");
            if (!TextUtils.isEmpty(lastTab)) {
                tabPosition = Integer.parseInt(lastTab);
            } else {
                tabPosition = 0;
            }
            if (tabPosition >= totalPageCount) {
                tabPosition = totalPageCount - 1;
            }
        }
    }

    private boolean isSocialWallEnabled() {
        return new OpenedEvent().isFeatureEnabled(Event.Feature.SOCIAL_WALL);
    }

    private boolean isActivityFeedDisabledForUser() {
        // Posting is disabled when sharing is disabled or the user is blocked, or when the user
        // is unauthenticated and both the event (ACTIVITY_FEED_REQUIRE_LOGIN) and the app
        // (activity_feed_require_login) require logging in
        return (SocialSharingHandler.isSharingDisabledOrUserBlocked() ||
                (!AuthenticationHelper.isAuthenticated() &&
                        Event.isFeatureEnabled(Event.Feature.ACTIVITY_FEED_REQUIRE_LOGIN) &&
                        ApplicationSettings.isFeatureEnabled("activity_feed_require_login")));
    }

    private void updateFloatingActionButton() {
        // Uses tabPosition rather than asking the pager, so the result follows the latest
        // onPageSelected.
        if (tabPosition == 0 && !isActivityFeedDisabledForUser()) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Called with false here and with true in onStop, so the change lasts only while the
        // fragment is started.
        ElevationUtility.setToolbarElevation(getActivity(), false);

        // Set the title to our event name or our activity feed title, depending
        // on where we are from
        if (getActivity() instanceof EventGuideController) {
            Event activeEvent = Event.getSelectedEvent();
            if (activeEvent != null) {
                getActivity().setTitle(activeEvent.getName());
            }
        } else {
            getActivity().setTitle(getResources().getString(R.string.activity_feed_title));
        }

        // Paired with the unregister call in onStop; update ignores all changes.
        Notification.registerStateChangeObserver(this);

        updateFloatingActionButton();
    }


    @Override
    public void onStop() {
        super.onStop();
        ElevationUtility.setToolbarElevation(getActivity(), true);
        Notification.unregisterStateChangeObserver(this);
    }

    @Override
    public void update(Observable unused, Object obj) {
        // notification state changes are not shown here
    }

    @Override
    protected void updateTheme() {
        AViewController viewController = (AViewController) getActivity();
        if (viewController != null) {
            int titleColor = viewController.getActionBarTitleColor();
            // Unselected tab text uses the title colour at 70% alpha and the selected tab uses it
            // in full. The tab step is skipped before the view exists, while tabs is still null.
            int backgroundColor = viewController.getActionBarBackgroundColor();

            if (tabs != null) {
                tabs.setTabTextColors(StyleManager.applyAlpha(titleColor, 0.7f), titleColor);
                tabs.setBackgroundColor(backgroundColor);
            }
        }
    }

    private class ActivityFeedPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fixed at construction, so this adapter's page count never changes.
         */
        public final int PAGE_COUNT;
        private Fragment currentFragment;

        public ActivityFeedPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.PAGE_COUNT = pageCount;
        }

        public Fragment getCurrentFragment() {
            return this.currentFragment;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 is the event feed; any other position is the social wall.
            if (position == 0) {
                return new ActivityFeedFragment();
            } else {
                return new SocialWallFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return ApplicationDelegate.getContext().getString(R.string.activity_feed_event_feed_title);
            } else {
                return ApplicationDelegate.getContext().getString(R.string.activity_feed_social_wall_title);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // This method gets called whenever the page is changed, so this is our
            // hook to check on what item we just set

            if (this.getCurrentFragment() != object) {
                currentFragment = (Fragment) object;
                // only the event feed tab registers a view event
                if (getActivity() instanceof GuideActivity && currentFragment instanceof ActivityFeedFragment && position == 0) {
                    ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_ACTIVITY_FEED);
                }

                TrackedParameterMap additionalAnalyticsParameters = new TrackedParameterMap();
                String viewTitle;
                // Page 0's analytics title uses the all-activity string instead of its tab title;
                // other pages use their tab title.
                if (position == 0) {
                    viewTitle = String.format("%s > %s", getResources().getString(R.string.side_nav_my_items_activity_feed),
                            getResources().getString(R.string.activity_feed_all_activity_title));
                } else {
                    viewTitle = String.format("%s > %s", getResources().getString(R.string.side_nav_my_items_activity_feed),
                            getPageTitle(position));
                }
                additionalAnalyticsParameters.put(TrackedParameterType.VIEW_TITLE, viewTitle);

                // The fragment's own arguments are passed along with the view title.
                AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, ActivityFeedTabsFragment.this.getArguments(), additionalAnalyticsParameters);
            }

            super.setPrimaryItem(container, position, object);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tabs != null) {
            // The selected tab is stored under the key that onViewCreated reads back.
            outState.putInt("tab_position", tabs.getSelectedTabPosition());
        }
        outState.putInt("totalPageCount", totalPageCount);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tabs != null) {
            // The position is read on the main thread and written on a pool thread as
            // lastTabViewedInEventCompass, which onCreate later parses back.
            int tabPosition = tabs.getSelectedTabPosition();
            new AsyncTask<Integer, Void, Void>() {
                @Override
                protected Void doInBackground(final Integer... params) {
                    // Without a position there is nothing to store, so the task cancels itself.
                    if (params.length < 1) {
                        cancel(true);
                        return null;
                    }
                    EventSetting.saveSettingValueForName(params[0].intValue(), "lastTabViewedInEventCompass", true);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tabPosition);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<item id>", and
        // getItemId defaults to the position, so this finds the page currently shown.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + adapter.getItemId(pager.getCurrentItem()));
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
