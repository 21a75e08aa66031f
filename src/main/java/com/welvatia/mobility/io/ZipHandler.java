package com.welvatia.mobility.io;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Unpacks a zip archive into a folder below the application's files directory.
 */
public interface ZipHandler {
    void unzip(InputStream zipFileInputStream, String unzipDestPath, Context context) throws IOException;
}
