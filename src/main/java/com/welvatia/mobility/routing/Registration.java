package com.welvatia.mobility.routing;

import android.support.v4.app.Fragment;

import java.util.regex.Pattern;

/**
 * Pairs a regular expression with the fragment class that the {@link Router} opens for the URLs
 * it finds a match in.
 */
public class Registration {
	private final Pattern _pattern;
	private final Class<? extends Fragment> _fragmentClass;

	public Registration(String patternString, Class<? extends Fragment> fragmentClass) {
		_pattern = Pattern.compile(patternString);
		_fragmentClass = fragmentClass;
	}

	/**
	 * True when the pattern matches anywhere in the URL, for example "://settings" in
	 * "app://settings".
	 */
	public boolean isValidForUrl(String url) {
		return _pattern.matcher(url).find();
	}

	public Class<? extends Fragment> getFragmentClass() {
		return _fragmentClass;
	}
}
