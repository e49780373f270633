/*
 * Builds a request URL for subclass data of a parent id: base URL, the mods-data path, "/" superid
 * "/" subclass, then "?where=" followed by a JSON object mapping fields to the array of
 * classNames. For example, fields "type" and classNames {"a","b"} give where={"type":["a","b"]}.
 * The JSON is appended without URL encoding.
 */
package com.jalvora.id_270760132013458521.application.util;

import android.content.Context;

import com.jalvora.id_270760132013458521.R;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuerySubclasses {

    public static String formatQuery(Context mContext, String subclass, String superid, String fields,
                                     String[] classNames){

        String urlBase = mContext.getString(R.string.api_base_url);

        StringBuilder url = new StringBuilder();

        JSONObject json;
        String jsonString = "";
        json = new JSONObject();
        JSONArray jsArrWhere;

        // add entry to JSONArray
        try {
            jsArrWhere = new JSONArray(Arrays.asList(classNames));
            json.put(fields, jsArrWhere);
            jsonString = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        url.append(urlBase).append(mContext.getString(R.string.api_mods_data)).append("/").append(superid).
                append("/").append(subclass).append("?where=").append(jsonString);

        return url.toString();
    }
}
