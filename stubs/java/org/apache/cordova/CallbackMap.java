// Stand-in for Apache Cordova's org.apache.cordova API, which no registry serves at the version
// this project was written for. Written for this project's calls only.
package org.apache.cordova;

import android.util.Pair;
import android.util.SparseArray;

/**
 * Maps each plug-in's request code to a code of its own, so that a result can be handed back to
 * the plug-in that asked, with its own request code. Each mapping is used once.
 */
public class CallbackMap {
    private int currentCallbackId = 0;
    private final SparseArray<Pair<CordovaPlugin, Integer>> callbacks = new SparseArray<Pair<CordovaPlugin, Integer>>();

    public synchronized int registerCallback(CordovaPlugin receiver, int requestCode) {
        int mappedId = currentCallbackId++;
        callbacks.put(mappedId, new Pair<CordovaPlugin, Integer>(receiver, requestCode));
        return mappedId;
    }

    public synchronized Pair<CordovaPlugin, Integer> getAndRemoveCallback(int mappedId) {
        Pair<CordovaPlugin, Integer> callback = callbacks.get(mappedId);
        callbacks.remove(mappedId);
        return callback;
    }
}
