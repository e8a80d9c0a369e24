// Stand-in for LibVLC's MediaPlayer: plays what the JDK can read of a local file (javax.sound.sampled
// for audio, javax.imageio for a picture) and sends its events at once, on the calling thread.
package org.videolan.libvlc;

import org.videolan.libvlc.interfaces.IVLCVout;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class MediaPlayer {
    public static class Event {
        public static final int Opening = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int EndReached = 6;
        public static final int EncounteredError = 7;
        public static final int TimeChanged = 8;
        public static final int ESAdded = 9;
        public static final int RecordChanged = 10;

        public final int type;
        private final long mTime;
        private final boolean mRecording;
        private final String mRecordPath;

        Event(int type, long time, boolean recording, String recordPath) {
            this.type = type;
            mTime = time;
            mRecording = recording;
            mRecordPath = recordPath;
        }

        public long getTimeChanged() {
            return mTime;
        }

        public boolean getRecording() {
            return mRecording;
        }

        public String getRecordPath() {
            return mRecordPath;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final VLCVout mVout = new VLCVout();
    private Media mMedia;
    private EventListener mListener;
    private boolean mOpened;
    private boolean mPlaying;
    private long mTime;
    private long mLength;
    private BufferedImage mPicture;
    private String mRecordFolder;
    private float mRate = 1;
    private int mVolume = 100;
    private float mScale;
    private String mAspectRatio;
    private TrackDescription[] mAudioTracks = new TrackDescription[0];
    private TrackDescription[] mSpuTracks = new TrackDescription[0];
    private TrackDescription[] mVideoTracks = new TrackDescription[0];
    private int mAudioTrack = -1;
    private int mSpuTrack = -1;
    private int mVideoTrack = -1;

    /**
     * The engine argument is ignored and nothing native is created, whereas LibVLC's constructor
     * builds a native player for that engine.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setMedia(Media media) {
        mMedia = media;
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * Here this only stops playing and drops the listener, and the object stays usable. LibVLC's
     * release frees the native player.
     */
    public void release() {
        mPlaying = false;
        mListener = null;
    }

    public void play() {
        boolean opening = !mOpened;
        if (opening) {
            send(Event.Opening);
            if (!open()) {
                send(Event.EncounteredError);
                return;
            }
            send(Event.Buffering);
        }
        mPlaying = true;
        send(Event.Playing);
        if (opening) {
            for (int i = 0; i < mAudioTracks.length + mSpuTracks.length + mVideoTracks.length; i++) {
                send(Event.ESAdded);
            }
        }
    }

    /** Reads the media's file: an audio track with its length, a video track of a picture's size, a subtitle track a sub-file. */
    private boolean open() {
        File file = mMedia == null ? null : mMedia.mFile;
        if (file == null || !file.isFile()) {
            return false;
        }
        mLength = 0;
        mAudioTracks = new TrackDescription[0];
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            mLength = (long) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
            mAudioTracks = new TrackDescription[]{new TrackDescription(0, format.getType() + " " + format.getFormat())};
        } catch (UnsupportedAudioFileException | IOException e) {
        }
        try {
            mPicture = ImageIO.read(file);
        } catch (IOException e) {
            mPicture = null;
        }
        mVideoTracks = mPicture == null ? new TrackDescription[0]
                : new TrackDescription[]{new TrackDescription(0, mPicture.getWidth() + "x" + mPicture.getHeight())};
        mSpuTracks = new TrackDescription[mMedia.mSubtitles.size()];
        for (int i = 0; i < mSpuTracks.length; i++) {
            mSpuTracks[i] = new TrackDescription(i, mMedia.mSubtitles.get(i).getName());
        }
        mAudioTrack = first(mAudioTracks);
        mSpuTrack = first(mSpuTracks);
        mVideoTrack = first(mVideoTracks);
        mTime = 0;
        mOpened = mAudioTracks.length + mVideoTracks.length > 0;
        return mOpened;
    }

    private static int first(TrackDescription[] tracks) {
        return tracks.length > 0 ? tracks[0].id : -1;
    }

    private static boolean has(TrackDescription[] tracks, int id) {
        for (TrackDescription track : tracks) {
            if (track.id == id) {
                return true;
            }
        }
        return false;
    }

    private void send(int type) {
        send(new Event(type, mTime, mRecordFolder != null, null));
    }

    private void send(Event event) {
        if (mListener != null) {
            mListener.onEvent(event);
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void pause() {
        mPlaying = false;
        send(Event.Paused);
    }

    public void stop() {
        mPlaying = false;
        mOpened = false;
        mTime = 0;
        send(Event.Stopped);
    }

    public long getLength() {
        return mLength;
    }

    public long getTime() {
        return mTime;
    }

    /**
     * Time in this stub moves only through this call, and reaching the length ends playback at
     * once. In LibVLC, time advances and TimeChanged and EndReached events follow as playback
     * runs.
     */
    public void setTime(long time) {
        mTime = time;
        send(Event.TimeChanged);
        if (mLength > 0 && time >= mLength) {
            mPlaying = false;
            mOpened = false;
            send(Event.EndReached);
        }
    }

    public float getRate() {
        return mRate;
    }

    public void setRate(float rate) {
        mRate = rate;
    }

    public int getVolume() {
        return mVolume;
    }

    public void setVolume(int volume) {
        mVolume = volume;
    }

    public float getScale() {
        return mScale;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    public String getAspectRatio() {
        return mAspectRatio;
    }

    public void setAspectRatio(String aspectRatio) {
        mAspectRatio = aspectRatio;
    }

    /** Writes the current picture as a PNG at path, scaled when width and height aren't 0. */
    public boolean takeSnapShot(int num, String path, int width, int height) {
        if (!mOpened || mPicture == null) {
            return false;
        }
        BufferedImage picture = mPicture;
        if (width != 0 && height != 0) {
            picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = picture.createGraphics();
            graphics.drawImage(mPicture, 0, 0, width, height, null);
            graphics.dispose();
        }
        try {
            return ImageIO.write(picture, "png", new File(path));
        } catch (IOException e) {
            return false;
        }
    }

    /** Starts recording into a folder while playing; null stops and writes the played file there. */
    public boolean record(String directory) {
        if (directory == null) {
            if (mRecordFolder == null) {
                return false;
            }
            File copy = new File(mRecordFolder, mMedia.mFile.getName());
            mRecordFolder = null;
            try {
                Files.copy(mMedia.mFile.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                return false;
            }
            send(new Event(Event.RecordChanged, mTime, false, copy.getPath()));
            return true;
        }
        if (!mPlaying || !new File(directory).isDirectory()) {
            return false;
        }
        mRecordFolder = directory;
        send(Event.RecordChanged);
        return true;
    }

    public TrackDescription[] getAudioTracks() {
        return mAudioTracks;
    }

    public int getAudioTracksCount() {
        return mAudioTracks.length;
    }

    public int getAudioTrack() {
        return mAudioTrack;
    }

    public boolean setAudioTrack(int index) {
        if (!has(mAudioTracks, index)) {
            return false;
        }
        mAudioTrack = index;
        return true;
    }

    public TrackDescription[] getSpuTracks() {
        return mSpuTracks;
    }

    public int getSpuTracksCount() {
        return mSpuTracks.length;
    }

    public int getSpuTrack() {
        return mSpuTrack;
    }

    public boolean setSpuTrack(int index) {
        if (!has(mSpuTracks, index)) {
            return false;
        }
        mSpuTrack = index;
        return true;
    }

    public TrackDescription[] getVideoTracks() {
        return mVideoTracks;
    }

    public int getVideoTracksCount() {
        return mVideoTracks.length;
    }

    public int getVideoTrack() {
        return mVideoTrack;
    }

    public boolean setVideoTrack(int index) {
        if (!has(mVideoTracks, index)) {
            return false;
        }
        mVideoTrack = index;
        return true;
    }
}
