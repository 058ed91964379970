// Stand-in for Firebase Storage, written for this project: the real library can't be had here.
// The file is read at once; progress and result are posted to the main thread.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask(String path, Uri uri) {
        Handler handler = new Handler(Looper.getMainLooper());
        byte[] data;
        try {
            data = read(uri);
        } catch (Exception e) {
            handler.post(() -> fail(e));
            return;
        }
        // Progress is reported only once, with the whole size, just before success.
        handler.post(() -> {
            TaskSnapshot snapshot = new TaskSnapshot(data.length);
            progress(snapshot);
            FirebaseStorage.files.put(path, data);
            succeed(snapshot);
        });
    }

    // The app uploads only file:// Uris (the crop screen's output in the cache dir).
    private static byte[] read(Uri uri) throws Exception {
        InputStream in = new FileInputStream(uri.getPath());
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static class TaskSnapshot {
        private final long bytes;

        TaskSnapshot(long bytes) {
            this.bytes = bytes;
        }

        public long getBytesTransferred() {
            return bytes;
        }

        public long getTotalByteCount() {
            return bytes;
        }
    }
}
