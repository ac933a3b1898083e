package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;

import org.json.JSONObject;

/** Where a tapped row of a multi-level list leads. */
public final class ListUrlBuilder {

    private ListUrlBuilder() {
    }

    /**
     * The list's next level, with the row's oid as bind variable "parentOid", when the list has one;
     * else the row's detail screen. Null for a row without an oid.
     */
    public static String multiLevelListNextUrl(MLLAdapterFetcher fetcher, JSONObject row) {
        String oid = row.optString("oid", "");
        ListTemplate template = fetcher.getListTemplate();
        if (TextUtils.isEmpty(oid) || template == null) {
            return null;
        }
        int nextLevel = template.getListLevel() + 1;
        if (ListTemplate.find(template.getListName(), nextLevel) != null) {
            return new Uri.Builder().scheme("nx").authority("list")
                    .appendQueryParameter("listName", template.getListName())
                    .appendQueryParameter("listLevel", String.valueOf(nextLevel))
                    .appendQueryParameter("parentOid", oid)
                    .build().toString();
        }
        return NavigatorUrl.detailUrl(fetcher.getTableName(), oid, row.optString("title", ""));
    }
}
