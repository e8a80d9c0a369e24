/*
 * Tests KJVLCComponent in Robolectric against the stub player. setUp builds a page that holds the
 * component and one overlay container. It also records, in order, each fired event and the detail
 * that came with it. A shared callback keeps the last answer in mAnswer. Helpers write a
 * one-second WAV file and a 4x3 PNG into a temporary folder, which the stub player reads as an
 * audio track and a video track. texture() stands in for the display by calling the texture view's
 * listener directly.
 */
package com.kj.kjvlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCVout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@RunWith(RobolectricTestRunner.class)
public class KJVLCComponentTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Activity mActivity;
    private WXSDKInstance mInstance;
    private WXVContainer<FrameLayout> mPage;
    private KJVLCComponent mComponent;
    private WXVContainer<FrameLayout> mOverlay;
    /** Event types in order, with onStateChanged given as its state. */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Keeps only the latest detail for each event type; a later event of the same type overwrites
     * it.
     */
    private final Map<String, Map<String, Object>> mDetails = new HashMap<>();
    /**
     * Receives whatever either callback method is given. Tests set it back to null to tell whether
     * an answer came.
     */
    private Object mAnswer;
    private final JSCallback mCallback = new JSCallback() {
        @Override
        public void invoke(Object data) {
            mAnswer = data;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            mAnswer = data;
        }
    };

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
        mInstance = new WXSDKInstance(mActivity) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> data) {
                // Assumes every event the component fires carries a "detail" map; for
                // onStateChanged that map holds the "state" string.
                Map<String, Object> detail = (Map<String, Object>) data.get("detail");
                mEvents.add(type.equals("onStateChanged") ? (String) detail.get("state") : type);
                mDetails.put(type, detail);
            }
        };
        mPage = container(mInstance, null);
        mActivity.setContentView(mPage.getHostView());
        mComponent = new KJVLCComponent(mInstance, mPage, new BasicComponentData("vlc", "kjvlc"));
        mComponent.createView();
        mPage.addChild(mComponent);
        mOverlay = container(mInstance, mComponent);
        mComponent.addChild(mOverlay);
    }

    /**
     * createView runs before the container is returned, so its host view exists when a parent adds
     * it.
     */
    private static WXVContainer<FrameLayout> container(WXSDKInstance instance, WXVContainer parent) {
        WXVContainer<FrameLayout> container = new WXVContainer<FrameLayout>(instance, parent, new BasicComponentData("div", "div")) {
            @Override
            protected FrameLayout initComponentHostView(Context context) {
                return new FrameLayout(context);
            }
        };
        container.createView();
        return container;
    }

    private File wav() throws Exception {
        File file = new File(mFolder.getRoot(), "tone.wav");
        // 8000 Hz, 8-bit, mono, signed, little-endian, 8000 silent frames: the stub works out 8000
        // * 1000 / 8000 = 1000 ms of length. The file is those 8000 bytes plus the WAV header.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), format, 8000), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    private File png() throws Exception {
        File file = new File(mFolder.getRoot(), "picture.png");
        // A black 4x3 picture, which the stub reports as one video track named "4x3" and no audio
        // track.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Hands the texture view a new texture, as the display does once it draws the view. */
    private SurfaceTexture texture() {
        return texture(new SurfaceTexture(0));
    }

    private SurfaceTexture texture(SurfaceTexture texture) {
        mComponent.mTextureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 240);
        return texture;
    }

    private void init(String params) {
        mComponent.init(JSON.parseObject(params), mCallback);
        // Idles the main Looper so that work init posted has run before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(File file, String more) {
        // more is a JSON fragment that begins with a comma and is spliced inside the object, e.g.
        // ", \"mediaOptions\": [3]".
        init("{\"url\": \"" + file.getPath() + "\", \"urlType\": \"local\"" + more + "}");
    }

    private Object result(String method) throws Exception {
        // Only getters that take a single JSCallback fit this helper. The answer must be a
        // JSONObject, and the value under "result" is returned.
        KJVLCComponent.class.getMethod(method, JSCallback.class).invoke(mComponent, mCallback);
        return ((JSONObject) mAnswer).get("result");
    }

    private static JSONObject args(String json) {
        return JSON.parseObject(json);
    }

    @Test
    public void hostViewIsFrameLayoutHoldingTextureView() {
        assertTrue(mComponent.getHostView() instanceof FrameLayout);
        assertTrue(mComponent.getHostView().getChildAt(0) instanceof TextureView);
    }

    @Test
    public void initOpensUriWithOptionsAndHardwareDecoder() throws Exception {
        File subtitles = mFolder.newFile("tone.srt");
        init("{\"url\": \"file://" + wav().getPath() + "\", \"urlType\": \"uri\", \"options\": [\"--no-audio-time-stretch\"],"
                + " \"mediaOptions\": [\":sub-file=" + subtitles.getPath() + "\"], \"HWDecoder\": {\"enabled\": true, \"force\": false}}");
        mComponent.play(null);
        // No non-null answer reached the callback through the init or the play.
        assertNull(mAnswer);
        assertEquals(Arrays.asList("Opening", "Buffering", "Playing", "ESAdded", "ESAdded"), mEvents);
        assertEquals(1, result("getSpuTracksCount"));
    }

    @Test
    public void initFailuresReachTheCallback() throws Exception {
        texture();
        // The urlType key is missing, so the answer is result false with an "error" key.
        init("{\"url\": \"" + wav().getPath() + "\"}");
        assertEquals(false, ((JSONObject) mAnswer).get("result"));
        assertTrue(((JSONObject) mAnswer).containsKey("error"));

        mAnswer = null;
        // A number in mediaOptions, where strings are expected, also makes init fail with result
        // false.
        open(wav(), ", \"mediaOptions\": [3]");
        assertEquals(false, ((JSONObject) mAnswer).get("result"));
    }

    @Test
    public void missingHardwareDecoderKeepsUrlAndOptions() throws Exception {
        File subtitles = mFolder.newFile("tone.srt");
        open(wav(), ", \"mediaOptions\": [\":sub-file=" + subtitles.getPath() + "\"]");
        mComponent.play(null);
        assertNull(mAnswer);
        assertEquals(1, result("getSpuTracksCount"));
    }

    @Test
    public void secondInitReplacesTextureViewAndReleasesFirstTexture() throws Exception {
        final boolean[] released = {false};
        // The subclass records the call to release, to show that the texture held before a second
        // init gets released when the view is replaced.
        texture(new SurfaceTexture(0) {
            @Override
            public void release() {
                released[0] = true;
            }
        });
        open(wav(), "");
        TextureView old = mComponent.mTextureView;
        open(wav(), "");
        assertNotSame(old, mComponent.mTextureView);
        // -1 means the old texture view is no longer a child of the host.
        assertEquals(-1, mComponent.getHostView().indexOfChild(old));
        assertTrue(released[0]);
        SurfaceTexture second = texture();
        // The texture handed to the new view becomes the component's current texture.
        assertSame(second, mComponent.mSurfaceTexture);
    }

    @Test
    public void surfaceKeepsFirstTextureAndPassesSizeAfterInit() throws Exception {
        SurfaceTexture first = texture();
        // A size change reported before init. After init the output gets the first texture, and
        // its width equals the texture view's own width rather than the 640 reported.
        mComponent.onSurfaceTextureSizeChanged(first, 640, 360);
        open(wav(), "");
        VLCVout vout = (VLCVout) mComponent.mIVLCVout;
        assertSame(first, vout.mSurfaceTexture);
        assertEquals(mComponent.mTextureView.getWidth(), vout.mWidth);

        // A second texture arriving later is not taken up: the component keeps the first one and
        // sets it back on the view.
        texture();
        assertSame(first, mComponent.mSurfaceTexture);
        assertSame(first, mComponent.mTextureView.getSurfaceTexture());
        mComponent.mTextureView.getSurfaceTextureListener().onSurfaceTextureSizeChanged(first, 640, 360);
        // Size changes after init are passed on to the video output.
        assertEquals(640, vout.mWidth);
        assertEquals(360, vout.mHeight);
    }

    @Test
    public void playPauseStopAndIsPlaying() throws Exception {
        open(wav(), "");
        mComponent.play(null);
        assertEquals(true, result("isPlaying"));
        mComponent.pause();
        assertEquals(false, result("isPlaying"));
        mComponent.play(null);
        mComponent.stop();
        assertEquals(false, result("isPlaying"));
    }

    @Test
    public void stateEventsFollowThePlayer() throws Exception {
        texture();
        open(wav(), "");
        mComponent.play(null);
        mComponent.pause();
        mComponent.stop();
        // Only the audio track exists, so ESAdded comes once. Paused and Stopped appear as state
        // names.
        assertEquals(Arrays.asList("Opening", "Buffering", "Playing", "ESAdded", "Paused", "Stopped"), mEvents);

        mEvents.clear();
        // After stop the stub treats the media as closed, so play opens it again and Opening
        // repeats. Seeking to 1000, which is not below the 1000 ms length, gives onTimeChanged and
        // then Ended.
        mComponent.play(null);
        mComponent.setTime(args("{\"time\": \"1000\"}"));
        assertEquals(Arrays.asList("Opening", "Buffering", "Playing", "ESAdded", "onTimeChanged", "Ended"), mEvents);

        mEvents.clear();
        open(new File(mFolder.getRoot(), "missing.wav"), "");
        mComponent.play(null);
        // A missing file stops after Opening with Error; there is no Buffering or Playing.
        assertEquals(Arrays.asList("Opening", "Error"), mEvents);
    }

    @Test
    public void timeLengthAndRemainingTime() throws Exception {
        open(wav(), "");
        mComponent.play(null);
        assertEquals(1000L, result("getLength"));
        mComponent.setTime(args("{\"time\": \"400\"}"));
        assertEquals(400L, result("getTime"));
        Map<String, Object> detail = mDetails.get("onTimeChanged");
        assertEquals(400L, detail.get("time"));
        assertEquals(1000L, detail.get("length"));
        // remainingTime here is time minus length: 400 - 1000 = -600.
        assertEquals(-600L, detail.get("remainingTime"));
    }

    @Test
    public void rateAndVolumeFromStrings() throws Exception {
        open(wav(), "");
        // Both arguments arrive as strings and are parsed: "1.5" becomes the rate 1.5f and "80"
        // becomes the volume 80.
        mComponent.setRate(args("{\"rate\": \"1.5\"}"));
        mComponent.setVolume(args("{\"volume\": \"80\"}"));
        assertEquals(1.5f, result("getRate"));
        assertEquals(80, result("getVolume"));
    }

    @Test
    public void scaleAndAspectRatio() throws Exception {
        open(wav(), "");
        mComponent.setScale(args("{\"scale\": \"2\"}"));
        mComponent.setAspectRatio(args("{\"aspectRatio\": \"16:9\"}"));
        assertEquals(2f, result("getScale"));
        assertEquals("16:9", result("getAspectRatio"));
    }

    @Test
    public void tracksOfEachKind() throws Exception {
        File subtitles = mFolder.newFile("picture.srt");
        open(png(), ", \"mediaOptions\": [\":sub-file=" + subtitles.getPath() + "\"]");
        mComponent.play(null);
        assertEquals(1, result("getVideoTracksCount"));
        assertEquals(0, result("getVideoTrack"));
        assertEquals("4x3", JSON.parseArray(JSON.toJSONString(result("getVideoTracks"))).getJSONObject(0).get("name"));
        assertEquals(0, result("getAudioTracksCount"));
        assertEquals(0, ((Object[]) result("getAudioTracks")).length);
        mComponent.setAudioTrack(args("{\"id\": \"0\"}"));
        // The picture has no audio track, so id 0 is refused and the audio track stays at -1.
        assertEquals(-1, result("getAudioTrack"));
        // There is no subtitle track with id -1, so the first track, id 0, stays selected.
        mComponent.setSpuTrack(args("{\"id\": \"-1\"}"));
        assertEquals(1, ((Object[]) result("getSpuTracks")).length);
        assertEquals(0, result("getSpuTrack"));
        mComponent.setVideoTrack(args("{\"id\": \"0\"}"));
        assertEquals(0, result("getVideoTrack"));
    }

    @Test
    public void snapshotWritesPicture() throws Exception {
        open(png(), "");
        mComponent.play(null);
        File shot = new File(mFolder.getRoot(), "shot.png");
        mComponent.saveVideoSnapshotAt(args("{\"path\": \"" + shot.getPath() + "\"}"));
        // The snapshot comes out at the picture's own 4-pixel width, so it was not scaled.
        assertEquals(4, ImageIO.read(shot).getWidth());
    }

    @Test
    public void recordingFiresOneEventEachWay() throws Exception {
        open(wav(), "");
        mComponent.play(null);
        File folder = mFolder.newFolder("records");
        mEvents.clear();
        mComponent.startRecordingAtPath(args("{\"path\": \"" + folder.getPath() + "\"}"));
        assertEquals(Arrays.asList("onStartedRecording"), mEvents);
        mComponent.stopRecording();
        assertEquals(Arrays.asList("onStartedRecording", "onStoppedAtPath"), mEvents);
        String path = (String) mDetails.get("onStoppedAtPath").get("path");
        // The copy is the played WAV: 8000 one-byte samples plus a 44-byte header gives 8044.
        assertEquals(8044, new File(path).length());
    }

    @Test
    public void fullScreenMovesHostAndBack() throws Exception {
        open(wav(), "");
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        mComponent.requestFullScreen(null);
        // Idled before checking, in case the move to full screen is posted rather than done at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(content, mComponent.getHostView().getParent());
        assertTrue((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        mComponent.exitFullScreen(null);
        // Exiting puts the host view back into the page and clears the window's full-screen flag.
        assertSame(mPage.getHostView(), mComponent.getHostView().getParent());
        assertEquals(0, mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void exitFullScreenWithoutRequestDoesNothing() {
        // The flag is set without any request, so exitFullScreen must leave a window it did not
        // change as it was.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mComponent.exitFullScreen(null);
        assertTrue((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void overlaysStayAboveTheVideo() throws Exception {
        WXVContainer<FrameLayout> second = container(mInstance, mComponent);
        mComponent.addChild(second);
        texture();
        open(wav(), "");
        open(wav(), "");
        FrameLayout host = mComponent.getHostView();
        // After two texture-view replacements and the move to full screen, the texture view stays
        // at index 0, below both overlay containers.
        assertSame(mComponent.mTextureView, host.getChildAt(0));
        mComponent.requestFullScreen(null);
        assertSame(mComponent.mTextureView, host.getChildAt(0));
    }

    @Test
    public void activityDestroyReleasesThePlayer() throws Exception {
        open(wav(), "");
        mComponent.play(null);
        MediaPlayer player = mComponent.mMediaPlayer;
        mComponent.onActivityDestroy();
        // The stub's release and stop both clear isPlaying, so this shows that destroying the
        // activity reached one of them.
        assertFalse(player.isPlaying());
    }
}
