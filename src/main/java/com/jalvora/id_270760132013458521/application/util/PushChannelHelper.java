/*
 * Keeps a list of push channel names in SharedPreferences as JSON under "channels". Each subscribe
 * or unsubscribe mirrors the change to OneSignal as a tag set to "true" or "false". After every
 * write, an optional listener receives the updated list. The constructor loads the list once, so
 * each instance works on its own copy.
 */
package com.jalvora.id_270760132013458521.application.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.onesignal.OneSignal;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PushChannelHelper {
    private SharedPreferences prefs;
    private Gson gson;
    /**
     * Duplicates are allowed: subscribing twice adds the name twice, and remove drops only the
     * first occurrence.
     */
    private ArrayList<String> subscribedChannels;

    public PushChannelHelper(Context context, String appID) {
        prefs = context.getSharedPreferences(appID, Context.MODE_PRIVATE);

        String channelsJson = prefs.getString("channels", null);

        gson = new GsonBuilder().create();

        if (channelsJson == null) {
            subscribedChannels = new ArrayList<>();
        } else {
            final Type listType = new TypeToken<List<String>>() {
            }.getType();
            subscribedChannels = gson.fromJson(channelsJson, listType);
        }
    }

    private void writeData() {
        String arrayChannels = gson.toJson(subscribedChannels);

        SharedPreferences.Editor e = prefs.edit();
        e.putString("channels", arrayChannels);
        e.apply();

        if (mCallback != null) {
            // The listener receives the live list itself, not a copy.
            mCallback.OnChannelSubscriptionListener(subscribedChannels);
        }
    }

    private OnSubscriptionChanged mCallback;

    public void setSubscriptionChangedListener(OnSubscriptionChanged listener) {
        mCallback = listener;
    }

    public List<String> getChannelList() {
        // Returns the internal list, so changes made by callers are persisted by the next write.
        return subscribedChannels;
    }

    public void subscribeToChannel(String channel) {
        subscribedChannels.add(channel);

        OneSignal.sendTag(channel, "true");

        writeData();
    }

    public void unsubscribeFromChannel(String channel) {
        subscribedChannels.remove(channel);

        OneSignal.sendTag(channel, "false");

        writeData();
    }

    public interface OnSubscriptionChanged {
        public void OnChannelSubscriptionListener(ArrayList<String> subscribedChannels);
    }
}
