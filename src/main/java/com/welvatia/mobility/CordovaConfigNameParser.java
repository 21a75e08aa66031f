/*
 * Reads the application name from the Cordova config.xml resource by walking its pull-parser
 * events. It takes the text of the first name element that is a direct child of the root.
 * parseAppName wraps the walk, so a lookup or parse exception is logged and yields null, as does a
 * document with no such element.
 */
package com.welvatia.mobility;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The config name parser implementation that looks for the application name in the Cordova project's config.xml file.
 * This will result in the application's name being found.
 */
public class CordovaConfigNameParser implements IConfigNameParser
{
    //  Public

    @Override
    public String parseAppName(Application application)
    {
        String appName = null;

        try {
            appName = _parseAppName(application);
        } catch(Exception cause) {
            Log.e("MobileTools", "Error parsing Cordova project's name: " + cause.getMessage());
        }

        return appName;
    }

    //  Private

    private String _parseAppName(Application application) throws XmlPullParserException, IOException
    {
        // getIdentifier returns 0 when no config.xml resource exists. getXml then throws, and
        // parseAppName turns that into a null result.
        int configXmlResourceId = application.getResources().getIdentifier("config", "xml", application.getPackageName());
        XmlResourceParser xmlResourceParser = application.getResources().getXml(configXmlResourceId);

        String appName = null;
        String currentElementName = null;
        int currentIndent = 0;

        // Starting at -1 matches no branch, so the first pass only advances the parser to its
        // first event.
        int eventType = -1;
        while (eventType != XmlResourceParser.END_DOCUMENT)
        {
            if (eventType == XmlResourceParser.START_TAG)
            {
                // currentIndent tracks element depth. For <widget><name>App</name></widget> it is
                // 1 inside widget and 2 inside name, so only top-level name elements match below.
                currentIndent++;

                currentElementName = xmlResourceParser.getName();
            }
            else if (eventType == XmlResourceParser.END_TAG)
            {
                currentIndent--;

                // The name is cleared on every end tag, so text that follows a closed child
                // element is never read as name text.
                currentElementName = null;
            }
            else if (eventType == XmlResourceParser.TEXT)
            {
                if (currentIndent == 2 && "name".equals(currentElementName))
                {
                    appName = xmlResourceParser.getText();
                    // The first matching text ends the walk, so any later top-level name element
                    // is ignored.
                    break;
                }
            }

            eventType = xmlResourceParser.next();
        }

        return appName;
    }
}
