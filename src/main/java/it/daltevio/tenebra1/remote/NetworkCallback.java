/*
 * Callbacks the host activity implements. onResponse receives a body, an "EXCEPTION:"-prefixed
 * error, or null when offline, and getNetworkInfo is queried before each request.
 */
package it.daltevio.tenebra1.remote;

import android.net.NetworkInfo;

/**
 * Callback interface implemented by the Activity that hosts and controls the NetworkFragment.
 * Implementing this interface allows the NetworkFragment to deliver info and data back to the Activity.
 */
public interface NetworkCallback<T> {

    void onResponse(String result);

    void onProgress(int progressCode, int percentComplete);

    void onFinished();

    NetworkInfo getNetworkInfo();

}
