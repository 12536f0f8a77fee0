package com.google.android.gms.games;

/**
 * Stand-in for Play Games' AnnotatedData (play-services-games): the loaded data.
 */
public class AnnotatedData<T> {
    private final T mData;

    AnnotatedData(T data) {
        mData = data;
    }

    public T get() {
        return mData;
    }
}
