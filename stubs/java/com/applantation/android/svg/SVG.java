// Stand-in for the com.applantation.android.svg library, which no registry serves. It hands the
// parsing and drawing on to svg-android (com.larvalabs.svgandroid) of the same lineage.
package com.applantation.android.svg;

import android.graphics.drawable.PictureDrawable;

/**
 * A parsed SVG image.
 */
public class SVG {
    private final com.larvalabs.svgandroid.SVG svg;

    SVG(com.larvalabs.svgandroid.SVG svg) {
        this.svg = svg;
    }

    public PictureDrawable createPictureDrawable() {
        return svg.getDrawable();
    }
}
