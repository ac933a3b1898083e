package com.pelnenix.bearing.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Page;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public class RulesFragment extends BaseGameFragment {

    public static final String TITLE;

    static {
        TITLE = ApplicationDelegate.getContext().getResources().getString(R.string.game_rules_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_page_layout, container, false);
        initLearnMoreButton(view);
        return view;
    }

    @Override
    String getTitle() {
        return TITLE;
    }

    private void initLearnMoreButton(View view) {
        Button learnButton = view.findViewById(R.id.learn_more_button);
        learnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() may be null once detached; onPostExecute then does nothing.
                loadRulesPageDetail(getActivity());
            }
        });
    }

    /**
     * Static and bound to the given Activity, so any caller can open the rules page. Nothing
     * happens when the activity is null or the page is missing or has no name.
     */
    public static void loadRulesPageDetail(final Activity activity) {
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String pageName = null;
                Page page = Page.findFirstByOid(Page.class, "game-rules");
                if (page != null) {
                    pageName = page.getName();
                }
                return pageName;
            }

            @Override
            protected void onPostExecute(String pageName) {
                if (activity != null && !TextUtils.isEmpty(pageName)) {
                    IntentBuilder intentBuilder = new IntentBuilder();
                    // The page name is URL-encoded for the title parameter, e.g. "Game Rules"
                    // becomes "Game%20Rules".
                    String nxUrl = "nx://detail?tableName=pages&oid=game-rules&title=" + Uri.encode(pageName);
                    Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(activity, nxUrl);
                    activity.startActivity(intent);
                }
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
