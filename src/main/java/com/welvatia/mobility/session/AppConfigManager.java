package com.welvatia.mobility.session;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.welvatia.mobility.AppCodeManager;
import com.welvatia.mobility.MobileToolsApplication;
import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.IHttpRequestHandler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class AppConfigManager {
    private static final String TAG = AppConfigManager.class.getName();
    private static final String STORAGE_KEY = "AppConfigManager.appConfigModel";
    private static final Gson GSON = new Gson();
    private static final String ASSET_PREFIX = "/android_asset/";
    private static AppConfigModel _appConfigModel;

    private AppConfigManager() {
    }

    public static AppConfigModel getAppConfigModel() {
        // Check if memory-cached model is already available
        if (_appConfigModel == null) {
            // Not yet in memory - check if it's on disk-cache
            String serializedResponse = MainApplication.getInstance().getPreferences().getString(STORAGE_KEY, null);
            if (serializedResponse != null) {
                try {
                    // Load app config model from disk-cache into memory
                    _appConfigModel = GSON.fromJson(serializedResponse, AppConfigModel.class);
                } catch (JsonSyntaxException exception) {
                    Log.e(TAG, "Failed to parse serialized response.", exception);
                }
            }
        }

        // Either memory- or disk-cache failed - falling back to an empty model
        if (_appConfigModel == null) {
            Log.w(TAG, "Falling back to an empty model.");
            _appConfigModel = new AppConfigModel();
        }

        // Has been memory- or disk-cached, or empty - in any case ready for consumption
        return _appConfigModel;
    }

    public static void requestConfig(final ISessionCacheHandler handler) {
        // Retrieve tab json url
        String tabsUrl = AppCodeManager.getUrlForTabsJson(
                MainApplication.getAppContext(),
                MobileToolsApplication.getMpdtAppName());

        // Verify tab url
        if (tabsUrl == null || tabsUrl.isEmpty()) {
            Log.e(TAG, "Tab url is empty");
            handler.onFailure(MainApplication.getAppContext().getString(R.string.mf_error_FailedToLoadAppConfig));
            return;
        }

        // Check if response should come from a file or remote host
        Uri uri = Uri.parse(tabsUrl);
        if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("file")) {
            _fetchModelFromFileSystem(uri, handler);
        } else {
            _fetchModelFromRemoteSystem(uri, handler);
        }
    }

    private static void _fetchModelFromFileSystem(Uri uri, final ISessionCacheHandler handler) {
        String filePath = uri.getPath();
        BufferedReader reader = null;
        try {
            InputStream resourceInputStream;

            // When loading from assets prefix is used
            if (filePath.startsWith(ASSET_PREFIX)) {
                filePath = filePath.replace(ASSET_PREFIX, "");
                resourceInputStream = MainApplication.getAppContext().getAssets().open(filePath);
            } else { // When loading file directly from storage, no prefix is needed
                resourceInputStream = new FileInputStream(filePath);
            }
            reader = new BufferedReader(new InputStreamReader(resourceInputStream, "UTF-8"));

            // Load file
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            // Load into model and cache
            processAppConfigResponse(sb.toString(), handler);
        } catch (IOException err) {
            Log.e(TAG, "Failed to load model from file system.", err);
            handler.onFailure(MainApplication.getAppContext().getString(R.string.mf_error_FailedToLoadAppConfig));
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.wtf(TAG, "Failed to close resource file", e);
                }
            }
        }
    }

    private static void _fetchModelFromRemoteSystem(Uri uri, final ISessionCacheHandler handler) {
        // Make request to tabs service
        HttpClientWrapper client = new HttpClientWrapper();
        client.get(uri.toString(), new IHttpRequestHandler() {
            @Override
            public void onSuccess(String responseJSON) {
                // On success, deserialize the response to an object model
                AppConfigManager.processAppConfigResponse(responseJSON, handler);
            }

            @Override
            public void onFailure(Exception exception) {
                //TODO: Check for JSON exception and HTTP exceptions
                handler.onFailure(MainApplication.getAppContext().getString(R.string.mf_error_FailedToLoadAppConfig));
            }
        });
    }

    public static void processAppConfigResponse(String responseJson, ISessionCacheHandler handler) {
        // Attempt to convert JSON string to Model Object
        Log.i(TAG, "Retrieved application config and starting to process it");
        try {
            _appConfigModel = GSON.fromJson(responseJson, AppConfigModel.class);

            // Store response in shared preferences
            SharedPreferences.Editor cache = MainApplication.getInstance().getPreferences().edit();
            cache.putString(STORAGE_KEY, responseJson);
            boolean success = cache.commit();
            if (!success) {
                Log.w(TAG, "Failed to save the application config response.");
            }
            handler.onSuccess(responseJson);
        } catch (JsonSyntaxException exception) {
            Log.e(TAG, "Failed to parse response.", exception);
            handler.onFailure(MainApplication.getAppContext().getString(R.string.mf_error_FailedToLoadAppConfig));
        }
    }
}
