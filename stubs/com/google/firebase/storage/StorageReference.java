// Stand-in for Firebase Storage, written for this project: the real library can't be had here.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String path) {
        return new StorageReference(this.path.isEmpty() ? path : this.path + "/" + path);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(path, uri);
    }

    /**
     * The task completes before this returns, and the URL is only built from the path, so it
     * serves none of the stored bytes.
     */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        if (FirebaseStorage.files.containsKey(path)) {
            source.setResult(Uri.parse("https://firebasestorage.googleapis.com/v0/b/locales/o/"
                    + Uri.encode(path) + "?alt=media"));
        } else {
            source.setException(new Exception("Object does not exist at location /" + path));
        }
        return source.getTask();
    }
}
