package com.welvatia.mobility;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.io.ZipHandler;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.networking.refs.Refs;

import java.io.File;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Manages the Application Code which is downloaded remotely in the form of a ZIP file, as well as handles falling back
 * to the application's fallback code packaged with the APK when needed. Note that any Thread is capable of using this
 * class, but it should be used sparingly as it performs network operations that might block the current thread.
 */
public class AppCodeManager 
{
    //-------------------------------------------------------------------------
    //
    // Methods
    //
    //-------------------------------------------------------------------------
    
    //-------------------------------------
    // Public
    //-------------------------------------
    
    /**
     * Gets the fully qualified path of where to find the index page HTML file.
     * 
     * @param context The Context from which this request is being made.
     * @return The fully qualified path of where to find the index page HTML file.
     */
    public static String getUrlForIndexPage(Context context)
    {
        String url;

        if(MobileToolsApplication.isUseEmbeddedAppCode() || _shouldFallBackToEmbeddedAppCode)
        {
            url = _getFileUrlForResourceInAssetsWww(INDEX_PAGE_PATH);
        }
        else
        {
            url = _getFileUrlForResourceInFilesWww(INDEX_PAGE_PATH, context);
        }

        return url;
    }
    
    /**
     * Gets the fully qualified path of where to find the MFTabs /AppConfig JSON resource.
     *
     * @param context The Context from which this request is being made.
     * @param applicationId The id of the mobility application to use.
     * @return The fully qualified path of where to find the MFTabs /AppConfig JSON resource.
     */
    public static String getUrlForTabsJson(Context context, String applicationId)
    {
        String url;

        if(MobileToolsApplication.isUseLocalTabsJson() || _shouldFallBackToEmbeddedAppCode)
        {
            url = _getUrlForLocalTabsJson(context);
        }
        else
        {
            url = _getUrlForRemoteTabsJson(applicationId);
        }
        
        return url;
    }
    
    //-------------------------------------------------------------------------
    //
    // Constructor
    //
    //-------------------------------------------------------------------------
    
    /**
     * Constructor.
     * 
     * @param context The Context that this AppCodeManager will use for certain operations.
     * @param appCodeUnzipper The ZipHandler implementation that will be used for unzipping the application code.
     */
    public AppCodeManager(Context context, ZipHandler appCodeUnzipper)
    {
        _context = context;

        _appCodeUnzipper = appCodeUnzipper;
    }
    
    //-------------------------------------------------------------------------
    //
    // Fields
    //
    //-------------------------------------------------------------------------

    //-------------------------------------
    // Private
    //-------------------------------------

    private final Context _context;
    private final ZipHandler _appCodeUnzipper;
    
    //-------------------------------------------------------------------------
    //
    // Constants
    //
    //-------------------------------------------------------------------------
    
    //-------------------------------------
    // Public
    //-------------------------------------
    
    public static final String ETAG_HEADER_NAME = "ETag";
    
    //-------------------------------------
    // Private
    //-------------------------------------
    
    private static final String INDEX_PAGE_PATH = "app/index.html";
    private static final String TABS_JSON_PATH = "app/tabs.json";

    //-------------------------------------
    // Static
    //-------------------------------------

    public static final String TAG = "AppCodeManager";

    private static final String ZIP_NAME_FORMAT = "%s.%s.zip";
    private static final String REFS_ZIP_LOCATION_FORMAT = "%s/web/%s/%s";

    public static final String ZIP_ETAG_DEFAULTS_KEY = "ZipArchiveETagDefaultsKey";

    private static final String UNZIP_FOLDER = "www";
    
    //-------------------------------------------------------------------------
    //
    // Variables
    //
    //-------------------------------------------------------------------------

    //-------------------------------------
    // Private
    //-------------------------------------

    private static boolean _shouldFallBackToEmbeddedAppCode = false;

    //-------------------------------------------------------------------------
    //
    // Methods
    //
    //-------------------------------------------------------------------------
    
    //-------------------------------------
    // Public
    //-------------------------------------
    
    /**
     * Updates the Application Code bundled within the app. When this Thread returns the Application Code should be
     * ready for use.
     */
    public void updateAppCode()
    {
        try
        {
            setShouldFallBackToEmbeddedAppCode(false);

            HttpClient httpClient = new DefaultHttpClient();

            //  Fetch the headers for the current version of the application code.
            String url = _createUrlForZipFile();
            HttpHead request = new HttpHead(url);

            HttpResponse response = httpClient.execute(request);
            _verifyResponseWasSuccessful(response);

            String version = _parseETagFromResponse(response);

            if(!MainApplication.getInstance().getUserAccount().isPreviousCustomer())
            {
                //  If the customer has changed between logins fetch new version.
                Log.d(TAG, "The CustomerId has changed from the previous login. Attempting to refetch application code.");
                _downloadAndUnzipCurrentVersion();
            }
            else if(!version.equals(_fetchCurrentVersionEtag()))
            {
                Log.d(TAG, "App Archive version mismatch, fetching from remote.");
                _downloadAndUnzipCurrentVersion();
            }
            else
            {
                Log.d(TAG, "Current App Archive is up to date.");
            }
        }
        catch(Exception cause)
        {
            _handleRequestFailure(cause);
        }
    }
    
    //-------------------------------------
    // Private
    //-------------------------------------

    static void setShouldFallBackToEmbeddedAppCode(boolean shouldFallBackToEmbeddedAppCode)
    {
        _shouldFallBackToEmbeddedAppCode = shouldFallBackToEmbeddedAppCode;
    }

    /**
     * Fetches the current version of the application zip file from the remote server and unzips it.
     */
    private void _downloadAndUnzipCurrentVersion()
    {
        HttpClient httpClient = new DefaultHttpClient();
        String url = _createUrlForZipFile();
        HttpGet request = new HttpGet(url);

        try
        {
            //  Fetch the current version of the application zip file.
            HttpResponse response = httpClient.execute(request);
            _verifyResponseWasSuccessful(response);

            //  Read the ETag from the response.
            String etag = _parseETagFromResponse(response);
            Log.d(TAG, "Request for app archive from server was successful, ETag value: " + etag);

            //  Clear out the existing unzipped application code and then unzip the downloaded file.
            _clearAppCode();

            //  Get the raw stream from the http response.
            HttpEntity bufferedEntity = response.getEntity();

            //  Do whatever magic is required to unzip the content.
            _appCodeUnzipper.unzip(bufferedEntity.getContent(), UNZIP_FOLDER, _context);
            Log.d(TAG, "Unzipped latest app archive.");

            //  If all went well, then update the ETag value.
            _saveCurrentVersionEtag(etag);
        }
        catch(Exception cause)
        {
            _handleRequestFailure(cause);
        }
    }

    private void _verifyResponseWasSuccessful(HttpResponse response) throws HttpException {
        if (response.getStatusLine().getStatusCode() >= 400) {
            throw new HttpException(response.getStatusLine()
                                            .getReasonPhrase());
        }
    }

    /**
     * Handles all types of failures during the application code download. This readies us to use our cached copy if we
     * have one.
     *
     * @param cause The exception that caused the failure.
     */
    private void _handleRequestFailure(Exception cause)
    {
        Log.e(TAG, "Exception occurred while updating application code.", cause);

        //  Default to the embedded application code.
        setShouldFallBackToEmbeddedAppCode(true);

        String cachedVersion = _fetchCurrentVersionEtag();
        if(cachedVersion == null)
        {
            //  If we've never fetched from remote, then we have nothing to use but the embedded cached version.
            Log.d(TAG, "Error requesting app code. No current version available. Falling back to bundled version.");
        }
        else
        {
            //  If cachedVersion is not null, then we've used remote at some point.
            //  If the customer matches the previous login, keep using the cached version.
            if(MainApplication.getInstance().getUserAccount().isPreviousCustomer())
            {
                Log.d(TAG, "Continuing with cached version of app code.");
                setShouldFallBackToEmbeddedAppCode(false);
            }
        }
    }

    /**
     * Builds the URL for the ZIP file based on the configuration of the current application.
     *
     * @return The URL of the ZIP file.
     */
    private String _createUrlForZipFile()
    {
        // The zip url can either come from the build-config or be retrieved from the customer
        // settings that come back from the server. The build config will override the server config
        // if it has been set.
        String serverBaseUrl = MobileToolsApplication.getAppCodeRefsUrl();
        if (serverBaseUrl == null)
        {
            serverBaseUrl = MainApplication.getInstance().getUserAccount().getCustomerRecord().getUrl(Refs.REFS_KEY);
        }

        String appName = MobileToolsApplication.getAppName();
        String clientMode = MobileToolsApplication.getClientMode();
        String zipFileName = String.format(ZIP_NAME_FORMAT, appName, clientMode);
        String url = String.format(REFS_ZIP_LOCATION_FORMAT, serverBaseUrl, appName, zipFileName);

        return url;
    }

    /**
     * Returns The e-tag value of the downloaded version of the current application code.
     *
     * @return The saved ETag value, or null if none has been saved.
     */
    private String _fetchCurrentVersionEtag()
    {
        SharedPreferences preferences = MainApplication.getInstance().getPreferences();

        return preferences.getString(ZIP_ETAG_DEFAULTS_KEY, null);
    }

    /**
     * Saves the specified ETag value in defaults.
     *
     * @param currentVersionEtag The current version ETag value to save in defaults.
     */
    private void _saveCurrentVersionEtag(String currentVersionEtag)
    {
        SharedPreferences.Editor editor = MainApplication.getInstance().getPreferences().edit();
        editor.putString(ZIP_ETAG_DEFAULTS_KEY, currentVersionEtag);

        if(!editor.commit())
        {
            Log.w(TAG, "Failed to save app archive ETag to SharedPreferences, this will result in a full re-download on next update.");
        }
    }

    /**
     * Clears the saved version of the zipped app code from SharedPreferences and deletes the folder on the filesystem
     * where the zipped app code is expanded.
     */
    private void _clearAppCode()
    {
        File filesDir = _context.getFilesDir();
        File www = new File(filesDir, UNZIP_FOLDER);
        _deleteRecursive(www);
        _saveCurrentVersionEtag(null);
    }

    /**
     * Recursively walks a file or directory to delete all files and folders. The delete is performed in a bottom-up
     * order.
     *
     * @param fileOrDirectory The file or directory to be deleted.
     */
    private void _deleteRecursive(File fileOrDirectory)
    {
        if(fileOrDirectory == null) {
            return;
        }

        if(fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if(children != null) {
                for (File child : children) {
                    if (child != null) {
                        _deleteRecursive(child);
                    }
                }
            }
        }

        boolean successful = fileOrDirectory.delete();

        if(!successful) {
            Log.e(TAG, "File could not be deleted: " + fileOrDirectory.getPath());
        }
    }

    private String _parseETagFromResponse(HttpResponse response) throws Exception
    {
        String version = null;

        Header [] headerValues = response.getHeaders(ETAG_HEADER_NAME);

        if(headerValues != null && headerValues.length > 0)
        {
            Header headerValue = headerValues[0];
            version = headerValue.getValue();
        }
        else
        {
            Log.w(TAG, "Server response did not contain an ETag for app archive, falling back to application resource.");
            throw new Exception("Missing ETag from response header.");
        }

        return version;

    }

    /**
     * Gets the fully qualified path of where to find the tabs.json resource that's living out on a remote server.
     *
     * @param applicationId The id of the mobility application to use.
     * @return The fully qualified path of where to find the tabs.json resource that's living out on a remote server.
     */
    private static String _getUrlForRemoteTabsJson(String applicationId)
    {
        final UserAccount userAccount = MainApplication.getInstance().getUserAccount();

        String url = userAccount.getCustomerRecord().getTabsUrl();

        if(url != null && !url.isEmpty()) {
            url += "/AppConfig?id=" + applicationId;
        } else {
            Log.e(TAG, "No Server Specified - MFTabs URL not configured.");
        }

        return url;
    }
    
    /**
     * Gets the fully qualified path of where to find the local MFTabs /AppConfig JSON resource.
     *
     * @param context The Context from which this request is being made.
     * @return The fully qualified path of where to find the local MFTabs /AppConfig JSON resource.
     */
    private static String _getUrlForLocalTabsJson(Context context)
    {
        String url;

        if(MobileToolsApplication.isUseEmbeddedAppCode() || _shouldFallBackToEmbeddedAppCode)
        {
            url = _getFileUrlForResourceInAssetsWww(TABS_JSON_PATH);
        }
        else
        {
            url = _getFileUrlForResourceInFilesWww(TABS_JSON_PATH, context);
        }

        return url;
    }

    /**
     * Gets the fully qualified path to a file living in the local apk's assets/www folder.
     *
     * @param resourcePath The path underneath www where the resource will be found.
     * @return The fully qualified path to a file living in the assets/www folder.
     */
    private static String _getFileUrlForResourceInAssetsWww(String resourcePath)
    {
        String path = "file:///android_asset/www/" + resourcePath;

        return path;
    }
    
    /**
     * Gets the fully qualified path to a file living in the local filesystem, where the downloaded application code
     * is unzipped.
     *
     * @param resourcePath The path underneath www where the resource will be found.
     * @param context The Context from which this request is being made.
     * @return The fully qualified path to a file living in the files/www folder.
     */
    private static String _getFileUrlForResourceInFilesWww(String resourcePath, Context context)
    {
        String path = "file://" + context.getFilesDir().getAbsolutePath() + "/www/" + resourcePath;

        return path;
    }
}
