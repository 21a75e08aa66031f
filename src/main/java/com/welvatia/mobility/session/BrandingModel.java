/*
 * Holds branding data that Gson fills from the "themeColor" and "logos" keys, and chooses the logo
 * URL for the current screen. getLogo asks ScreenDensityUtils for the device resolution name. It
 * returns the URL of the first logo whose name equals that name, and null when none does.
 */
package com.welvatia.mobility.session;

import com.google.gson.annotations.SerializedName;
import com.welvatia.mobility.util.ScreenDensityUtils;

import java.util.ArrayList;
import java.util.List;

public class BrandingModel {
	@SerializedName("themeColor")
	private String _color;
	
	@SerializedName("logos")
	private List<BrandingLogo> _logos = new ArrayList<BrandingLogo>();
	
	public String getColor() {
		return _color;
	}
	
	public String getLogo() {
		// Ask helper class what the key name is for this device's resolution
		String deviceResolutionName = ScreenDensityUtils.getDeviceResolutionName();
		
		// Loop through the list to find something that matches the name
		for (int i = 0; i < _logos.size(); i++) {
			BrandingLogo logo = _logos.get(i);
			// Entries with a null name or URL are skipped rather than compared, so incomplete logo
			// objects in the JSON never cause a failure.
			if (logo.getName() != null && logo.getUrl() != null
				&& logo.getName().equals(deviceResolutionName)) {
				return logo.getUrl();
			}
		}
		
		// No logo matches this device's resolution
		return null;
	}

	private static class BrandingLogo {
		@SerializedName("name")
		private String _name;
		
		@SerializedName("url")
		private String _url;
		
		@SerializedName("platform")
		private String _platform;
		
		@SerializedName("resolutionId")
		private String _resolutionId;

		public BrandingLogo(String name, String url, String platform,
				String resolutionId) {
			_name = name;
			_url = url;
			_platform = platform;
			_resolutionId = resolutionId;
		}
		
		public String getName() {
			return _name;
		}

		public String getUrl() {
			return _url;
		}

		public String getPlatform() {
			return _platform;
		}

		public String getResolutionId() {
			return _resolutionId;
		}
	}
}
