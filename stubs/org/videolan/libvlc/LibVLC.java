// Stand-in for LibVLC's engine instance; the native engine isn't loaded, so options are not read.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
