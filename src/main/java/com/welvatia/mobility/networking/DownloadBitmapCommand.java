/*
 * Adapts the shared HTTP client's image download to a two-method callback: execute fetches the
 * stored url and reports either the bitmap or, on failure, the url itself rather than the error
 * message.
 */
package com.welvatia.mobility.networking;

import android.graphics.Bitmap;

public class DownloadBitmapCommand {

    private String _url;
    private OnBitmapDownloadHandler _postDownloadHandler;

    public interface OnBitmapDownloadHandler {
        void onBitmapDownloaded(Bitmap bitmap);
        void onBitmapDownloadFailure(String url);
    }

    public DownloadBitmapCommand(String url, OnBitmapDownloadHandler onPostDownloadHandler) {
        _url = url;
        _postDownloadHandler = onPostDownloadHandler;
    }

    /**
     * Needs HttpClientWrapper.setSharedClient to have run first, because the shared client is
     * looked up here, at execution time.
     */
    public void execute() {
        HttpClientWrapper.getSharedClient().getImage(_url, new IBitmapDownloadHandler() {

            @Override
            public void onDownloadComplete(Bitmap result) {
                _postDownloadHandler.onBitmapDownloaded(result);
            }

            @Override
            public void onDownloadFailed(String message) {
                _postDownloadHandler.onBitmapDownloadFailure(_url);
            }
        });
    }

}
