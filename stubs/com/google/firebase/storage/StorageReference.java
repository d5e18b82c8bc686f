// Stand-in for Firebase Storage's com.google.firebase.storage.StorageReference: a path in the
// stand-in's storage (see FirebaseStorage).
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "").replaceAll("/{2,}", "/");
        // An empty or slash-only path gives this reference back, whereas the real class rejects an
        // empty path with IllegalArgumentException.
        if (child.isEmpty()) return this;
        return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
    }

    public String getPath() {
        return "/" + path;
    }

    public String getName() {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    public FirebaseStorage getStorage() {
        return storage;
    }

    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask(this, destinationFile);
        task.start();
        return task;
    }

    String getUrl() {
        return storage.urlFor(path);
    }

    @Override
    public String toString() {
        return storage.getBucketUrl().replaceAll("/+$", "") + "/" + path;
    }
}
