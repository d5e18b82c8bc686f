// Stand-in for AppsFlyer 4.x's com.appsflyer.share.LinkGenerator: with no link server to shorten it,
// the invite link is the app's store listing carrying the invite parameters as its referrer.
package com.appsflyer.share;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.CreateOneLinkHttpTask;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkGenerator {
    private final String mediaSource;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public LinkGenerator(String mediaSource) {
        this.mediaSource = mediaSource;
    }

    public LinkGenerator addParameter(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    public String generateLink() {
        StringBuilder referrer = new StringBuilder("pid=").append(mediaSource);
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            referrer.append('&').append(entry.getKey()).append('=').append(entry.getValue());
        }
        String app = parameters.containsKey("af_siteid") ? parameters.get("af_siteid") : "";
        return "https://play.google.com/store/apps/details?id=" + app + "&referrer=" + Uri.encode(referrer.toString());
    }

    /**
     * Unlike the SDK, no request is made: the unshortened link is posted to the main looper, and
     * onResponseError is never called.
     */
    public void generateLink(Context context, final CreateOneLinkHttpTask.ResponseListener responseListener) {
        final String link = generateLink();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                responseListener.onResponse(link);
            }
        });
    }
}
