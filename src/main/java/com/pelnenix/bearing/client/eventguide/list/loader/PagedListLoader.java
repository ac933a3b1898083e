package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Loads the rows of a list model. */
public class PagedListLoader extends BaseModelLoader<List<JSONObject>> {

    /** A model whose rows can be loaded (off the main thread). */
    public interface PagingModel {
        List<JSONObject> loadRows();
    }

    public PagedListLoader(Context context, PagingModel model) {
        super(context, model);
    }

    public PagingModel getPagingModel() {
        return (PagingModel) model;
    }

    @Override
    public List<JSONObject> loadInBackground() {
        return model == null ? new ArrayList<JSONObject>() : getPagingModel().loadRows();
    }
}
