package com.welvatia.mobility.networking.jda;

import android.net.Uri;

/**
 * <p/>
 * Jda is a wrapper class for communicating with the JDA Platform server. This class provides access to
 * the Jda Platform account for the current user, and to a wrapped HTTP client with which to communicate.
 */
public class Jda
{
	/**
	 * This is the CPS key for the full base platform url, including the service integration name: <i>[host]/platform/[service integration name]</i>.
	 */
	public static final String JDA_PLATFORM_KEY = "JDAPlatform";

	/**
	 * CPS key for the login service path. JdaAccount appends it to the platform url with "/".
	 */
	public static final String JDA_PLATFORM_LOGIN_KEY = "JDAPlatformLogin";

	/**
	 * The user account currently associated with this Jda object.
	 */
	private static JdaAccount _account = null; // User's account

	/**
	 * Gets the user account currently associated with this Jda object.
	 *
	 * @return The user account currently associated with this Jda object.
	 */
	public static synchronized JdaAccount getAccount()
	{
		// Check to see if a user account has already been established.
		// If it hasn't been, then create it now.
		if( _account == null )
		{
			// Created once, on first use, and shared afterwards. Synchronization ensures
			// concurrent first callers get the same instance.
			_account = new JdaAccount();
		}

		return _account;
	}

	/**
	 * Gets a Jda platform client which will perform requests using the given url and service as a base.
	 *
	 * @param serviceIntegrationUrl The Jda platform web service integration url.
	 * @param serviceIntegrationName The Jda platform web service integration name.
	 * @return The Jda platform client.
	 */
	public static JdaHttpClient getJsonClient( String serviceIntegrationUrl, String serviceIntegrationName )
	{
		Uri uri = null;
		if( serviceIntegrationUrl != null && serviceIntegrationName != null ){
			uri = Uri.parse( serviceIntegrationUrl.concat( "/" ).concat( serviceIntegrationName ) );
		}
		return new JdaHttpClient( uri );
	}

	/**
	 * Protected because all access goes through the static members.
	 */
	protected Jda()
	{

	}
}
