// Stand-in for Apache Cordova's org.apache.cordova API (the version whose getActivity() returns
// android.app.Activity), which no registry serves. Written for this project's calls only.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

/**
 * What the host activity offers the plug-ins and the web view.
 */
public interface CordovaInterface {
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    void setActivityResultCallback(CordovaPlugin plugin);

    Activity getActivity();

    /**
     * Messages from the web view, such as "onPageFinished" with the URL.
     */
    Object onMessage(String id, Object data);

    ExecutorService getThreadPool();

    void requestPermission(CordovaPlugin plugin, int requestCode, String permission);

    void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions);

    boolean hasPermission(String permission);
}
