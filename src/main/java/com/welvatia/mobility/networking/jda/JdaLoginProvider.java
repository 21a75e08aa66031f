/*
 * Implements JDA platform login on top of the shared login provider base. Password login reads the
 * platform and login URLs from the customer record and passes them to a JdaAccount. SSO login goes
 * through that account's shared-client path instead. After an SSO web view session,
 * prepareSsoCookies must run so that the JSESSIONID cookie is copied from the web view cookie
 * manager into the native one.
 */
package com.welvatia.mobility.networking.jda;

import android.util.Log;

import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.exceptions.InvalidSessionStateFoundException;
import com.welvatia.mobility.login.AbstractBaseLoginProvider;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.login.SsoUsernameLoginFragment;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;

public class JdaLoginProvider extends AbstractBaseLoginProvider
{
	private static final String TAG = JdaLoginProvider.class.getSimpleName();

	/**
	 * Session cookie's name
	 */
	private static final String SESSION_COOKIE_NAME = "JSESSIONID";
	private JdaAccount jdaAccount;
	private String loginUrl = "";

	/**
	 * Without an argument, the provider uses the lazily created account from Jda.getAccount, so
	 * every provider built this way shares one JdaAccount.
	 */
	public JdaLoginProvider() {this( Jda.getAccount() ); }
	public JdaLoginProvider( JdaAccount newJdaAccount)
	{
		super();
		jdaAccount = newJdaAccount;
	}

	@Override
	public void login(String username, String password, CPSCustomerRecord customerRecord, IRequestHandler requestHandler)
	{
		String platformUrl = customerRecord.getUrl( Jda.JDA_PLATFORM_KEY );
		String cpsLoginUrl = customerRecord.getUrl( Jda.JDA_PLATFORM_LOGIN_KEY );
		String platformLoginUrl;

		// An empty record URL counts as absent, so "" falls through to loginUrl, which is empty
		// unless setLoginUrl was called.
		if (cpsLoginUrl != null && !cpsLoginUrl.isEmpty())
		{
			platformLoginUrl = cpsLoginUrl;
			Log.v(TAG, "JDA Login provider is using the CPS Login URL: " + platformLoginUrl);
		}
		else
		{
			platformLoginUrl = loginUrl;
			Log.v(TAG, "JDA Login provider is using the Hardcoded Login URL: " + platformLoginUrl);
		}

		// A null platform or login URL is not checked here; JdaAccount.login reports it to the
		// handler as an invalid app config.
		jdaAccount.login( username, password, platformUrl, platformLoginUrl, requestHandler );
	}

	@Override
	public void loginSso( IRequestHandler requestHandler)
	{
		Log.v(TAG, "JDA Login provider is using the SsoLoginProvider to login");
		jdaAccount.loginSso( requestHandler);
	}

	@Override
	public boolean isValidCustomerRecord(final CPSCustomerRecord customerRecord)
	{
		// Only the presence of the JDAPlatform key matters, since the record drops URLs that are
		// blank after trimming.
		return customerRecord.containsUrl( Jda.JDA_PLATFORM_KEY );
	}


	@Override
	public boolean isSsoImplemented() {return true;}

	@Override
	public String getSsoEndpointUrl(CPSCustomerRecord record)
	{
		return record.getUrl( Jda.JDA_PLATFORM_KEY );
	}

	public void setLoginUrl(String newLoginUrl){this.loginUrl = newLoginUrl;}
	public String getLoginUrl(){return this.loginUrl;}

	@Override
	public void prepareSsoCookies(String endpointUrl) throws Exception
	{
		String sessionCookieString =
				MainApplication.getInstance()
						.getWebViewCookieManager()
						.getCookie( endpointUrl, SESSION_COOKIE_NAME );

		// A missing session cookie aborts SSO preparation instead of storing an empty value.
		if( sessionCookieString == null )
			throw new InvalidSessionStateFoundException("Failed to retrieve JSESSIONID cookie from SSO WebView.");

		// Element 1 is the value, which may hold "=" itself. For example, "JSESSIONID=abc" gives
		// "abc".
		String[] cookieArray = sessionCookieString.split( "=", 2 );
		MainApplication.getInstance().getNativeCookieManager().setCookie( endpointUrl, SESSION_COOKIE_NAME, cookieArray[1]);
	}

	@Override
	public void requestSsoUsername(SsoUsernameLoginFragment.IUsernameRequestHandler usernameRequestHandler)
	{
		usernameRequestHandler.requestSucceeded( "JdaPlatformSsoUsername" );
	}

	@Override
	public String getSsoUsernameJsRequestString(){ return null; }
}
