/*
 * Shows either the inbox list or the send-message screen in one container, chosen by the host of
 * the launching intent's data URI. A fresh start or a new intent replaces whatever fragment is in
 * the container, and the inbox hides the up button while the send screen shows it.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.MyMessagesRecyclerFragment;
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.SendMessageFragment;
import com.pelnenix.bearing.widget.GuideActivity;

public class MyMessagesActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager brings back the fragment, so only the up button is
        // set here, as openFragment sets it for that fragment.
        if(savedInstanceState == null) {
            openFragment(getIntent());
        } else {
            // Any fragment other than the inbox list, including none at all, gets the up button.
            getSupportActionBar().setDisplayHomeAsUpEnabled(!(getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyMessagesRecyclerFragment));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls return this intent instead of the first launch
        // intent.
        setIntent(intent);
        openFragment(intent);
    }

    private void openFragment(Intent data) {
        // An intent with no data URI leaves the current screen as it is.
        if(data.getData() == null) {
            return;
        }

        String dataHost = data.getData().getHost();

        Fragment fragment = null;
        Bundle args = new Bundle();
        if(dataHost.equals(getString(R.string.cc_data_host_inbox))) {
            fragment = new MyMessagesRecyclerFragment();
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            if(data.getExtras() != null) {
                // The inbox receives all of the intent's extras nested under one key; the send
                // screen gets only the "channel_bundle" extra under that same key.
                args.putBundle("com.pelnenix.extraData", data.getExtras());
            }

        } else if (dataHost.equals(getString(R.string.cc_data_host_send_message))) {
            fragment = new SendMessageFragment();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            args.putBundle("com.pelnenix.extraData", data.getBundleExtra("channel_bundle"));
        }

        // Any other host opens nothing new.
        if(fragment == null) {
            return;
        }

        fragment.setArguments(args);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // replace swaps out the fragment currently in the container, and both screens use the same
        // tag.
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment, "my_messages_fragment_tag")
                .commit();
    }
}
