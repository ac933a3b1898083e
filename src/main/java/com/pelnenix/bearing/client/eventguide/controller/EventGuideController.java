/*
 * Builds the guide screen in code. It shows a list of section titles from one string array, and a
 * click opens the nx URL at the same index of a second array. A banner view is inflated below the
 * list. The banner controller is created in onCreate and driven from onStart, onResume, onPause
 * and onStop. Both the starting intent and any later one delivered to onNewIntent may carry a URL
 * to open next, which is removed from the intent and opened when it can be.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.banner.BannerController;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.view.LoadableImageView;

/**
 * The event guide: the sections of the active event, each opening its nx URL. An
 * "nx_url_to_open_next" extra is opened as soon as the guide shows. The event's banners rotate below.
 */
public class EventGuideController extends GuideActivity {

    private BannerController bannerController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null && event.getName() != null) {
            setTitle(event.getName());
        }
        // The titles and URLs arrays must line up index for index, as the clicked position indexes
        // urls directly.
        final String[] urls = getResources().getStringArray(R.array.event_guide_section_urls);
        ListView sections = new ListView(this);
        sections.setId(android.R.id.list);
        sections.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.event_guide_section_titles)));
        sections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(EventGuideController.this, urls[position]));
            }
        });
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the list take all the space the banner leaves.
        content.addView(sections, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // attachToRoot true adds the banner layout as the last child, below the list.
        getLayoutInflater().inflate(R.layout.view_event_guide_banner, content, true);
        ((ViewGroup) findViewById(R.id.container)).addView(content);
        // The lookup works here because the content, banner included, was added to the container
        // just above.
        bannerController = new BannerController(this, (LoadableImageView) findViewById(R.id.event_guide_banner));
        openNext(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        bannerController.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bannerController.resume();
    }

    @Override
    protected void onPause() {
        bannerController.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        bannerController.stop();
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current for later reads.
        setIntent(intent);
        openNext(intent);
    }

    /** Opens the URL the intent asks for next, when a screen views it. */
    private void openNext(Intent intent) {
        String next = intent.getStringExtra(IntentBuilder.NX_URL_TO_OPEN_NEXT);
        // The extra is removed before opening, so the intent no longer asks for it when read
        // again.
        intent.removeExtra(IntentBuilder.NX_URL_TO_OPEN_NEXT);
        // A URL that canOpen rejects is dropped without notice, the extra already being gone.
        if (IntentBuilder.canOpen(this, next)) {
            startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, next));
        }
    }
}
