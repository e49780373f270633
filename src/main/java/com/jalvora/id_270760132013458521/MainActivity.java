/*
 * Records the app id, starts ApplicationLoader, and rebuilds the list on every resume. The button
 * and the list rows both lead to openApp, which first writes a record with saveOpenedApp and then
 * starts the loader. Because onResume calls loadApps, the list is read again from preferences each
 * time the activity returns to the front. The apps list is shared by loadApps, the adapter and the
 * row click handler, so a row's position is also its index in apps.
 */
package com.jalvora.id_270760132013458521;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvora.id_270760132013458521.application.util.APSApplicationHelper;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The viewer's home: opens an app by its id through ApplicationLoader and lists the apps opened
 * before, newest first. The list is kept in the "jalvora" preferences under "opened_apps", a JSON
 * array of {"id", "date" (milliseconds)}.
 */
public class MainActivity extends AppCompatActivity {

    private static final String KEY_OPENED_APPS = "opened_apps";

    /**
     * Rebuilt by each loadApps. The adapter and the item click handler both index into it, so it
     * must only change together with notifyDataSetChanged.
     */
    private final ArrayList<JalvoRaApp> apps = new ArrayList<>();
    private SharedPreferences prefs;
    private AppsAdapter adapter;
    private EditText editTextAppId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Set before any click or resume can reach getOpenedApps, which reads it.
        prefs = getSharedPreferences("jalvora", Context.MODE_PRIVATE);

        editTextAppId = (EditText) findViewById(R.id.main_app_id);
        findViewById(R.id.main_open_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so input made only of spaces becomes empty and opens nothing.
                String appId = editTextAppId.getText().toString().trim();
                if (!appId.isEmpty()) {
                    openApp(appId);
                }
            }
        });

        ListView listView = (ListView) findViewById(R.id.main_app_list);
        adapter = new AppsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid here because the adapter counts and shows this same list.
                openApp(apps.get(position).getId());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so the first display is built here. After returning from
        // ApplicationLoader, it picks up the new record and a name that may now be cached.
        loadApps();
    }

    /**
     * Records the app as opened now and loads it.
     */
    private void openApp(String appId) {
        // Saved before starting the loader, so the record is already in preferences when onResume
        // reloads the list.
        saveOpenedApp(appId);
        Intent i = new Intent(this, ApplicationLoader.class);
        i.putExtra("app_id", appId);
        i.putExtra("from_viewer", true);
        startActivity(i);
    }

    private JSONArray getOpenedApps() {
        try {
            // With nothing stored, the default "[]" gives an empty array. Unparsable text also
            // gives an empty array, so the next save writes only the new record.
            return new JSONArray(prefs.getString(KEY_OPENED_APPS, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * An app opened again keeps one record, with the new date.
     */
    private void saveOpenedApp(String appId) {
        JSONArray stored = getOpenedApps();
        JSONArray updated = new JSONArray();
        try {
            // The array is copied without the records for this id, and the new record is added
            // last. For example, with stored [a, b], opening a gives [b, a(now)]. The stored order
            // is opening order; ordering for display happens in loadApps.
            for (int i = 0; i < stored.length(); i++) {
                if (!stored.getJSONObject(i).getString("id").equals(appId)) {
                    updated.put(stored.getJSONObject(i));
                }
            }
            updated.put(new JSONObject().put("id", appId).put("date", System.currentTimeMillis()));
        } catch (JSONException e) {
            // On a JSONException, whatever was copied into updated by then is written as it is.
            e.printStackTrace();
        }
        // apply updates the in-memory preferences at once and writes to disk later, so loadApps in
        // onResume already reads the new value.
        prefs.edit().putString(KEY_OPENED_APPS, updated.toString()).apply();
    }

    /**
     * Reads the records. An app's name comes from its cached app JSON once ApplicationLoader has
     * loaded it; until then the app is shown by its id.
     */
    private void loadApps() {
        // Cleared first so repeated resumes do not add the same records again.
        apps.clear();
        JSONArray stored = getOpenedApps();
        for (int i = 0; i < stored.length(); i++) {
            // The try is per record, so a record missing "id" or "date" is skipped and the others
            // are still shown.
            try {
                JSONObject record = stored.getJSONObject(i);
                String appId = record.getString("id");
                GregorianCalendar date = new GregorianCalendar();
                date.setTimeInMillis(record.getLong("date"));
                String name = appId;
                // A null or empty result keeps the id as the name.
                String appJson = APSApplicationHelper.getAppString(this, appId);
                if (!TextUtils.isEmpty(appJson)) {
                    JsonHelper helper = new Gson().fromJson(appJson, JsonHelper.class);
                    if (helper != null && !TextUtils.isEmpty(helper.getName())) {
                        name = helper.getName();
                    }
                }
                apps.add(new JalvoRaApp(appId, name, date, null));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // JalvoRaApp sorts newest first.
        Collections.sort(apps);
        // Called after sorting, so the rows show the new order.
        adapter.notifyDataSetChanged();
    }

    /**
     * A row shows the app's name and its id.
     */
    private class AppsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; only a new one is inflated from the platform's two-line
            // layout.
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(MainActivity.this).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            JalvoRaApp app = apps.get(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(app.getAppName());
            ((TextView) row.findViewById(android.R.id.text2)).setText(app.getId());
            return row;
        }
    }
}
