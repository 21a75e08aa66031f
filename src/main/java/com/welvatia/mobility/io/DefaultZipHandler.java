package com.welvatia.mobility.io;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Standard Zip Handler class that unpacks a zip file from a server into local storage.
 *
 */
public class DefaultZipHandler implements ZipHandler {

    /** Debug tag */
    private static final String TAG = DefaultZipHandler.class.getSimpleName();

    /**
     * Extract's zipped contents and stores them in local internal storage
     * @param zipFileInputStream InputStream object containing the zip payload
     * @param unzipDestPath directory path to store files at
     * @throws IOException If IO failure occurs
     */
    @Override
    public void unzip(InputStream zipFileInputStream, String unzipDestPath, Context context) throws IOException {

        // One 2048-byte buffer is reused for every entry and also sizes each output stream's
        // buffer.
        final int BUFFERSIZE = 2048;
        byte[] buffer = new byte[BUFFERSIZE];
        ZipInputStream zipFileStream = null;


        try {
            // create a directory to store the www zip
            File www = new File(context.getFilesDir(), unzipDestPath);
            zipFileStream = new ZipInputStream(new BufferedInputStream(zipFileInputStream));
            ZipEntry zipEntry;

            // mkdir returns false when the folder already exists or a parent is missing. Only a
            // warning is logged, and existing files are overwritten.
            boolean dirCreated = www.mkdir();
            if (!dirCreated) {
                Log.w(TAG, www.getName() + " Directory not created.");
            }
            // The trailing separator makes the prefix test exact. With destination /files/www, an
            // entry named "../www2/a" resolves to /files/www2/a, which starts with "/files/www"
            // but not "/files/www/", so it is skipped.
            String wwwPath = www.getCanonicalPath() + File.separator;
            // process each file
            while ((zipEntry = zipFileStream.getNextEntry()) != null) {
                File entryFile = new File(www, zipEntry.getName());
                // skip entries that would be written outside the destination directory
                if (!entryFile.getCanonicalPath().startsWith(wwwPath)) {
                    Log.w(TAG, zipEntry.getName() + " is outside the destination directory. Skipped.");
                    continue;
                }
                // A file entry's parent directories are made when no earlier directory entry
                // made them, as many archives have no directory entries.
                if (zipEntry.isDirectory()) {
                    dirCreated = entryFile.mkdirs();
                    if (!dirCreated) {
                        Log.w(TAG, entryFile.getName() + " Directory not created.");
                    }
                } else {
                    BufferedOutputStream fileOutputStream = null;
                    entryFile.getParentFile().mkdirs();
                    try {
                        fileOutputStream = new BufferedOutputStream(new FileOutputStream(entryFile), buffer.length);
                        int bytesRead;
                        // read entry into buffer
                        while ((bytesRead = zipFileStream.read(buffer, 0, buffer.length)) != -1) {
                            fileOutputStream.write(buffer, 0, bytesRead);
                        }
                        fileOutputStream.flush();
                    } finally {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        // closeEntry runs even if writing failed, but the exception still ends the
                        // loop.
                        zipFileStream.closeEntry();
                    }
                }
            }
        } finally {
            if (zipFileStream != null) {
                // Closing the zip stream also closes the caller's input stream.
                zipFileStream.close();
            }
        }
    }
}
