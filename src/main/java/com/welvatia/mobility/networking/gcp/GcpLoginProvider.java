package com.welvatia.mobility.networking.gcp;

import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.AbstractBaseLoginProvider;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.login.SsoUsernameLoginFragment;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;

import java.net.URISyntaxException;

/**
 *         Provides an implementation of ILoginProvider for the native Gcp login.
 */
public class GcpLoginProvider extends AbstractBaseLoginProvider {
	/**
	 * Accessor for the GCP url in the CPS record.
	 */
	private static final String GCP_URL_KEY = "GCP";

	@Override
	public void loginSso(IRequestHandler requestHandler) {
		// GCP does no network login here, so the handler succeeds at once.
		requestHandler.requestSucceeded();
	}

	@Override
	public boolean isSsoImplemented() {return true;}

	@Override
	public String getSsoEndpointUrl(CPSCustomerRecord record)
	{
		// The GCP entry serves as the SSO endpoint. This is null when the record lacks one.
		return record.getUrl( GCP_URL_KEY );
	}

	@Override
	public void prepareSsoCookies(String endpointUrl) throws Exception
	{
		// Copies every WebView cookie for the endpoint into the native cookie manager.
		String[] cookies = MainApplication.getInstance()
				.getWebViewCookieManager()
				.getCookies( endpointUrl );

		for( String cookieString : cookies )
		{
			setNativeCookie( endpointUrl, cookieString );
		}
	}

	private void setNativeCookie(String endpointUrl, String cookieString) throws URISyntaxException {

		// Element 0 is the cookie name and element 1 its value, which may hold "=" itself. For
		// example, "sid=42" gives "sid" and "42", and "t=a=" gives "t" and "a=". A cookie without
		// "=" gets an empty value.
		String[] cookieArray = cookieString.split( "=", 2 );
		MainApplication.getInstance().getNativeCookieManager().setCookie( endpointUrl, cookieArray[ 0 ], cookieArray.length > 1 ? cookieArray[ 1 ] : "" );
	}

	@Override
	public void requestSsoUsername(SsoUsernameLoginFragment.IUsernameRequestHandler usernameRequestHandler)
	{
		// Always reports the same fixed username.
		usernameRequestHandler.requestSucceeded( "GCP User" );
	}
}
