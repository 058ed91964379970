// Stand-in for Firebase Storage, written for this project: the real library can't be had here.
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}
