/*
 * Stand-in for the GStreamer Android runtime (not served by any registry). The media engine is
 * not rebuilt here: init only checks that it is given a Context, as the real one needs.
 */
package org.freedesktop.gstreamer;

import android.content.Context;

public class GStreamer {

    public static void init(Context context) throws Exception {
        if (context == null) {
            throw new Exception("GStreamer.init needs a Context");
        }
    }
}
