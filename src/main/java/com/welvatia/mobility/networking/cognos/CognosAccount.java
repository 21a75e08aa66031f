package com.welvatia.mobility.networking.cognos;

import android.net.Uri;
import android.util.Log;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.IHttpRequestHandler;

/**
 * The Cognos account allows the caller to log into the Cognos system
 */
public class CognosAccount
{
    private static final String LOGIN_SERVICE = "rds/auth/logon";

    private final CognosHttpClientFactory _httpClientFactory;

    public CognosAccount(CognosHttpClientFactory httpClientFactory)
    {
        _httpClientFactory = httpClientFactory;
    }

    /**
     * Login to Cognos
     *
     * @param username
     *        The username
     * @param password
     *        The password
     * @param baseUrl
     *        The Cognos base URL
     * @param completionHandler
     *        The completion handler
     */
    public void login(final String username, final String password, final Uri baseUrl, final IRequestHandler completionHandler)
    {
        final HttpClientWrapper client = _httpClientFactory.create(baseUrl);
        // Both credentials are XML-escaped so that characters such as < or & stay inside their
        // values. A null credential is formatted as the text "null".
        String data = String.format(
                "xmlData=<credentials><credentialElements><name>CAMNamespace</name><value><actualValue>MANU_CSM</actualValue></value></credentialElements><credentialElements><name>CAMUsername</name><value><actualValue>%s</actualValue></value></credentialElements><credentialElements><name>CAMPassword</name><value><actualValue>%s</actualValue></value></credentialElements></credentials>",
                escapeXml(username), escapeXml(password));

        client.post(LOGIN_SERVICE, data, new IHttpRequestHandler()
        {
            @Override
            public void onSuccess(final String response)
            {
                // if we've actually received user account info, the login was successful
                if (response.startsWith("<auth:accountInfo"))
                {
                    // store the var so we can use it for any future calls.
                    HttpClientWrapper.setSharedClient(client);
                    completionHandler.requestSucceeded();
                }
                else
                {
                    completionHandler.requestFailed(MainApplication.getAppContext().getResources().getString(R.string.mf_login_UsernamePasswordIncorrect));
                }
            }

            @Override
            public void onFailure(final Exception error)
            {
                Log.e("CognosAccount", "Login Failure", error);
                // A transport failure reports a null message, unlike the wrong-credentials case.
                completionHandler.requestFailed(null);
            }
        });
    }

    /**
     * Escapes XML special characters so the credentials cannot alter the request document
     */
    private static String escapeXml(final String value)
    {
        if (value == null)
        {
            return null;
        }
        // & is replaced first so that entities added by the later replacements are not escaped
        // twice. For example, "<" becomes "&lt;" and not "&amp;lt;".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
