/*
 * Names the device's screen density bucket in two ways. getDensityString looks up the exact
 * densityDpi in a table filled once at class load. getDeviceResolutionName places the scale factor
 * into ranges. Both read display metrics through the application context, and both return one of
 * the six names in DENSITY_LIST.
 */
package com.welvatia.mobility.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.welvatia.mobility.application.MainApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Utility class for grouping together all necessary methods for obtaining display density in Android
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenDensityUtils {

    private static final String LDPI = "ldpi";
    private static final String MDPI = "mdpi";
    private static final String HDPI = "hdpi";
    private static final String XHDPI = "xhdpi";
    private static final String XXHDPI = "xxhdpi";
    private static final String XXXHDPI = "xxxhdpi";

    public static final SparseArray<String> DENSITY_NAME_MAP;
    public static final List<String> DENSITY_LIST;

    static {
        // Several dpi values share a name: TV maps to hdpi, 400 to xhdpi and 560 to xxhdpi.
        SparseArray<String> tempMap = new SparseArray<String>();
        tempMap.put(DisplayMetrics.DENSITY_LOW,     LDPI);
        tempMap.put(DisplayMetrics.DENSITY_MEDIUM,  MDPI);
        tempMap.put(DisplayMetrics.DENSITY_TV,      HDPI);
        tempMap.put(DisplayMetrics.DENSITY_HIGH,    HDPI);
        tempMap.put(DisplayMetrics.DENSITY_XHIGH,   XHDPI);

        // Each later entry is added only on its API level or newer. On older devices those dpi
        // values are absent from the map and fall to the xhdpi default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            tempMap.put(DisplayMetrics.DENSITY_XXHIGH, XXHDPI);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                tempMap.put(DisplayMetrics.DENSITY_XXXHIGH, XXXHDPI);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    tempMap.put(DisplayMetrics.DENSITY_400, XHDPI);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        tempMap.put(DisplayMetrics.DENSITY_560, XXHDPI);
                    }
                }
            }
        }

        DENSITY_NAME_MAP = tempMap;

        // Ordered from lowest to highest density, and unmodifiable.
        DENSITY_LIST = Collections.unmodifiableList(Arrays.asList(LDPI, MDPI, HDPI, XHDPI, XXHDPI, XXXHDPI));
    }

    /**
     * Returns the primary density string for the device
     *
     * @return The string representation of this resolution. Defaults to xhdpi if not current density was found
     */
    public static String getDensityString() {
        DisplayMetrics displayMetrics = MainApplication.getAppContext().getResources().getDisplayMetrics();
        // A dpi with no exact entry, such as 420, returns xhdpi.
        return DENSITY_NAME_MAP.get(displayMetrics.densityDpi) != null
                ? DENSITY_NAME_MAP.get(displayMetrics.densityDpi) : XHDPI;
    }


    /**
     * Returns the device pixel density based on the current display metrics
     */
    public static String getDeviceResolutionName() {
        DisplayMetrics displayMetrics = MainApplication.getAppContext().getResources().getDisplayMetrics();
        String resolutionName;

        // density is the scale factor relative to a 160 dpi baseline, so 420 dpi gives 2.625.
        float density = displayMetrics.density;
        // Upper bounds are inclusive: 1.5 gives hdpi, 2.625 gives xxhdpi, and anything above 3
        // gives xxxhdpi.
        if (density <= .75) {
            resolutionName = LDPI;
        } else if (density <= 1) {
            resolutionName = MDPI;
        } else if (density <= 1.5) {
            resolutionName = HDPI;
        } else if (density <= 2) {
            resolutionName = XHDPI;
        } else if (density <= 3) {
            resolutionName = XXHDPI;
        } else {
            resolutionName = XXXHDPI;
        }
        return resolutionName;
    }

    // Not instantiable by design
    protected ScreenDensityUtils() {}

}
