/*
 * Logs a user in to an OpenAccess server by posting the user name and password as JSON to the
 * login service and reading an XML reply. login asks the injected factory for a new client for the
 * given Uri and sends the request through it. Only when the reply's first boolean element reads
 * true does that client become the shared HttpClientWrapper used by later requests. The caller
 * learns the result through the IRequestHandler as success, a localized wrong-credentials message,
 * or a failure with no message.
 */
package com.welvatia.mobility.networking.openaccess;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.IHttpRequestHandler;
import com.welvatia.mobility.util.JSONUtil;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class OpenAccessAccount {

    private static final String LOGIN_SERVICE = "Services/Authentication.svc/Login";
    /**
     * Makes the client for each login attempt and is fixed at construction.
     */
    private final OpenAccessHttpClientFactory _httpClientFactory;

    public OpenAccessAccount(OpenAccessHttpClientFactory httpClientFactory)
    {
        _httpClientFactory = httpClientFactory;
    }

    public void login(String username, String password, Uri url, final IRequestHandler handler ) {
        // Each attempt gets its own client, so a rejected or failed login never replaces the
        // shared client.
        final OpenAccessHttpClient client = _httpClientFactory.create(url);
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("UserName", username);
        paramMap.put("Password", password);
        // The body is a JSON object with the keys UserName and Password. HashMap gives no fixed
        // key order.
        String paramJson = JSONUtil.getJsonObjectFromMap(paramMap).toString();
        client.post(LOGIN_SERVICE, paramJson, new IHttpRequestHandler() {

            @Override
            public void onSuccess(String stringObject) {
                try {
                    //This is how to XML parse out the boolean that comes in.
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // Don't resolve DTDs or external entities in the server response
                    try {
                        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                        // feature not supported by this parser
                    }
                    dbf.setExpandEntityReferences(false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputSource is = new InputSource();
                    is.setCharacterStream(new StringReader(stringObject));

                    Document doc = db.parse(is);
                    NodeList nodes = doc.getElementsByTagName("boolean");
                    // A reply without a <boolean> element answers nothing: a failure without a
                    // message, as for a reply that is not XML.
                    if (nodes.getLength() == 0) {
                        handler.requestFailed(null);
                        return;
                    }
                    // Only the first boolean element counts. Boolean.parseBoolean is true only for
                    // "true" in any letter case, so text such as "1", "yes" or blank reads as
                    // false and yields the wrong-credentials message.
                    String value = nodes.item(0).getTextContent();
                    boolean valid = Boolean.parseBoolean(value);
                    if (valid) {
                        // The client is published before requestSucceeded, so any request the
                        // handler starts at once goes through the logged-in client.
                        HttpClientWrapper.setSharedClient(client);
                        handler.requestSucceeded();
                    } else {
                        Context context = MainApplication.getAppContext();
                        String failureError = context.getResources().getString(R.string.mf_login_UsernamePasswordIncorrect);
                        handler.requestFailed(failureError);
                    }
                } catch(RuntimeException e){
                    // Runtime exceptions propagate to the caller unreported. Only checked
                    // exceptions from parser setup, parsing or reading become a failure with no
                    // message.
                    throw e;
                } catch (Exception e) {
                    handler.requestFailed(null);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                // Transport errors are logged with their cause, but the handler only receives null
                // as the message.
                Log.e("OpenAccessAccount","Login Failure", exception);
                handler.requestFailed(null);
            }
        });
    }
}
