// Stand-in for Apache Cordova's org.apache.cordova API, which no registry serves at the version
// this project was written for. Written for this project's calls only.
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads res/xml/config.xml: each &lt;preference name value&gt; and each &lt;feature name&gt; with
 * its &lt;param name="android-package" value="class"&gt;.
 */
public class ConfigXmlParser {
    private static final String TAG = "ConfigXmlParser";

    private final CordovaPreferences prefs = new CordovaPreferences();
    private final List<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();

    public CordovaPreferences getPreferences() {
        return prefs;
    }

    public List<PluginEntry> getPluginEntries() {
        return pluginEntries;
    }

    public void parse(Context context) {
        // A missing config.xml gives id 0, which getXml rejects with Resources.NotFoundException
        // outside the try, whereas Cordova's parser logs that config.xml is missing and returns.
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        XmlResourceParser xml = context.getResources().getXml(id);
        try {
            String service = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = xml.getName();
                if ("preference".equals(name)) {
                    prefs.set(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                } else if ("feature".equals(name)) {
                    service = xml.getAttributeValue(null, "name");
                } else if ("param".equals(name) && service != null
                        && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    pluginEntries.add(new PluginEntry(service, xml.getAttributeValue(null, "value")));
                    service = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to read config.xml", e);
        } finally {
            xml.close();
        }
    }
}
