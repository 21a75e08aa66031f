/*
 * Turns get, post, put, delete and image requests into Volley requests on one queue, resolving
 * relative paths against a base uri and answering "bundle" scheme urls from the app's drawables or
 * assets with no network call. Construction installs the cookie handler, builds the queue and
 * fills a header map that both string request builders return from getHeaders, so addHeader,
 * removeHeader and clearCache change what requests read afterwards. A process-wide instance is
 * kept through setSharedClient and getSharedClient for callers such as DownloadBitmapCommand.
 * Relative urls need a base uri, given to the constructor or through setBaseUri.
 */
package com.welvatia.mobility.networking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.util.ViewUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implementation of the IHttpClient interface.
 * 
 * Wraps the default, Volley request queue to provide a convenience API
 * 
 */
public class HttpClientWrapper implements IHttpClient {

    private static final String TAG = HttpClientWrapper.class.getSimpleName();

    private static final String CHARSET = "UTF-8";

    /**
     * Thirty-second socket timeout; with DEFAULT_MAX_RETRIES 0 and backoff 1 each string request
     * gets a single 30 000 ms attempt and is never retried.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT_MS = 30 * 1000;
    private static final int DEFAULT_MAX_RETRIES = 0;
    private static final float DEFAULT_BACKOFF_MULT = 1F;

    /**
     * Shared instance; null until setSharedClient stores one.
     */
    private static HttpClientWrapper clientWrapper;

    /**
     * Headers handed to every string request; created in baseInit before anything writes to it.
     */
    private HashMap<String, String> headers;
    private RequestQueue requestQueue;
    /**
     * Base for urls that contain no "://"; stays null with the no-argument constructor until
     * setBaseUri is called.
     */
    private Uri _baseUri;

    /**
     * Constructs a client with no specific base uri.
     */
    public HttpClientWrapper() {
        baseInit();
    }

    /**
     * Constructs a client with an optional base uri.
     * @param uri
     */
    public HttpClientWrapper(Uri uri) {
        _baseUri = uri;
        baseInit();
    }

    /**
     * Returns the request queue for the client.
     * @return {@link RequestQueue}
     */
    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Installs the native cookie manager, sets up the default headers and creates the request queue.
     */
    private void baseInit() {
        // CookieHandler.setDefault is process-wide, so each new client installs the app's cookie
        // manager for all HttpURLConnection traffic in the process.
        CookieHandler.setDefault(MainApplication.getInstance().getNativeCookieManager().getCookieManager());
        // The map must exist before setUserAgent and addHeaders put entries into it.
        headers = new HashMap<String, String>();
        setUserAgent("mobile-device");
        createRequestQueue();
        addHeaders();
    }

    private void createRequestQueue() {
        // On API 16-19 use HttpUrlConnection with a socket factory that enables the newer TLS protocols
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HttpStack stack;
            try {
                // With no url rewriter, this socket factory enables the newer TLS versions on
                // these releases; if building it throws, a plain HurlStack is used so the queue is
                // still created.
                stack = new HurlStack(null, new JavaTlsSocketFactory());
            } catch (KeyManagementException | NoSuchAlgorithmException exception) {
                Log.d("HttpClientWrapper", "Failed to enable TLS protocols", exception);
                stack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(MainApplication.getAppContext(), stack);
        } else {
            // On other API levels Volley chooses its own default stack.
            requestQueue = Volley.newRequestQueue(MainApplication.getAppContext());
        }
    }

    // Add default mobility headers
    private void addHeaders() {
        Context context = MainApplication.getAppContext();
        String i18nHeader;
        // Only the language code goes into Accept-Language, for example "en" for an en_US locale.
        String languageString = Locale.getDefault().getLanguage();
        addHeader("Accept-Language", languageString);
        // Pattern "Z" gives the RFC 822 offset, for example "-0500"; it is computed once at
        // construction, so later time zone changes are not reflected.
        SimpleDateFormat dateString = new SimpleDateFormat("Z", Locale.US);
        String timeZoneOffset = "TimezoneOffset="
                + dateString.format(new Date());
        String platformInfo = "Platform=" + "Android";
        String formType = "Form="
                + (ViewUtils.isTabletScreen(context) ? "tablet" : "phone");
        String cordovaVersion = "Version=unknown";
        PackageManager pm = MainApplication.getAppContext().getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // If the package lookup throws, the field keeps "Version=unknown".
            cordovaVersion = "Version=" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        String localeString = "RegionFormat=" + MainApplication.getAppContext()
                .getResources().getConfiguration().locale.toString();
        boolean is24Hour = DateFormat.is24HourFormat(context);
        String time24Hour = "24HourFormat=" + (is24Hour ? "true" : "false");
        // Joins the six fields with "; ", for example "TimezoneOffset=-0500; Platform=Android;
        // Form=phone; Version=unknown; RegionFormat=en_US; 24HourFormat=false".
        i18nHeader = String.format("%s; %s; %s; %s; %s; %s", timeZoneOffset,
                platformInfo, formType, cordovaVersion, localeString,
                time24Hour);

        addHeader("X-JDA-MF", i18nHeader);
        addHeader("Accept", "application/json");
    }

    /**
     * Gets the client wrapper that is shared by classes that need it
     * 
     * @return the shared client wrapper
     */
    public static HttpClientWrapper getSharedClient() {
        return clientWrapper;
    }

    /**
     * Sets the client wrapper that is shared by classes that need it
     * 
     * @param newClientWrapper
     */
    public static void setSharedClient(HttpClientWrapper newClientWrapper) {
        clientWrapper = newClientWrapper;
    }

    /**
     * Returns the base uri for the client.
     * @return {@link Uri}
     */
    public Uri getBaseUri() {
        return _baseUri;
    }

    /**
     * Sets the base uri for the client.
     * @param baseUri
     */
    public void setBaseUri(Uri baseUri) {
        _baseUri = baseUri;
    }

    /* (non-Javadoc)
     * @see com.welvatia.mobility.networking.IHttpClient#addHeader(java.lang.String, java.lang.String)
     */
    @Override
    public void addHeader(String header, String value) {
        // Replaces any earlier value under the same name; requests pick it up when their headers
        // are read.
        headers.put(header, value);
    }

    /* (non-Javadoc)
     * @see com.welvatia.mobility.networking.IHttpClient#removeHeader(java.lang.String)
     */
    @Override
    public void removeHeader(String header) {
        headers.remove(header);
    }

    /* (non-Javadoc)
     * @see com.welvatia.mobility.networking.IHttpClient#setUserAgent(java.lang.String)
     */
    @Override
    public void setUserAgent(String userAgent) {
        headers.put("User-Agent", userAgent);
    }

    @Override
    public void getImage(final String urlString,
                         final IBitmapDownloadHandler responseHandler) {
        // The resolved url only decides whether this is a bundle resource; the cache lookup and
        // loader request below use urlString exactly as given.
        URI srcUri = uriFromString(this.resolveAbsoluteUrl(urlString));
        if (canFetchFromBundle(srcUri)) {
            // Bundle images are decoded synchronously, so the handler is called before getImage
            // returns.
            byte[] imageBytes = fetchFromBundle(srcUri);
            if (imageBytes != null) {
                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                bmpFactoryOptions.inMutable = false;
                Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0,
                        imageBytes.length, bmpFactoryOptions);
                responseHandler.onDownloadComplete(bmp);
            } else {
                responseHandler.onDownloadFailed("Local file not found"
                        + urlString);
            }
        } else {
            // The memory cache is checked first so a cached bitmap is answered at once without
            // creating a loader.
            final BitmapLruCache cache = BitmapLruCache.getLruCache();
            Bitmap imageBitmap = cache.getBitmap(urlString);
            if (imageBitmap != null) {
                responseHandler.onDownloadComplete(imageBitmap);
                Log.v(this.getClass().getName(), "Loading image from cache: "
                        + urlString);
            } else {
                // The loader shares the same cache, and the arriving bitmap is also stored under
                // urlString, so the next call for that url is served by the check above.
                ImageLoader imageLoader = new ImageLoader(requestQueue, cache);
                imageLoader.get(urlString,
                        new ImageLoader.ImageListener() {

                            public void onResponse(ImageLoader.ImageContainer response,
                                                   boolean isImmediate) {
                                // A request in flight is first answered at once with no bitmap;
                                // only the downloaded image completes the download.
                                if (response.getBitmap() != null) {
                                    cache.putBitmap(urlString,
                                            response.getBitmap());
                                    responseHandler.onDownloadComplete(response
                                            .getBitmap());
                                }

                            }

                            public void onErrorResponse(VolleyError error) {
                                // Logs the cause's stack trace only when an error object is given;
                                // the message falls back to an empty suffix if the error or its
                                // message is null.
                                if (error != null) {
                                    Log.e(TAG,
                                          Log.getStackTraceString(error.getCause()));
                                }
                                String message = "Error downloading image: "
                                        + ((error != null && error.getMessage() != null) ? error
                                        .getMessage() : "");
                                Log.v(this.getClass().getName(), message);
                                responseHandler.onDownloadFailed(message);

                            }
                        });

            }
        }
    }

    @Override
    public void get(String urlString, final IHttpRequestHandler handler) {
        Response.Listener<String> responseHandler = getResponseHandler(handler);
        Response.ErrorListener errorHandler = getErrorHandler(handler);

        URI srcUri = uriFromString(this.resolveAbsoluteUrl(urlString));
        // Bundle files are read as UTF-8 text and handed to the success listener synchronously, as
        // if they had come from the network.
        if (canFetchFromBundle(srcUri)) {
            byte[] fileBytes = fetchFromBundle(srcUri);
            String fileString = null;
            if (fileBytes != null) {
                try {
                    fileString = new String(fileBytes, CHARSET);
                } catch (UnsupportedEncodingException e) {
                    // On a decoding failure fileString stays null, so the 404 path below is taken.
                    Log.e(this.getClass().getName(),
                            "Could not parse bundle contents");
                }
            }
            if (fileString != null) {
                responseHandler.onResponse(fileString);
            } else {
                // A missing or unreadable file becomes a synthetic 404 response wrapped in a
                // VolleyError, so callers see it through the same onFailure path as a network
                // error.
                NetworkResponse response = new NetworkResponse(404,
                        "Local file not found".getBytes(Charset.forName(CHARSET)), null,
                        true);
                errorHandler.onErrorResponse(new VolleyError(response));
            }
        } else {
            // Other urls are queued as a GET with no body; queueStringJSONRequest resolves the url
            // again itself.
            queueStringJSONRequest(Request.Method.GET, urlString, null, responseHandler, errorHandler);
        }
    }

    @Override
    public void post(String url, String string, IHttpRequestHandler handler) {
        Response.Listener<String> responseHandler = getResponseHandler(handler);
        Response.ErrorListener errorHandler = getErrorHandler(handler);

        // A null body becomes "" so getBody in queueStringJSONRequest has a string to encode.
        if (string == null) {
            string = "";
        }

        queueStringJSONRequest(Request.Method.POST, url, string, responseHandler, errorHandler);
    }

    @Override
    public void put(String url, String string, IHttpRequestHandler handler) {
        Response.Listener<String> responseHandler = getResponseHandler(handler);
        Response.ErrorListener errorHandler = getErrorHandler(handler);

        if (string == null) {
            string = "";
        }

        queueStringJSONRequest(Request.Method.PUT, url, string, responseHandler, errorHandler);
    }

    @Override
    public void delete(String url, IHttpRequestHandler handler) {
        Response.Listener<String> responseHandler = getResponseHandler(handler);
        Response.ErrorListener errorHandler = getErrorHandler(handler);

        queueStringJSONRequest(Request.Method.DELETE, url, null, responseHandler, errorHandler);
    }

    // Helper methods
    /**
     * Prepends the baseUri.
     * @param urlString
     * @return
     */
    protected String resolveAbsoluteUrl(String urlString) {
        if (!urlString.contains("://")) {
            return _baseUri.buildUpon().appendEncodedPath(urlString).toString();
        } else {
            return urlString;
        }

    }

    /**
     * Queues a request for a string encoded object using the request queue and given method and url.
     * @param method
     * @param url
     * @param stringObject
     * @param responseHandler
     * @param errorHandler
     */
    void queueStringJSONRequest(final int method, final String url,
                          final String stringObject,
                          final Response.Listener<String> responseHandler,
                          final Response.ErrorListener errorHandler) {

        // This listener is what the overridden deliverResponse calls, forwarding the decoded
        // string to the caller's listener.
        Response.Listener<String> stringHandler = new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                responseHandler.onResponse(result);
            }
        };

        // JsonRequest is given no body string; getBody is overridden instead to send stringObject,
        // while the request keeps JsonRequest's JSON content type.
        JsonRequest<String> request = new JsonRequest<String>(method, resolveAbsoluteUrl(url), null, stringHandler, errorHandler) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Returns the shared map itself, so header changes made before the queue reads the
                // headers go out with this request.
                return headers;
            }

            @Override
            protected void deliverResponse(String response) {
                stringHandler.onResponse(response);
            }

            public byte[] getBody() {
                return stringObject.getBytes(Charset.forName(CHARSET));
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> rtnValue;
                try {
                    // The body is decoded as UTF-8 whatever charset the response declares, and
                    // HttpHeaderParser derives the cache entry from the response headers.
                    String jsonString = new String(response.data, CHARSET);
                    rtnValue = Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    rtnValue = Response.error(new ParseError(e));
                }
                return rtnValue;
            }
        };

        // Set timeout options
        request.setRetryPolicy(new DefaultRetryPolicy(
                DEFAULT_SOCKET_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES,
                DEFAULT_BACKOFF_MULT));

        // The request runs on Volley's worker threads; listeners are invoked later through
        // Volley's delivery on the main thread.
        requestQueue.add(request);
    }

    /**
     * Queues a request for specified string encoded response using the request queue and given method and url.
     * @param method
     * @param url
     * @param params
     * @param responseHandler
     * @param errorHandler
     */
    protected void queueStringRequest(int method, String url, final Map<String, String> params, Response.Listener<String> responseHandler, Response.ErrorListener errorHandler) {
        // Unlike queueStringJSONRequest, the body comes from params, which Volley form-encodes for
        // POST and PUT; the same shared headers and single-attempt retry policy apply.
        StringRequest request = new StringRequest(method, resolveAbsoluteUrl(url), responseHandler, errorHandler) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        // Set timeout options
        request.setRetryPolicy(new DefaultRetryPolicy(
                DEFAULT_SOCKET_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES,
                DEFAULT_BACKOFF_MULT));

        requestQueue.add(request);
    }

    /**
     * Sets the Basic authentication header for the client.
     * @param username
     * @param password
     */
    public void setBasicAuthHeader(String username, String password) {
        byte[] authBytes;
        try {
            // For example "user" and "pass" join to "user:pass", which becomes the header value
            // "Basic dXNlcjpwYXNz".
            authBytes = (username + ":" + password).getBytes(CHARSET);
        } catch (UnsupportedEncodingException ex) {
            authBytes = "".getBytes(Charset.forName(CHARSET));
            Log.e(getClass().getName(),
                    "Could not set Basic Auth header: " + ex.getMessage());
        }
        // NO_WRAP keeps the Base64 text on one line, since a header value cannot contain line
        // breaks; any earlier Authorization value is replaced.
        addHeader("Authorization",
                "Basic " + Base64.encodeToString(authBytes, Base64.NO_WRAP));

    }

    /**
     * Tests if requested uri can be fetched from the bundle.
     * 
     * Consumers can request resources by URL without having to worry about
     * whether they are local or remote; local resources use the "bundle" scheme.
     * 
     * @param uri
     * @return
     */
    private boolean canFetchFromBundle(URI uri) {
        // False for a null uri, so urls that failed to parse take the network path; the scheme
        // match ignores case, so "BUNDLE:" also counts.
        boolean rtnValue = (uri != null)
                && (uri.getScheme() != null)
                && (uri.getScheme().equalsIgnoreCase("bundle"));

        return rtnValue;
    }

    /**
     * Fetches a file from the applications android app bundle.
     * 
     * Looks in the drawables first (without a .png extension), then falls back to the assets.
     * @param uri
     * @return
     */
    private byte[] fetchFromBundle(URI uri) {
        byte[] byteArray = null;
        String fileName = uri.getPath();

        fileName = fileName.startsWith("/") ? fileName.substring(1, fileName.length()) : fileName;

        // Strip out extension and look in Drawables first
        String extensionDelimiter = ".png";
        String resourceName = fileName;
        if (fileName.endsWith(extensionDelimiter)) {
            int idx = fileName.indexOf(extensionDelimiter);
            resourceName = fileName.substring(0, idx);
        }

        try {
            // For image files, resources located in drawables use these steps
            Resources resources = MainApplication.getAppContext().getResources();
            String packageName = MainApplication.getAppContext()
                    .getPackageName();
            // getIdentifier returns 0 when no drawable has that name, and the file is then opened
            // from assets under the full fileName, extension included.
            int id = resources.getIdentifier(resourceName, "drawable", packageName);
            InputStream is;
            if (id != 0) {
                is = resources.openRawResource(id);
            } else {
                AssetManager assets = MainApplication.getAppContext().getAssets();
                is = assets.open(fileName);
            }

            // The buffer is sized from available() and filled by one read call; any exception,
            // including a missing asset, is logged and yields null.
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byteArray = new byte[size];
            is.read(byteArray);
            is.close();
        } catch (Exception e) {
            Log.e(getClass().getName(),
                    "Could not fetch from Bundle: " + e.getMessage());
            byteArray = null;
        }

        return byteArray;
    }

    /**
     * Constructs URI from a string.
     * 
     * @param urlString
     * @return
     */
    private URI uriFromString(String urlString) {
        URI rtnValue = null;

        try {
            // A string that is not a valid URI is logged and yields null, which canFetchFromBundle
            // treats as not a bundle url.
            rtnValue = new URI(urlString);
        } catch (URISyntaxException ex) {
            Log.e(getClass().getName(),
                    "Could not parse URI going into canFetchFromBundle: "
                            + ex.getMessage());
        }

        return rtnValue;
    }

    /**
     * Gets the response handler for the request
     * 
     * @param handler
     * @return
     */
    private Response.Listener<String> getResponseHandler(final IHttpRequestHandler handler) {
        return new Response.Listener<String>() {

            @Override
            public void onResponse(String string) {
                handler.onSuccess(string);
            }
        };
    }

    /**
     * Gets the error handler for the request
     * 
     * @param handler
     * @return
     */
    private Response.ErrorListener getErrorHandler(final IHttpRequestHandler handler) {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The error is passed on unchanged, so the synthetic 404 built in get reaches
                // onFailure the same way as a network error.
                handler.onFailure(error);
            }
        };
    }

    /* (non-Javadoc)
     * @see com.welvatia.mobility.networking.IHttpClient#removeUrlFromCache(java.lang.String)
     */
    @Override
    public void removeUrlFromCache(String url) {
        // Removes only this key's entry from Volley's response cache; the bitmap memory cache is
        // left as it is.
        requestQueue.getCache().remove(url);
    }

    /* (non-Javadoc)
     * @see com.welvatia.mobility.networking.IHttpClient#clearCache()
     */
    @Override
    public void clearCache() {
        MainApplication.getInstance().getNativeCookieManager().clearCookies();
        // Empties every header, including User-Agent, Accept and those set in addHeaders; nothing
        // here adds them back.
        headers.clear();
        requestQueue.getCache().clear();
        // Clear out our local image cache
        BitmapLruCache.getLruCache().evictAll();
    }

    public HashMap<String, String> getClientHeaders() {
        // Returns the live map, so changes made through it alter what later requests send.
        return headers;
    }

}
