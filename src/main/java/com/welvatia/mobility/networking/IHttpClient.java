package com.welvatia.mobility.networking;

/**
 * Interface for all HTTP client implementations
 * 
 */
public interface IHttpClient {

    /**
     * Adds a header to the HTTP client
     * @param header
     * @param value
     */
    public void addHeader(String header, String value);

    /**
     * Removes a header from the HTTP client
     * @param header
     */
    public void removeHeader(String header);

    /**
     * Removes a URL entry from the client cache.
     * @param url
     */
    public void removeUrlFromCache(String url);

    /**
     * Sets the user agent from the http client
     * @param userAgent
     */
    public void setUserAgent(String userAgent);

    /**
     * Fetch an image from an url
     * @param url
     */
    public void getImage(String url, final IBitmapDownloadHandler imageHandler);

    /**
     * Issue a get to the specified URL
     * 
     * @param url
     * @param requestHandler
     */
    public void get(String url, final IHttpRequestHandler requestHandler);

    /**
     * Issue a post using the given URL and string representing data to be sent
     * 
     * @param url
     *            the url to send
     * @param string
     *            the data to send to the provided url
     * @param requestHandler
     *            the request handler for calling back with success or failure
     */
    public void post(String url, String string, final IHttpRequestHandler requestHandler);

    /**
     * Issue a put using the given URL and string representing data to be sent
     * 
     * @param url
     *            the url to send
     * @param string
     *            the data to send to the provided url
     * @param requestHandler
     *            the request handler for calling back with success or failure
     */
    public void put(String url, String string, final IHttpRequestHandler requestHandler);

    /**
     * Issue a delete using the given URL
     * 
     * @param url
     *            the url to send
     * @param requestHandler
     *            the request handler for calling back with success or failure
     */
    public void delete(String url, final IHttpRequestHandler requestHandler);

    /**
     * Clears the client cache for the http client.
     */
    public void clearCache();
}
