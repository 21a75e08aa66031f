/*
 * Logs in to REFS, either by posting a login form or by reusing an SSO session, and then loads
 * three kinds of metadata: site data, the demo date and the user's locale. Each login builds a
 * counting completion handler that waits for all three loads and then calls the IRequestHandler
 * once. The loads store their results in the account's fields, which the getters expose and logout
 * partly clears. Every load takes the shared HttpClientWrapper at call time, so the shared client
 * must be set to a REFS client before the loads start, which both login paths do.
 */
package com.welvatia.mobility.networking.refs;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.IHttpRequestHandler;
import com.welvatia.mobility.util.Iso8601DateFormat;
import com.welvatia.mobility.util.JSONUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RefsAccount {
    private static final String TAG = RefsAccount.class.getName();

    /**
     * This header names a string resource that holds the failure message; determineFailureString
     * looks the name up.
     */
    private static final String REFS_STATUS_NAME_HEADER = "REFS-Status-Name";

    /**
     * The applications map from the site data. It is null until site data loads and again after
     * logout.
     */
    private Map<String, Object> siteMap;
    private String defaultSiteId;
    private Date demoDate;
    /**
     * A null locale means the device default is used. logout does not reset it.
     */
    private Locale locale;

    public Map<String, Object> getSiteMap() {
        return siteMap;
    }

    public String getDefaultSiteId() {
        return defaultSiteId;
    }

    public Date getDemoDate() {
        // Returns a copy, so callers cannot change the stored date.
        return demoDate == null ? null : (Date) demoDate.clone();
    }

    public Locale getLocale() {
        // The device default is read on each call while no REFS locale is set.
        return locale == null ? Locale.getDefault() : locale;
    }

    protected void loadSiteData(final IRefsMetaDataCompletionHandler handler) {
        // The client is read here, not when the account is made, so the load uses whatever client
        // the login path has just published.
        HttpClientWrapper client = HttpClientWrapper.getSharedClient();

        client.get("data/getSiteData", new IHttpRequestHandler() {

            @Override
            public void onSuccess(String stringObject) {
                Log.d(TAG, "Refs loadSiteData success");

                try {
                    JSONObject responseObject = new JSONObject(stringObject);
                    JSONObject dataObject = responseObject.optJSONObject("data");

                    // If the response has a "data" object, these fields are replaced. Without one,
                    // or on a JSON error, they keep their previous values.
                    if (dataObject != null) {
                        // optString returns an empty string when defaultSiteId is missing, so the
                        // field becomes "" rather than null.
                        defaultSiteId = dataObject.optString("defaultSiteId");
                        JSONObject applicationsObject = dataObject.optJSONObject("applications");
                        siteMap = JSONUtil.getMapFromJsonObject(applicationsObject);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "Error parsing JSON: " + stringObject);
                }

                // A JSON error still completes with null, so a malformed body does not fail the
                // login. Only a transport failure does.
                handler.onComplete(null);
            }

            @Override
            public void onFailure(Exception exception) {
                // Passing the exception on makes the whole login report failure once all three
                // loads finish.
                handler.onComplete(exception);
            }
        });
    }

    protected void loadUserData(final IRefsMetaDataCompletionHandler handler) {
        HttpClientWrapper client = HttpClientWrapper.getSharedClient();

        client.get("refs/security/api/v1/user/data", new IHttpRequestHandler() {

            @Override
            public void onSuccess(String stringObject) {
                Log.d(TAG, "Refs User Data success");
                try {
                    JSONObject jsonObject = new JSONObject(stringObject);
                    // A missing key gives "". Splitting "" yields one empty part, so the isEmpty
                    // check is what keeps that case from creating a locale.
                    String locale = jsonObject.optString("locale");
                    // For example, "en-US" gives language "en" and country "US". "fr" gives "fr"
                    // with the device's country. No locale, or three or more parts, leave the
                    // locale unchanged.
                    String[] localeParts = locale.split("-");
                    if (localeParts.length == 1 && !locale.isEmpty()) {
                        RefsAccount.this.locale = new Locale(localeParts[0], Locale.getDefault().getCountry());
                    } else if (localeParts.length == 2) {
                        RefsAccount.this.locale = new Locale(localeParts[0], localeParts[1]);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "Error parsing JSON: " + stringObject + " - Falling back to default locale");
                }

                handler.onComplete(null);
            }

            @Override
            public void onFailure(Exception exception) {
                Log.d(TAG, "Error getting Refs user data - using default locale");
                // Unlike the other two loads, this one completes with null on a transport failure,
                // so a user-data error never fails the login.
                handler.onComplete(null);
            }
        }
        );

    }

    protected void loadDemoDate(final IRefsMetaDataCompletionHandler handler) {
        HttpClientWrapper client = HttpClientWrapper.getSharedClient();

        client.get("data/getDemoDate", new IHttpRequestHandler() {

            @Override
            public void onSuccess(String stringObject) {
                Log.d(TAG, "Refs loadDemoDate success");

                // If the JSON cannot be read, dateStr stays empty and the parse below is still
                // attempted. A ParseException leaves demoDate at its previous value, not null.
                String dateStr = "";
                try {
                    JSONObject responseObject = new JSONObject(stringObject);
                    dateStr = responseObject.optString("data");
                } catch (JSONException e) {
                    Log.d(TAG, "Unable to parse JSON Object for loadDemoDate ", e);
                }


                try {
                    Iso8601DateFormat format = new Iso8601DateFormat();
                    demoDate = format.dateFromIso8601String(dateStr);
                } catch (ParseException e) {
                    Log.d(TAG, "Unable to parse Demo Date, so it will remain unset");
                }

                handler.onComplete(null);
            }

            @Override
            public void onFailure(Exception exception) {
                // A transport failure is passed on and makes the login fail.
                handler.onComplete(exception);
            }
        });
    }

    public void login(final String username, final String password, final IRequestHandler handler) {

        Map<String, String> paramMap = new HashMap<String, String>();
        // The keys loginName and password are the form fields posted to data/login.
        paramMap.put("loginName", username);
        paramMap.put("password", password);

        IRefsMetaDataCompletionHandler ancillaryRequestHandler = new IRefsMetaDataCompletionHandler() {
            // Only the first error is kept; later ones are ignored.
            private Exception exception;

            // 1 each for site data, demo date and user data
            private int requestCount = 3;

            @Override
            public void onComplete(Throwable t) {
                // Example: completions null, error, null take the count from 3 to 2 to 1 to 0. The
                // exception is set at the second call, so the third call sends
                // requestFailed(null). The handler runs only when the count reaches zero, so
                // exactly three completions are needed.
                if (t != null && exception == null) {
                    exception = new Exception(t);
                }
                if (--requestCount == 0) {
                    if (exception != null) {
                        // The stored cause is not passed on; the caller gets no message.
                        handler.requestFailed(null);
                    } else {
                        handler.requestSucceeded();

                    }
                }
            }
        };

        RefsHttpClient client = Refs.getClient();

        // The metadata loads start only from the success listener, so a rejected login never
        // touches the counter.
        postClientForm(client, paramMap, ancillaryRequestHandler, handler);
    }

    public void loginSso(final IRequestHandler handler) {
        // Same counting logic as in login; it waits for three completions before reporting.
        IRefsMetaDataCompletionHandler ancillaryRequestHandler = new IRefsMetaDataCompletionHandler() {
            private Exception exception;

            // 1 each for site data, demo date and user data
            private int requestCount = 3;

            @Override
            public void onComplete(Throwable t) {
                if (t != null && exception == null) {
                    exception = new Exception(t);
                }
                if (--requestCount == 0) {
                    if (exception != null) {
                        handler.requestFailed(null);
                    } else {
                        handler.requestSucceeded();

                    }
                }
            }
        };

        // NOTE: At this point the REFSSessionID cookie has already been set in the native cookie manager when the
        // user completed his/her SSO session.
        RefsHttpClient client = Refs.getClient();
        // Must come before the three loads, because each of them fetches the shared client when it
        // starts.
        HttpClientWrapper.setSharedClient(client);

        loadSiteData(ancillaryRequestHandler);
        loadDemoDate(ancillaryRequestHandler);
        loadUserData(ancillaryRequestHandler);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void postClientForm(RefsHttpClient client, Map<String, String> paramMap,
                                  final IRefsMetaDataCompletionHandler ancillaryRequestHandler, final IRequestHandler handler) {
        // The response body is ignored; any success response counts as a completed login.
        client.post("data/login", paramMap, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                Log.i(TAG, "Refs login successful");
                // A new client replaces the shared one before the loads, which read it.
                HttpClientWrapper.setSharedClient(Refs.getClient());
                loadSiteData(ancillaryRequestHandler);
                loadDemoDate(ancillaryRequestHandler);
                loadUserData(ancillaryRequestHandler);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Failed to log in to Refs", error);
                // This may be null, in which case the caller gets no message.
                String failureString = determineFailureString(error);
                handler.requestFailed(failureString);
            }
        });
    }

    public void logout() {
        // locale is left as it is, so getLocale keeps returning the last REFS locale after logout.
        siteMap = null;
        defaultSiteId = null;
        demoDate = null;
    }

    public void resetPassword(final String oldPassword, final String newPassword, final IRequestHandler handler) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("oldPwd", oldPassword);
        paramMap.put("newPwd", newPassword);

        RefsHttpClient client = Refs.getClient();

        postResetClientForm(client, paramMap, handler);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void postResetClientForm(RefsHttpClient client, Map<String, String> paramMap, final IRequestHandler handler) {
        client.post("data/changePassword", paramMap, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                Log.i(TAG, "Success Refs Password Reset");
                // On success the shared client is replaced and the caller is told directly; no
                // metadata is reloaded.
                HttpClientWrapper.setSharedClient(Refs.getClient());

                handler.requestSucceeded();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Failed to reset password in Refs", error);
                String failureString = determineFailureString(error);
                handler.requestFailed(failureString);
            }
        });


    }

    /**
     * Returns the text of the string resource, in this app's package, that the REFS-Status-Name
     * response header names. It returns null when there is no response, no such header, or no such
     * resource. Header names are matched exactly, including letter case, and the first match wins.
     */
    private String determineFailureString(VolleyError error) {
        String failureString = null;

        Map<String, String> headers = null;
        if (error != null && error.networkResponse != null) {
            headers = error.networkResponse.headers;
        }

        if (headers != null) {
            String statusName = null;
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey().equals(REFS_STATUS_NAME_HEADER)) {
                    statusName = header.getValue();
                    break;
                }
            }

            if (statusName != null) {
                Context context = MainApplication.getAppContext();
                // getIdentifier returns 0 when no string resource has that name, which leaves the
                // result null.
                int identifier = context.getResources().getIdentifier(statusName, "string", context.getApplicationInfo().packageName);
                if (identifier != 0) {
                    failureString = context.getString(identifier);
                }
            }
        }
        return failureString;
    }

}
