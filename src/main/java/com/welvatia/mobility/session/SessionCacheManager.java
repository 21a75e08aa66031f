/*
 * Caches two server responses, a CPS customer record and an MDC app configuration, as files in the
 * app's files directory, and decides on each request whether to replay them or fetch them again.
 * obtainEnvironmentForCustomer is the entry point: it clears both files when forced or when the
 * CPS file is an hour old or more, then reads locally if the CPS file remains, otherwise fetches
 * remotely. The remote path gets the CPS record first and then, unless app config requests are
 * delayed, the MDC config. Results reach callers through ISessionCacheHandler callbacks, with null
 * passed on success.
 */
package com.welvatia.mobility.session;

import android.net.Uri;
import android.util.Log;

import com.welvatia.mobility.MobileToolsApplication;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.networking.cps.CPSHttpClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class SessionCacheManager {
    private static final String TAG = SessionCacheManager.class.getName();

    private static final String CPS_FILENAME = "cps.res";
    private static final String MDC_FILENAME = "mdc.res";
    /**
     * Compared against the age of the CPS file, so a file exactly this old already counts as
     * expired.
     */
    private static final long TIMEOUT = 3600000L;   //1 hour in millis

    private CPSHttpClient _client;
    /**
     * Both the presence and the last-modified time of this file decide whether a cached session is
     * reused.
     */
    private File _cpsFile;
    private File _mdcFile;

    public SessionCacheManager()
    {
        File filesDirectory = MainApplication.getInstance().getApplicationContext().getFilesDir();
        _cpsFile = new File(filesDirectory, CPS_FILENAME);
        _mdcFile = new File(filesDirectory, MDC_FILENAME);

        // The default client points at the provisioning base URL; the other constructor lets a
        // caller supply its own.
        _client = new CPSHttpClient(Uri.parse(CPSHttpClient.PROVISIONING_BASE_URL));
    }

    //Constructor injecting the http client
    public SessionCacheManager(CPSHttpClient client)
    {
        File filesDirectory = MainApplication.getInstance().getApplicationContext().getFilesDir();
        _cpsFile = new File(filesDirectory, CPS_FILENAME);
        _mdcFile = new File(filesDirectory, MDC_FILENAME);

        _client = client;
    }

    public void obtainEnvironmentForCustomer(String customerId, boolean forceRemoteFetch, ISessionCacheHandler handler)
    {
        // Example: CPS written at time T and requested at T plus 30 minutes gives a diff of
        // 1,800,000 ms, below 3,600,000 ms, so the files are kept.
        if (forceRemoteFetch || !isWithinSessionTimeout()) {
            clearStoredResponses(); //Clear store if forced or outside of timeout
        }

        // Only the CPS file is checked here; a missing MDC file is tolerated later by
        // fetchLocalMdcStore.
        if (storedCpsResponseExists()) {
            fetchLocalStores(handler); //Fetch from stores
        }
        else {
            fetchRemoteStores(customerId, handler); //Request from server
        }
    }

    protected void fetchRemoteStores(String customerId, ISessionCacheHandler handler)
    {
        // Clearing first means that if the remote fetch fails, no CPS file exists, so the next
        // call goes remote again.
        clearStoredResponses();
        fetchRemoteCpsStore(customerId, handler);
    }

    protected void fetchLocalStores(ISessionCacheHandler handler)
    {
        // The CPS store is processed first, and the MDC store is loaded only after that succeeds;
        // a CPS failure ends the chain.
        fetchLocalCpsStore(new ISessionCacheHandler() {
            @Override
            public void onSuccess(String response) {
                fetchLocalMdcStore(handler);
            }

            @Override
            public void onFailure(String message) {
                Log.e(TAG, "Exception occurred on fetching the local CPS store");
                handler.onFailure(message);
            }
        });
    }

    protected void fetchRemoteCpsStore(String customerId, final ISessionCacheHandler handler)
    {
        _client.obtainCustomerRecord(customerId, new ISessionCacheHandler() {
            @Override
            public void onSuccess(final String cpsResponse) {
                // When app config requests are delayed, the MDC request is skipped here and only
                // the CPS response is stored.
                if (!MobileToolsApplication.isDelayAppRequestConfig()) {
                    fetchRemoteMdcStore(new ISessionCacheHandler() {
                        @Override
                        public void onSuccess(String response) {
                            // The CPS file is written only after the MDC step succeeds, so a
                            // failed MDC fetch leaves no CPS file and forces a remote fetch next
                            // time.
                            storeCpsWithResponse(cpsResponse);
                            handler.onSuccess(null);
                        }

                        @Override
                        public void onFailure(String message) {
                            handler.onFailure(message);
                        }
                    });
                } else {
                    storeCpsWithResponse(cpsResponse);
                    handler.onSuccess(null);
                }
            }

            @Override
            public void onFailure(String message) {
                handler.onFailure(message);
            }
        });
    }

    public void fetchRemoteMdcStore(final ISessionCacheHandler handler)
    {
        AppConfigManager.requestConfig(new ISessionCacheHandler() {
            @Override
            public void onSuccess(String response) {
                // The MDC file is written before the caller is notified, and the raw response is
                // not passed on.
                storeMdcWithResponse(response);
                handler.onSuccess(null);
            }

            @Override
            public void onFailure(String message) {
                handler.onFailure(message);
            }
        });
    }

    protected boolean storedCpsResponseExists()
    {
        return _cpsFile.exists();
    }

    protected boolean storedMdcResponseExists()
    {
        return _mdcFile.exists();
    }

    protected boolean isWithinSessionTimeout()
    {
        // File.lastModified returns 0 for a missing file, making diff huge and the result false.
        long cpsLastAccessed = _cpsFile.lastModified();
        long currentTime = System.currentTimeMillis();

        long diff = currentTime - cpsLastAccessed;

        return (diff < TIMEOUT);
    }

    protected void clearStoredResponses()
    {
        clearStoredCpsResponse();
        clearStoredMdcResponse();
    }

    private void clearStoredCpsResponse()
    {
        // Checking existence first keeps a missing file from being logged as a failed delete.
        if (_cpsFile.exists() && !_cpsFile.delete()) {
            Log.e(TAG, "Failed to delete cps file at path: " + _cpsFile.getPath());
        }
    }

    private void clearStoredMdcResponse()
    {
        if (_mdcFile.exists() && !_mdcFile.delete()) {
            Log.e(TAG, "Failed to delete mdc file at path: " + _mdcFile.getPath());
        }
    }

    protected void storeCpsWithResponse(String response)
    {
        if (storedCpsResponseExists()) {
            clearStoredCpsResponse();
        }

        storeConfigurationWithResponse(_cpsFile, response);
    }

    protected void fetchLocalCpsStore(final ISessionCacheHandler handler)
    {
        if (!storedCpsResponseExists()) {
            handler.onFailure("Failed to retrieve the CPS stored configuration due to missing store.");
        }
        else {
            // The stored JSON and the current user account go to
            // CPSHttpClient.obtainCustomerRecordSuccessHandler, which reports through handler.
            String cpsJsonResponse = fetchLocalDataStore(_cpsFile).toString();
            UserAccount userAccount = MainApplication.getInstance().getUserAccount();
            CPSHttpClient.obtainCustomerRecordSuccessHandler(userAccount, cpsJsonResponse, handler);
        }
    }

    protected void storeMdcWithResponse(String response)
    {
        if (storedMdcResponseExists()) {
            clearStoredMdcResponse();
        }

        storeConfigurationWithResponse(_mdcFile, response);
    }

    protected void fetchLocalMdcStore(ISessionCacheHandler handler) {
        if (!storedMdcResponseExists()) {
            // A missing MDC file counts as success, consistent with the remote path storing only
            // CPS when app config requests are delayed.
            handler.onSuccess(null);
        }
        else {
            String mdcJsonResponse = fetchLocalDataStore(_mdcFile).toString();
            AppConfigManager.processAppConfigResponse(mdcJsonResponse, handler);
        }
    }

    private void storeConfigurationWithResponse(File file, String response)
    {
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter writer = null;
        BufferedWriter out = null;

        try {
            fileOutputStream = new FileOutputStream(file);
            // The charset must match the UTF-16 reader in fetchLocalDataStore, or the stored text
            // would not decode correctly.
            writer = new OutputStreamWriter(fileOutputStream, "UTF-16");

            out = new BufferedWriter(writer);
            out.write(response);
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "File not found at path: " + file.getPath());
        }
        catch (IOException e) {
            Log.e(TAG, "Error occurred writing response to file at path: " + file.getPath());
        }
        finally {
            // Closing out first flushes its buffered text into the file; the later closes then act
            // on streams that are already closed.
            try {
                if (out != null) {
                    out.close();
                }

                if (writer != null) {
                    writer.close();
                }

                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error on closing the writer or stream", e);
            }
        }
    }

    private StringBuilder fetchLocalDataStore(File file)
    {
        InputStreamReader streamReader = null;
        FileInputStream fileInputStream = null;
        BufferedReader reader = null;
        StringBuilder responseString = null;

        try {
            fileInputStream = new FileInputStream(file);
            streamReader = new InputStreamReader(fileInputStream, "UTF-16");

            reader = new BufferedReader(streamReader);

            responseString = new StringBuilder();
            String line;
            // readLine drops line terminators, so stored text "a\nb" comes back as "ab"; JSON
            // parses the same either way.
            while ((line = reader.readLine()) != null) {
                responseString.append(line);
            }
        }
        catch (IOException e) {
            Log.e(TAG, "Failed to load configuration from store.", e);
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }

                if (streamReader != null) {
                    streamReader.close();
                }

                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            }
            catch (IOException e) {
                Log.e(TAG, "Error on closing the reader or stream", e);
            }
        }

        // Returns null if the file could not be opened, or the text read so far if reading failed
        // partway.
        return responseString;
    }
}
