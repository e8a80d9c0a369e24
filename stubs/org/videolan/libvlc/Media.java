// Stand-in for LibVLC's Media: the local file it names and the subtitle files its options add.
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Media {
    /** The file to play, or null for a stream, which the stand-in cannot open. */
    final File mFile;
    final List<File> mSubtitles = new ArrayList<>();

    public Media(LibVLC libVLC, String path) {
        mFile = new File(path);
    }

    public Media(LibVLC libVLC, Uri uri) {
        mFile = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
    }

    /**
     * Other options are dropped here; LibVLC passes every option on.
     */
    public void addOption(String option) {
        if (option.startsWith(":sub-file=") && new File(option.substring(10)).isFile()) {
            mSubtitles.add(new File(option.substring(10)));
        }
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void release() {
    }
}
