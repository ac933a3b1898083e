package com.pelnenix.bearing.game;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.widget.GuideActivity;

/** The game screen (nx://game): a tab each for the leaderboard, the user's progress and the rules. */
public class GameActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.game_title);
        getLayoutInflater().inflate(R.layout.game_tabs, (ViewGroup) findViewById(R.id.container), true);
        // After a recreation the fragment manager brings back its own tabs; these then only give the titles.
        final BaseGameFragment[] tabs = {new LeaderboardFragment(), new MyProgressFragment(), new RulesFragment()};
        ViewPager pager = findViewById(R.id.game_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabs[position].getTitle();
            }
        });
        ((TabLayout) findViewById(R.id.game_tabs)).setupWithViewPager(pager);
    }

    /** The my-progress tab's login button (android:onClick in game_my_progress_layout). */
    public void logIn(View button) {
        logIn();
    }
}
