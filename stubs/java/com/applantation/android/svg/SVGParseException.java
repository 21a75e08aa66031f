// Stand-in for the com.applantation.android.svg library, which no registry serves. It hands the
// parsing and drawing on to svg-android (com.larvalabs.svgandroid) of the same lineage.
package com.applantation.android.svg;

/**
 * An SVG file that could not be read.
 */
public class SVGParseException extends Exception {
    public SVGParseException(Throwable cause) {
        super(cause);
    }
}
