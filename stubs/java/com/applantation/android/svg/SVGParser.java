// Stand-in for the com.applantation.android.svg library, which no registry serves. It hands the
// parsing and drawing on to svg-android (com.larvalabs.svgandroid) of the same lineage.
package com.applantation.android.svg;

import android.content.res.Resources;

import com.larvalabs.svgandroid.SVGBuilder;

/**
 * Parses SVG files into pictures.
 */
public class SVGParser {
    private SVGParser() {
    }

    public static SVG getSVGFromResource(Resources resources, int resId) throws SVGParseException {
        try {
            return new SVG(new SVGBuilder().readFromResource(resources, resId).build());
        } catch (com.larvalabs.svgandroid.SVGParseException e) {
            throw new SVGParseException(e);
        }
    }
}
