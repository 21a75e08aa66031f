package com.welvatia.mobility.networking.cps;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.VolleyError;
import com.welvatia.mobility.MobileToolsApplication;
import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.ILoginProvider;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.IHttpRequestHandler;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.session.ISessionCacheHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
  * This class provides functionality to interact with the Customer Provisioning Service.
  *
 */
public class CPSHttpClient extends HttpClientWrapper
{

	///  The CPS provisioning url.
	public final static String PROVISIONING_BASE_URL = "https://cps.provisioning.example/data/cps/v2/provisions/";

	/// Tag used for logging errors.
	private static final String TAG = CPSHttpClient.class.getSimpleName();

	/// The key used to obtain a url.
	private static final String URL_KEY = "urls";

	/**
	 * Creates a new CPSHttpClient instance.
	 *
	 * @param uri the registered uri.
	 */
	public CPSHttpClient( Uri uri )
	{
		super( uri );
		// Every request sent through this instance asks for a JSON response.
		this.addHeader( "Accept", "application/json" );
	}

	/**
	 * Returns the CPS record for the given customer.
	 *
	 * @param customerId   The customer identifier.
	 * @param sessionCacheHandler Callback to handle the asynchronous response.
	 */
	public void obtainCustomerRecord( final String customerId, final ISessionCacheHandler sessionCacheHandler )
	{
		// The lookup uses a new wrapper rather than this instance.
		HttpClientWrapper httpClient = new HttpClientWrapper();

		try
		{
			// The customer id is URL-encoded and appended as the last path segment. For example,
			// "acme corp" becomes ".../provisions/acme+corp".
			String requestUrl = MobileToolsApplication.getProvisioningBaseUrl().concat( URLEncoder.encode( customerId, "UTF-8" ) );
			httpClient.get( requestUrl, new IHttpRequestHandler()
			{
				@Override
				public void onSuccess( String stringObject )
				{

					Log.i( TAG, "Retrieved CPS Record from CPS Server" );
					UserAccount userAccount = MainApplication.getInstance().getUserAccount();
					// The id is stored before the body is validated, so it is kept even if the
					// success handler later reports an invalid entry.
					userAccount.setStoredCustomerId( customerId );
					userAccount.addToStoredCustomerIdList( customerId );

					CPSHttpClient.obtainCustomerRecordSuccessHandler( userAccount, stringObject, sessionCacheHandler );
				}

				@Override
				public void onFailure( Exception exception )
				{
					// A 404 means the customer id is unknown. Any other failure, including one
					// with no network response, gets the generic message.
					VolleyError volleyError = (VolleyError) exception;
					Log.e( TAG, "Failed to obtain Customer Record from CPS", volleyError );

					Context context = MainApplication.getAppContext();
					final String failureMessage;
					if( volleyError != null && volleyError.networkResponse != null
							&& volleyError.networkResponse.statusCode == HttpsURLConnection.HTTP_NOT_FOUND )
					{
						failureMessage = context.getString( R.string.mf_cps_CustomerIdNotFound );
					}
					else
					{
						failureMessage = context.getString( R.string.mf_error_CouldNotLocateCPSMessage );
					}

					sessionCacheHandler.onFailure( failureMessage );
				}

			} );
		}
		catch( UnsupportedEncodingException e )
		{
			Log.e( TAG, "Failed to encode customerId: " + customerId );
			// No request is sent on this path. The only notice is the handler's failure callback.
			sessionCacheHandler.onFailure( e.getLocalizedMessage() );
		}
	}

	/**
	 * Handles a successful CPS record response.
	 *
	 * @param userAccount        The currently logged-in user.
	 * @param jsonResponseString The JSON response string.
	 * @param sessionCacheHandler    The session cache handler.
	 */
	public static void obtainCustomerRecordSuccessHandler( UserAccount userAccount, String jsonResponseString, ISessionCacheHandler sessionCacheHandler )
	{
		try
		{
			// Create a CPSCustomerRecord object from the response data.
			JSONObject jsonData = new JSONObject( jsonResponseString ).getJSONObject( "data" );
			// The record comes from the response's "data" member. If that member is missing or
			// malformed, control ends in the JSONException branch.
			CPSCustomerRecord customerRecord = new CPSCustomerRecord( jsonData );

			// Based on the contents of the UserAccount object, try to decide which implementation
			// of AbstractBaseLoginProvider we should use based on the contents of the CPS record.
			if( !userAccount.detectLoginProvider( customerRecord ) )
			{
				sessionCacheHandler.onFailure( MainApplication.getAppContext().getString( R.string.mf_cps_InvalidCPSEntry ) );
			}
			else
			{
				// This must run after detectLoginProvider, because verifyCustomerUrls asks the
				// account's current login provider.
				if( !verifyCustomerUrls( customerRecord, jsonData ) )
				{
					sessionCacheHandler.onFailure( MainApplication.getAppContext().getString( R.string.mf_cps_InvalidCPSEntry ) );
				}
				else
				{
					// The login provider sanity check was passed, so set the flag inicating the cps record is a demo or not.
					userAccount.setStoredCustomerDemoFlag( customerRecord.isDemo() );

					// Call the success handler with the response string passed to this method.
					sessionCacheHandler.onSuccess( jsonResponseString );
				}
			}
		}
		catch( JSONException ex )
		{
			// Send the message to the failure handler.
			sessionCacheHandler.onFailure( "JSON parsing exception: " + ex.getLocalizedMessage() );
		}
	}

	/**
	 * Verifies the integrity of the customer record. The list of URLs must not be empty.
	 * Also, the current login provider must perform sanity checks on the CPS record.
	 *
	 * @param customerRecord The customer record to verify.
	 * @param jsonData       The JSON data.
	 *
	 * @return True if all the checks succeeded. Otherwise false.
	 */
	protected static boolean verifyCustomerUrls( CPSCustomerRecord customerRecord, JSONObject jsonData )
	{
		// Starts empty so that a missing "urls" member makes the check below fail instead of
		// throwing.
		JSONArray urls = new JSONArray();

		try
		{
			urls = (JSONArray) jsonData.get( URL_KEY );
		}
		catch( JSONException e )
		{
			Log.e( TAG, "Failed to get urls from CPS data.", e );
		}

		ILoginProvider loginProvider = MainApplication.getInstance().getUserAccount().getLoginProvider();

		// Both checks always run. The record passes if either the SSO rule or the non-SSO rule
		// accepts it.
		boolean isValidSsoCustomerRecord = loginProvider.isValidSsoCustomerRecord( customerRecord );
		boolean isValidCustomerRecord = loginProvider.isValidCustomerRecord( customerRecord );

		// True only when the raw "urls" array has at least one entry and at least one provider
		// check passes. The raw count includes blank entries that the record's map dropped.
		return !( urls.length() == 0 || !( isValidSsoCustomerRecord || isValidCustomerRecord ) );
	}

}
