package com.welvatia.mobility.networking.cps;

/**
 * One entry of a CPS record's "urls" list: a service's id, its name and its address.
 */
public class CPSUrl
{
	private final int _id;
	private final String _name;
	private final String _url;

	public CPSUrl( int id, String name, String url )
	{
		_id = id;
		_name = name;
		_url = url;
	}

	public String getUrl()
	{
		return _url;
	}
}
