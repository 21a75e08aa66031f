package com.welvatia.mobility.session;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;

import com.google.gson.annotations.SerializedName;
import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppConfigModel {
    private static final String TAG = AppConfigModel.class.getName();

    @SerializedName("identityUrl")
    private String _identityUrl;

    @SerializedName("branding")
    private BrandingModel _brandingModel = new BrandingModel();

    @SerializedName("tabs")
    private List<TabModel> _tabModels = new ArrayList<TabModel>();

    public String getIdentityUrl() {
        return _identityUrl;
    }

    public String getBrandingColor() {
        return _brandingModel.getColor();
    }

    /**
     * Attempt to parse branding color hex value into an integer color.
     * If color isn't set or not parsable, then it will fallback to the default primary color.
     *
     * @param activity the activity context
     * @return int
     */
    public int getBrandingColorInt(Activity activity) {
        String themeColor = _brandingModel.getColor();
        if (themeColor != null) {
            // If parsable, return config color
            try {
                String hex = themeColor.startsWith("#") ? themeColor : "#" + themeColor;
                return Color.parseColor(hex);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Branding color is invalid.");
            }
        }
        // If unable to look up, or parse, return default primary color
        return ContextCompat.getColor(activity.getApplicationContext(), R.color.primary);
    }

    public String getBrandingLogoUrl() {
        return _brandingModel.getLogo();
    }

    public void applyBrandingToStatusBar(Activity activity) {
        int statusBarBrandingColor = getBrandingColor() != null ? getBrandingColorInt(activity)
                : ContextCompat.getColor(activity.getApplicationContext(), R.color.statusBar);

        setStatusBarColor(activity, statusBarBrandingColor);
    }

    public void clearBrandingFromStatusBar(Activity activity) {
        int statusBarBrandingColor = ContextCompat.getColor(
                activity.getApplicationContext(), R.color.statusBar);

        setStatusBarColor(activity, statusBarBrandingColor);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(color);
        }
    }

    public List<TabModel> getTabsFilteredByRoles(List<String> userRoles) {
        List<TabModel> tabModels = new ArrayList<TabModel>();
        for (TabModel tabModel : _tabModels) {
            // Exclude settings tab because it's not visible on tab bar
            if (!isTabModelSettingsTab(tabModel)
                    // Only return a tab model that is authorized to see
                    && tabModel.isAuthorizedForRoles(userRoles)) {
                tabModels.add(tabModel);
            }
        }
        return tabModels;
    }

    /**
     * Settings tab may not be defined in the app configuration.
     * This method will always return settings tab.
     * If not detected in the model, then it creates a default tab model.
     *
     * @return TabModel
     */
    public TabModel getSettingsTab() {
        for (TabModel tabModel : _tabModels) {
            if (isTabModelSettingsTab(tabModel)) {
                return tabModel;
            }
        }
        // A default one is created since settings tab wasn't detected
        TabModel settingsTabModel = new TabModel();

        Map<String, String> titles = new HashMap<String, String>();
        titles.put("default", MainApplication.getInstance().getString(R.string.mf_settings_Settings));
        settingsTabModel.setTitles(titles);

        List<TabModel.LinkModel> links = new ArrayList<TabModel.LinkModel>();
        links.add(new TabModel.LinkModel("screen", "://settings"));
        settingsTabModel.setLinks(links);

        return settingsTabModel;
    }

    private boolean isTabModelSettingsTab(TabModel tabModel) {
        String screenRel = tabModel.getUrlStringForRel("screen");
        return screenRel != null
                && screenRel.toLowerCase(Locale.US)
                .endsWith("://settings");
    }
}
