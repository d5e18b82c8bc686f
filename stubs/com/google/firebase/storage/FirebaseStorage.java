// Stand-in for Firebase Storage's com.google.firebase.storage.FirebaseStorage. Objects are not read
// from a Google bucket: a reference's path is fetched over HTTP from the base URL that the Remote
// Config stand-in serves as "endpoint_ws_radarbot" (the radar stand-in server), so one setting
// points everything at the same server. The bucket URL is kept only as a name.
package com.google.firebase.storage;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    static final String ENDPOINT_KEY = "endpoint_ws_radarbot";
    private static final Map<String, FirebaseStorage> instances = new HashMap<>();

    private final String bucketUrl;
    private long maxDownloadRetry = 600000L;

    private FirebaseStorage(String bucketUrl) {
        this.bucketUrl = bucketUrl;
    }

    public static synchronized FirebaseStorage getInstance(String url) {
        if (url == null || !url.toLowerCase().startsWith("gs://")) {
            throw new IllegalArgumentException("Please use a gs:// URL for your Firebase Storage bucket.");
        }
        FirebaseStorage storage = instances.get(url);
        if (storage == null) {
            storage = new FirebaseStorage(url);
            instances.put(url, storage);
        }
        return storage;
    }

    public void setMaxDownloadRetryTimeMillis(long maxTransferRetryMillis) {
        maxDownloadRetry = maxTransferRetryMillis;
    }

    public long getMaxDownloadRetryTimeMillis() {
        return maxDownloadRetry;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    String getBucketUrl() {
        return bucketUrl;
    }

    /** The HTTP address of an object: the endpoint setting joined with the object's path. */
    String urlFor(String path) {
        String base = FirebaseRemoteConfig.getInstance().getString(ENDPOINT_KEY);
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/" + path;
    }
}
