/*
 * Reports the outcome of a bitmap download: the decoded bitmap, or a failure message.
 */
package com.welvatia.mobility.networking;

import android.graphics.Bitmap;

/**
 * Callbacks of {@link IHttpClient#getImage}.
 */
public interface IBitmapDownloadHandler {
    void onDownloadComplete(Bitmap result);

    void onDownloadFailed(String message);
}
