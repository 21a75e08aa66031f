// Stand-in for Apache Cordova's org.apache.cordova API, which no registry serves at the version
// this project was written for. Written for this project's calls only.
package org.apache.cordova;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The preferences of config.xml, and the intent extras given alongside them.
 */
public class CordovaPreferences {
    private final Map<String, String> prefs = new HashMap<String, String>();
    private Bundle preferencesBundleExtras;

    public void set(String name, String value) {
        prefs.put(name.toLowerCase(java.util.Locale.ENGLISH), value);
    }

    public void setPreferencesBundle(Bundle extras) {
        preferencesBundleExtras = extras;
    }
}
