/*
 * Serves a paged list built from a list template and a bundle of bind variables. The handler
 * builds a query-cursor model from the template, and the bind variables are flattened into a map
 * for it. It supplies a paged loader over that model and an adapter that shows title, subtitle and
 * an image for each row, plus optional bookmarking. The loader id combines the list level with the
 * selected event, so each level and event gets its own loader. Only the bind variables are written
 * to a Parcel.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ListAdapter;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.list.PagedListAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseModelLoader;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.bearing.client.util.resource.provider.RemoteLoadableProvider;

import java.util.HashMap;

public class MLLLoaderHandler extends BaseLoaderHandler {

    private static final String TAG = MLLLoaderHandler.class.getSimpleName();
    private JavaScriptListQueryCursorModel model;
    private ListAdapter adapter;
    /**
     * The bind variables are held as a private copy of the caller's bundle, and they are the only
     * state written to a Parcel.
     */
    private Bundle bindVariables;

    public MLLLoaderHandler(Context context, FTSCallback callback, Bundle variables, ListTemplate template) {
        this(context, callback, variables, template, false);
    }

    public MLLLoaderHandler(Context context, FTSCallback callback, Bundle variables, ListTemplate template, boolean generateJavaScriptQueryCursor) {
        super(context, callback);

        // The copy keeps later changes to the caller's bundle out of this handler. A null bundle
        // becomes an empty one.
        if (variables != null) {
            this.bindVariables = new Bundle(variables);
        } else {
            this.bindVariables = new Bundle();
        }

        if (template != null) {
            // The model is still null here, so it is always built when a template is given,
            // whatever the flag says.
            this.generateModel(template, generateJavaScriptQueryCursor);
        }
    }

    public String getTableName() {
        return getModel() != null ? getModel().getTableName() : null;
    }

    public String getListTitle() {
        return getModel() != null ? getModel().getListTitle() : null;
    }

    public JavaScriptListQueryCursorModel getModel() {
        return model;
    }

    public void generateModel(ListTemplate listTemplate, boolean forceRegenerate) {
        if (model == null || forceRegenerate) {
            // The bind variables are converted when the model is built, so later bundle changes
            // need a forced regenerate to take effect.
            this.model = new JavaScriptListQueryCursorModel(listTemplate, bundleToMap());
        }
    }

    /**
     * The adapter is built once and cached until forceRegenerate is set. The activity must be an
     * AViewController, because it supplies the shared bitmap cache. Without a model, the return
     * value is the old adapter, or null.
     */
    public ListAdapter getAdapter(FragmentActivity ac, boolean forceRegenerate) {
        if (adapter == null || forceRegenerate) {
            if (getModel() != null) {
                final String imageKey = "assetPath";
                final String imageUrlKey = "assetUrl";
                String[] propertyToMap = new String[]{"title", "subtitle"};
                int[] mappedViewId = new int[]{R.id.list_item_title, R.id.list_item_subtitle};
                RemoteImageBinder binder = new RemoteImageBinder(R.id.list_item_async_image, imageKey, imageUrlKey);

                JSONListAdapter jsonListAdapter = new JSONListAdapter(ac, null, R.layout.list_item_guide_left_image, propertyToMap, mappedViewId, binder);

                // Rows with no image fall back to the default drawable. Images are looked up
                // through the local cache provider first, then the remote provider.
                ListBitmapHandler listBitmapHandler = new ListBitmapHandler(new ResLoadable(R.drawable.ic_default));
                listBitmapHandler.addProvider(new LocalLoadableProvider((AViewController)ac, ((AViewController)ac).getSharedBitmapsCache()));
                listBitmapHandler.addProvider(new RemoteLoadableProvider(ac));

                jsonListAdapter.setBitmapHandler(listBitmapHandler);

                // Bookmarking is added only when My Stuff is enabled and the list parameter
                // cellFavoriting equals the integer 1 or the string "1". Any other value, or a
                // missing cursor, leaves rows without bookmarks.
                if (new OpenedEvent().isMyStuffEnabled() && getModel().getJavaScriptQueryCursor() != null && getModel().getJavaScriptQueryCursor().getListParams().get("cellFavoriting") != null && (getModel().getJavaScriptQueryCursor().getListParams().get("cellFavoriting").equals(1) || getModel().getJavaScriptQueryCursor().getListParams().get("cellFavoriting").equals("1"))) {
                    BookmarkHelper bookmarkHelper = new BookmarkHelper(ac, getModel().getTableName(), R.id.cc_event_guide_list_bookmark);
                    jsonListAdapter.setBookmarkHelper(bookmarkHelper);
                }

                // The JSON adapter is wrapped in a paged adapter that adds section headers.
                PagedListAdapter defaultListAdapter = new PagedListAdapter(ac, jsonListAdapter, null, R.layout.list_event_guide_header, R.id.list_header_title);

                defaultListAdapter.setNotifyDataSetChanged(true);

                adapter = defaultListAdapter;
            }
        }
        return adapter;
    }

    @Override
    public boolean restoreLoader(BaseModelLoader loader) {
        if (loader == null) {
            return false;
        }

        // A loader built on the same model is reused. For a paged loader, its paging model
        // replaces this handler's model, so paging state survives the restore.
        if (loader.isUsingModel(model)) {
            if (loader instanceof PagedListLoader) {
                model = (JavaScriptListQueryCursorModel) ((PagedListLoader) loader).getPagingModel();
            }
            return true;
        } else {
            return false;
        }
    }

    /*
     * Allows us to generate a multi-level parent-child relationship for all of our FTS lists for the purpose of search
     * Loader ID is derived from the list level, the selected event ID and a fixed base offset.
     */
    @Override
    public int getLoaderID() {
        // For example, listLevel "2" and a selected event with id 5 give 2 + 5 * 10 = 52 above the
        // fixed base. A listLevel of any other type adds nothing. A non-numeric string throws
        // NumberFormatException. With no selected event, only the level is added.
        int loaderId = 0;
        Object listLevel = bindVariables.get("listLevel");
        if (listLevel instanceof Integer) {
            loaderId += (Integer)listLevel;
        } else if (listLevel instanceof String) {
            loaderId += Integer.valueOf((String) listLevel);
        }

        int eventId = 0;
        Event currentEvent = Event.getSelectedEvent();
        if (currentEvent != null) {
            eventId += currentEvent.getId();
        }
        loaderId += eventId * 10;
        loaderId += 2131362033;
        return loaderId;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; the loader always uses the current model, which may be null
        // if no template was given.
        return new PagedListLoader(getContext(), model);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the bind variables are written. After unparceling, the model and adapter are null
        // until generateModel is called again.
        dest.writeBundle(bindVariables);
    }

    public MLLLoaderHandler(Parcel in) {
        super(in);
        // The bundle is read after super(in), which reads the base class state first.
        this.bindVariables = in.readBundle();
    }

    /**
     * Convert Bundle into a Map so it can be used by the ListTemplate class.
     * @return  Map with all the bind variables.
     */
    protected HashMap<String, Object> bundleToMap() {
        HashMap<String, Object> returnMap =  new HashMap<String, Object>();
        for (String key : bindVariables.keySet()) {
            // getString returns null for values that are not Strings. The code then tries a String
            // array and drops any other type, such as an Integer listLevel, from the map.
            if (bindVariables.getString(key) == null) {
                //We have a String Array.
                String[] valueArray = bindVariables.getStringArray(key);
                if (valueArray != null) {
                    returnMap.put(key, valueArray);
                }
            } else {
                returnMap.put(key, bindVariables.getString(key));
            }
        }
        return returnMap;
    }

    public static final Parcelable.Creator<MLLLoaderHandler> CREATOR
            = new Parcelable.Creator<MLLLoaderHandler>() {
        @Override
        public MLLLoaderHandler createFromParcel(Parcel in) {
            return new MLLLoaderHandler(in);
        }

        @Override
        public MLLLoaderHandler[] newArray(int size) {
            return new MLLLoaderHandler[size];
        }
    };
}
