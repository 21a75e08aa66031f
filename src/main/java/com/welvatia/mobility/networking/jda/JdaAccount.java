package com.welvatia.mobility.networking.jda;

import android.util.Log;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.IHttpRequestHandler;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.session.AppConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * JdaAccount represents an authenticated Platform user's account.
 *
 */
public class JdaAccount
{
	/// Tag used for logging.
	private final static String TAG = JdaAccount.class.getSimpleName();

	/**
	 * Sends basic-auth credentials to platformUrl + "/" + platformLoginUrl, then loads roles. Both
	 * urls must be non-null. If not, the handler fails with the invalid-config message and no
	 * request is made.
	 */
	public void login(String username, String password, String platformUrl, String platformLoginUrl, IRequestHandler requestHandler)
	{
		// Sanity check the platform urls from the CPS record, if either is null, this
		// means the CPS is invalid.
		if( platformUrl == null || platformLoginUrl == null )
		{
			Log.e( TAG, "Failed to get platform login and platform urls." );
			requestHandler.requestFailed( MainApplication.getAppContext().getString( R.string.mf_error_InvalidAppConfig ) );
			return;
		}

		String identityUrl;

		// Get a Jda client. We don't need a service name yet b/c this is just for authentication.
		HttpClientWrapper client = Jda.getJsonClient( platformUrl, "" );

		// Obtain the identity service url from the app config.
		identityUrl = AppConfigManager.getAppConfigModel().getIdentityUrl();

		// Perform the request.
		performRequest( username, password, platformUrl, platformLoginUrl, identityUrl, client, requestHandler );
	}

	/**
	 * The SSO path skips basic auth. It loads roles through whatever client is currently shared.
	 */
	public void loginSso( IRequestHandler requestHandler)
	{
		// Obtain the identity service url from the app config.
		String identityUrl = AppConfigManager.getAppConfigModel().getIdentityUrl();

		// Get the already-created shared client.
		HttpClientWrapper client = HttpClientWrapper.getSharedClient();

		// Load the user roles.
		loadUserRoles(client, identityUrl, requestHandler);
	}

	/**
	 * @param platformUrl  The base system url.
	 * @param loginService The authentication service.
	 */
	protected void performRequest( String username,
		String password,
		String platformUrl,
		String loginService,
		final String identityUrl,
		final HttpClientWrapper client,
		final IRequestHandler requestHandler )
	{
		// Setup the HTTP auth header.
		client.setBasicAuthHeader( username, password );

		// Perform the login request and handle the response.
		client.get( platformUrl.concat( "/" ).concat( loginService ), new IHttpRequestHandler()
		{
			// The response body is ignored. Any successful response counts as authenticated.
			@Override
			public void onSuccess( String stringObject )
			{
				// Call the method to load the user roles.
				loadUserRoles( client, identityUrl, requestHandler );
			}

			@Override
			public void onFailure( Exception exception )
			{
				// Every failure, including a network error, is reported as a wrong username or
				// password.
				Log.e( TAG, "Failed to authenticate with server.", exception );
				requestHandler.requestFailed( MainApplication.getAppContext().getResources().getString( R.string.mf_login_UsernamePasswordIncorrect ) );
			}

		} );
	}

	/**
	 * Obtains the user roles and fires the request handler callback.
	 *
	 * @param httpClient The HTTP client to use to create the request.
	 * @param identityUrl The url to send an identity request to.
	 * @param requestHandler The IRequestHandler to call.
	 */
	protected void loadUserRoles( final HttpClientWrapper httpClient, final String identityUrl, final IRequestHandler requestHandler )
	{
		// Make sure the identity URL isn't empty.
		if( identityUrl != null && !identityUrl.isEmpty() )
		{
			// The identity response must hold a "roles" array of strings. Anything else takes the
			// JSONException branch.
			httpClient.get( identityUrl, new IHttpRequestHandler()
			{
				@Override
				public void onSuccess( String responseString )
				{
					try
					{
						// Create a new JSONObject from the response string.
						JSONObject jsonObject = new JSONObject( responseString );

						// Get a reference to the roles array.
						JSONArray rolesJSONArray = jsonObject.getJSONArray( "roles" );

						// Create a new list to hold the role strings.
						List<String> roles = new ArrayList<String>();

						// Add all the role strings to the list.
						for( int i = 0; i < rolesJSONArray.length(); i++ )
						{
							roles.add( rolesJSONArray.getString( i ) );
						}

						// Pass the list to the user account object.
						UserAccount userAccount = MainApplication.getInstance().getUserAccount();
						// Roles are stored, then the client is shared, then success is signalled,
						// so the handler sees both in place.
						userAccount.setRoles( roles );

						// Set the shared (Jda) client, to allow for web service requests.
						HttpClientWrapper.setSharedClient( httpClient );

						// Call the success handler.
						requestHandler.requestSucceeded();
					}
					catch( JSONException ex )
					{
						// On a parse failure the shared client is not replaced and the handler
						// gets a null message.
						Log.e( TAG, "Failed to parse roles response: " + responseString, ex );

						// Call the failure handler.
						requestHandler.requestFailed( null );
					}
				}

				@Override
				public void onFailure( Exception exception )
				{
					Log.e( TAG, "Failed to obtain roles from the server.", exception );

					// Call the failure handler without a message.
					requestHandler.requestFailed( null );
				}
			} );
		}
		else
		{
			// Without an identity url, stored roles stay unchanged. The client is still shared and
			// the login counts as successful.
			Log.i( TAG, "Skipping identity request because URL is missing or empty." );
			// Set the shared (Jda) client, to allow for web service requests.
			HttpClientWrapper.setSharedClient( httpClient );

			// Call the success handler.
			requestHandler.requestSucceeded();

		}
	}

}
