package com.welvatia.mobility.networking.cps;

import android.net.Uri;
import android.util.Log;

import com.welvatia.mobility.util.Iso8601DateFormat;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * This class describes a Customer Provisioning Server record, which contains a map of urls to the various platform services.
 *
 */
public class CPSCustomerRecord
{
	/// Key for the MPDT URL value in the customer's CPS record
	private static final String MPDT_TAG = "MPDT";

	/// Key for the SSO Login Endpoint Url.
	private static final String SSO_LOGIN_URL_KEY = "SSOLogin";

	/// The customer identifier.
	private final String _customerIdentifier;

	/// The CPS record id.
	private final int _id;

	/// The CPS record expiration date.
	private final Date _expires;

	/// The map of urls to web services keyed by service name.
	private final Map<String, CPSUrl> _urls;

	/// The uri of this customer.
	private final Uri _uri;

	/// A flag indicating if this is a demo account.
	private final boolean _demo;

	/**
	 * Creates a new instance using a JSON object.
	 *
	 * @param jsonData The JSON object containing a customer record.
	 *
	 * @throws JSONException The CPS record could not be parsed.
	 */
	public CPSCustomerRecord( JSONObject jsonData ) throws JSONException
	{
		// Keys are read in this order, and any missing or mistyped one throws JSONException so no
		// record is built. "expires" is the only lenient field.
		this._demo = jsonData.getBoolean( "demo" );
		this._id = jsonData.getInt( "id" );
		this._expires = _parseExpiresDate( jsonData );
		this._urls = _parseUrls( jsonData.getJSONArray( "urls" ) );
		this._customerIdentifier = jsonData.getString( "customerIdentifier" );
		this._uri = Uri.parse( jsonData.getString( "uri" ) );
	}

	/// Returns the MPDT URL associated with the customer record.
	public String getTabsUrl()
	{
		CPSUrl mpdtUrlItem = _urls.get( MPDT_TAG );
		// Gives an empty string rather than null when no MPDT entry was kept, which includes an
		// MPDT entry whose url was blank.
		return mpdtUrlItem != null ? mpdtUrlItem.getUrl() : "";
	}

	/**
	 * Gets the flag indicating if the CPS record is for a demo account.
	 *
	 * @return The demo flag.
	 */
	public boolean isDemo()
	{
		return _demo;
	}

	/**
	 * Gets the CPS record id.
	 *
	 * @return The CPS record id.
	 */
	public int getId()
	{
		return _id;
	}

	/**
	 * Gets the CPS record expiration date.
	 *
	 * @return The CPS record expiration date.
	 */
	public Date getExpires()
	{
		// Returns a copy so callers cannot change the stored date. Null when the record had no
		// expiry or it could not be parsed.
		return _expires == null ? null : (Date) _expires.clone();
	}

	/**
	 * Gets the Customer's urls.
	 *
	 * @return The urls.
	 */
	public Map<String, CPSUrl> getUrls()
	{
		return _urls;
	}

	/**
	 * Gets the customer identifier.
	 *
	 * @return The customer identifier.
	 */
	public String getCustomerIdentifier()
	{
		return _customerIdentifier;
	}

	/**
	 * Gets the customer's Uri.
	 *
	 * @return The customer's Uri.
	 */
	public Uri getUri()
	{
		return _uri;
	}

	/**
	 * Indicates if a url with the given key is associated with the customer record.
	 *
	 * @param urlKey The key to look up.
	 *
	 * @return True if the key is associated with a url, otherwise false.
	 */
	public boolean containsUrl( String urlKey )
	{
		return _urls.containsKey( urlKey );
	}

	/**
	 * Gets the url associated to the given key.
	 *
	 * @param urlKey The key to look up.
	 *
	 * @return The url associated with the given key, or null if none exists.
	 */
	public String getUrl( String urlKey )
	{
		// Null when the key is absent. Entries with blank urls were dropped during parsing, so
		// they also give null here.
		return containsUrl( urlKey ) ? _urls.get( urlKey ).getUrl() : null;
	}

	/**
	 * SSO is decided only by whether an SSOLogin entry survived parsing.
	 */
	public boolean isSso()
	{
		return containsUrl( SSO_LOGIN_URL_KEY );
	}

	public String getSsoUrl()
	{
		return getUrl( SSO_LOGIN_URL_KEY );
	}

	/**
	 * Returns null when "expires" is missing, JSON null, or unparseable. A parse failure is
	 * logged, not thrown, so the record is still built.
	 */
	private Date _parseExpiresDate( JSONObject jsonData ) throws JSONException
	{
		Date expires = null;

		// Get the expiration date from the CPS record.
		if( !jsonData.isNull( "expires" ) )
		{
			String rawExpires = jsonData.getString( "expires" );
			try
			{
				Iso8601DateFormat dateFormat = new Iso8601DateFormat();
				expires = dateFormat.dateFromIso8601String( rawExpires );
			}
			catch( ParseException ex )
			{
				Log.e( getClass().getName(), "Error parsing CPS record expiration date: " + rawExpires, ex );
			}
		}

		return expires;
	}

	/**
	 * Parses the customer's url list in the JSON and returns it in a map.
	 *
	 * @param rawUrls The JSON urls list.
	 *
	 * @return Returns the list of urls keyed by service name.
	 *
	 * @throws JSONException The CPS record could not be parsed.
	 */
	private Map<String, CPSUrl> _parseUrls( JSONArray rawUrls ) throws JSONException
	{
		Map<String, CPSUrl> urls = new HashMap<>();

		int arraySize = rawUrls.length();

		for( int i = 0; i < arraySize; i++ )
		{
			// Every entry needs id, name and url, otherwise the whole record fails with
			// JSONException.
			int urlId = rawUrls.getJSONObject( i ).getInt( "id" );
			String urlName = rawUrls.getJSONObject( i ).getString( "name" );
			String url = rawUrls.getJSONObject( i ).getString( "url" ).trim();

			// Urls that are empty after trimming are left out of the map. When a name repeats, the
			// last non-empty entry wins.
			if( !url.isEmpty() )
			{
				urls.put( urlName, new CPSUrl( urlId, urlName, url ) );
			}
		}

		return urls;
	}
}
