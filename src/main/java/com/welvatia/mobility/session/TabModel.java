package com.welvatia.mobility.session;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.util.ScreenDensityUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tab description mapped from JSON by Gson. It holds required roles, links keyed by rel, and
 * titles keyed by locale string.
 */
public class TabModel
{
    //JSON properties
    @SerializedName("roles")
    private List<String> _roles;

    @SerializedName("links")
    private List<LinkModel> _links;

    @SerializedName("titles")
    private Map<String, String> _titles;

    void setRoles(List<String> roles)
    {
        _roles = roles;
    }

    void setLinks(List<LinkModel> links)
    {
        _links = links;
    }

    void setTitles(Map<String, String> titles)
    {
        _titles = titles;
    }

    /**
     * Lookup narrows the locale step by step, then falls back to "default". For example, language
     * "zh" with country "TW" and no script tries "zh-Hant", then "zh", then "", then "default".
     */
    public String getTranslatedTitle() {
        if (_titles == null || _titles.isEmpty()) {
            return null;
        }

        Locale userLocale = MainApplication.getInstance().getUserAccount().getLoginProvider().getUserLocale();
        String localeString = convertLocaleRegionToScript(userLocale);
        String title = _titles.get(localeString);
        // The loop ends once the string is empty, after "" itself has been tried as a key.
        while (title == null && !localeString.isEmpty()) {
            localeString = fallbackLanguageCode(localeString);
            title = _titles.get(localeString);
        }

        if (title != null) {
            return title;
        }

        //Take the default key
        title = _titles.get("default");

        return title;
    }

    /**
     * Builds "language" or "language-Script". The country is dropped, so en_US gives "en".
     * getScript() needs API 21, and below that the script is always taken from the country.
     */
    private String convertLocaleRegionToScript(Locale locale) {
        String language = locale.getLanguage();
        String result = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = locale.getScript();
        }

        if (result.isEmpty()) {
            // If the language is traditional Chinese or Simplified Chinese, get the script based on
            //the country since Android Locale does not recognize the script depending on the country
            if (locale.getCountry().equalsIgnoreCase("cn")) {
                result = "Hans";
            }

            if (locale.getCountry().equalsIgnoreCase("tw")) {
                result = "Hant";
            }
        }

        return language + (result.isEmpty() ? "" : "-" + result);
    }

    /**
     * Cuts at the last '-' or '_', for example "zh-Hant" becomes "zh". A string with no separator
     * gives "", which stops the caller's loop.
     */
    private String fallbackLanguageCode(String localeString) {
        String fallBackLanguageCode = "";

        int dashIndex = localeString.lastIndexOf('-');
        int underscoreIndex = localeString.lastIndexOf('_');
        int separatorIndex = Math.max(dashIndex, underscoreIndex);

        if (separatorIndex > -1) {
            fallBackLanguageCode = localeString.substring(0, separatorIndex);
        }

        return fallBackLanguageCode;
    }

    /**
     * Search order: the device density, then DENSITY_LIST from last to first, then "ios-icon". An
     * empty href counts as missing.
     */
    public String getIcon()
    {
        String myDensity = ScreenDensityUtils.getDensityString();

        //1st we check density
        String iconUrl = getUrlStringForRel(myDensity);
        if (canFetchIconUrl(iconUrl)) {
            return iconUrl;
        }

        //Next we check the other densities, from the end of the density list
        for (int i = ScreenDensityUtils.DENSITY_LIST.size() - 1; i >= 0; i--)
        {
            String rel = ScreenDensityUtils.DENSITY_LIST.get(i);
            iconUrl = getUrlStringForRel(rel);

            if (canFetchIconUrl(iconUrl)) {
                return iconUrl;
            }
        }

        //If not found, use iOs icon as last try
        iconUrl = getUrlStringForRel("ios-icon");
        if (canFetchIconUrl(iconUrl)) {
            return iconUrl;
        }

        return null;
    }

    private boolean canFetchIconUrl(String iconUrl) {
        return (iconUrl != null && iconUrl.length() > 0);
    }

    public String getUrlStringForRel(String rel)
    {
        String urlString = null;

        if (_links != null) {
            for (LinkModel link : _links) {
                // The first link whose rel matches wins. Later duplicates are ignored.
                if (link.getRel().equals(rel)) {
                    urlString = link.getHref();
                    break;
                }
            }
        }

        return urlString;
    }

    //Returns true if any supplied role matches a required role, or if no roles are required or supplied
    public boolean isAuthorizedForRoles(List<String> userRoles)
    {
        boolean isAuthorized = true;

        //Skip this check if this tile requires no specific roles or no user roles are given
        if (_roles != null && _roles.size() != 0 && userRoles != null)
        {
            boolean isMatched = false;

            //Determine whether permission exist in the roles pool
            for (String userRole : userRoles) {
                if (_roles.contains(userRole)) {
                    isMatched = true;
                    break;
                }
            }

            //If not, then switch the flag
            if (!isMatched) {
                isAuthorized = false;
            }
        }

        return isAuthorized;
    }


    public static class LinkModel
    {
        @SerializedName("rel")
        private String _rel;

        @SerializedName("href")
        private String _href;

        public LinkModel(String rel, String href)
        {
            _rel = rel;
            _href = href;
        }

        public String getRel() {
            return _rel;
        }

        public String getHref() {
            return _href;
        }
    }
}
