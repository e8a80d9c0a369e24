/*
 * Wraps a LibVLC player in a Weex container component. Its host FrameLayout holds a TextureView
 * for video, and any other children are raised above it. init must run first: it builds the LibVLC
 * instance, player and media from JS params, then binds the player's video output to the stored
 * SurfaceTexture in a posted runnable. The playback JS methods call straight into mMediaPlayer, so
 * they need init to have succeeded. Player events become onStateChanged, onTimeChanged,
 * onStartedRecording and onStoppedAtPath Weex events. Fullscreen moves the host view between its
 * Weex parent and the activity content view, and the code keeps the first SurfaceTexture and sets
 * it back on the TextureView when a new one becomes available.
 */
package com.kj.kjvlc;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

public class KJVLCComponent  extends WXVContainer<FrameLayout> implements TextureView.SurfaceTextureListener {
    Context mContext;
    /**
     * Wraps the most recent SurfaceTexture; each availability callback releases it and replaces
     * it.
     */
    private Surface surface;
    private FrameLayout subViewContainer;
    TextureView mTextureView;
    LibVLC mLibVLC;
    MediaPlayer mMediaPlayer;
    IVLCVout mIVLCVout;
    Media mMedia;
    android.media.MediaPlayer mMediaPlayer2;
    SurfaceView mSurfaceView;
    /**
     * Texture the VLC output is bound to. The first onSurfaceTextureAvailable after it is null
     * stores it, and init releases and clears it when it rebuilds the player.
     */
    SurfaceTexture mSurfaceTexture;
    /**
     * True from a successful requestFullScreen until the next exitFullScreen, which returns at
     * once while it is false.
     */
    boolean _isFull;
    public KJVLCComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        // Used to build LibVLC and replacement TextureViews in init, and cast to Activity for
        // fullscreen.
        mContext = context;
        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mTextureView.setLayoutParams(lp);

        // The TextureView is this FrameLayout's first child; setBringToFront raises every other
        // child above it.
        FrameLayout flContent = new FrameLayout(context);
        flContent.addView(mTextureView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        return flContent;
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A new Surface is wrapped on each callback and the one before it is released. Playback
        // renders through mSurfaceTexture, not this field.
        if(surface != null){
            surface.release();
        }
        surface = new Surface(surfaceTexture);
        // Keep the first surface texture and hand it to any later texture view
        if(mSurfaceTexture ==null){
            mSurfaceTexture =  surfaceTexture;

        }else{
            mTextureView.setSurfaceTexture(mSurfaceTexture);
        }

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

        // Null until init has created the player. After that VLC is told the new size so its
        // output matches the view, e.g. 1080x608 after a rotation.
        if(mIVLCVout !=null){
            mIVLCVout.setWindowSize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false means TextureView does not release the texture, so mSurfaceTexture stays
        // usable while the view is detached for a fullscreen move; init releases it explicitly.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {


    }


    /**
     * Raises each child except the TextureView so overlay components draw over the video. Every
     * other child must be a FrameLayout or the cast throws.
     */
    public void setBringToFront(){

        // Counting down: bringToFront moves the child to the end, past the ones still to visit.
        for(int i = getHostView().getChildCount() - 1; i >= 0; i--){
            View v = getHostView().getChildAt(i);
            if(!(v instanceof  TextureView)){
                FrameLayout fl = (FrameLayout) v;
                fl.bringToFront();
            }
        }
    }



    @JSMethod
    public void init(JSONObject params, JSCallback jsCallback){

        // Overlays are raised before setup; the rebuild path below raises them again after
        // swapping in a new TextureView.
        setBringToFront();

        String url = "";
        String urlType = "";
        JSONArray options = null;
        JSONArray mediaOption = null;


        boolean hwdecoder = false;
        boolean forced = false;



        // Reads run in order and the first exception ends them. With HWDecoder absent, get on null
        // throws, so url, urlType and both option arrays are kept but hardware decoding stays off.
        // A missing key gives null rather than throwing; a null urlType then fails at equals in
        // the next try and is reported through jsCallback.
        try {
            url = (String) params.get("url");
            urlType = (String) params.get("urlType");
            options = (JSONArray) params.get("options");
            mediaOption = (JSONArray) params.get("mediaOptions");

            JSONObject hardwareDecoder = (JSONObject) params.get("HWDecoder");
            hwdecoder = (Boolean) hardwareDecoder.get("enabled");
            forced = (Boolean) hardwareDecoder.get("force");

        }catch (Exception e){

        }

        try {
            // Tears down a player from an earlier init, the player before LibVLC. The TextureView
            // is replaced and the old texture released and cleared, so the new view's first
            // onSurfaceTextureAvailable stores a fresh one.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
                mLibVLC.release();
                mLibVLC = null;
                getHostView().removeView(mTextureView);
                mTextureView = new TextureView(mContext);
                mTextureView.setSurfaceTextureListener(this);


                getHostView().addView(mTextureView);
                mSurfaceTexture.release();
                mSurfaceTexture = null;
                // The old output is detached and dropped; a new one is fetched from the new player
                // below.
                mIVLCVout.detachViews();
                mIVLCVout = null;
                setBringToFront();
            }


            // Each entry of options is passed to LibVLC as is, e.g. "--network-caching=300"; an
            // absent array gives an empty list.
            ArrayList libOptions = new ArrayList<>();
            if (options != null) {
                for (Object option : options) {
                    libOptions.add(option);
                }
            }

            mLibVLC = new LibVLC(mContext, libOptions);

            mMediaPlayer = new MediaPlayer(mLibVLC);

            mIVLCVout = mMediaPlayer.getVLCVout();

            // Both vout surface events are ignored.
            IVLCVout.Callback callback = new IVLCVout.Callback() {
                @Override
                public void onSurfacesCreated(IVLCVout ivlcVout) {

                }

                @Override
                public void onSurfacesDestroyed(IVLCVout ivlcVout) {

                }


            };

            mIVLCVout.addCallback(callback);

            // "local" treats url as a file path; any other value is parsed as a URI, such as a
            // network stream address.
            if(urlType.equals("local")){
                mMedia = new Media(mLibVLC, url);
            }else{
                mMedia = new Media(mLibVLC, Uri.parse(url));
            }


            // Each media option must be a String, or the cast throws and init reports failure.
            if(mediaOption!=null){
                for (Object option : mediaOption) {
                    mMedia.addOption((String) option);
                }
            }

            // Both flags are false when HWDecoder was absent or incomplete.
            mMedia.setHWDecoderEnabled(hwdecoder, forced);

            mMediaPlayer.setMedia(mMedia);

            mMedia.setHWDecoderEnabled(hwdecoder, forced);

            // The local media handle is released once setMedia has handed it to the player; mMedia
            // is not read again in this file.
            mMedia.release();

            // Posted so it runs on the UI thread after the TextureView is laid out, when getWidth
            // and getHeight hold real values. The output is bound to mSurfaceTexture, then sized,
            // then attached, in that order.
            mTextureView.post(new Runnable() {
                @Override
                public void run() {
                    mIVLCVout.setVideoSurface(mSurfaceTexture);
                    mIVLCVout.setWindowSize(mTextureView.getWidth(), mTextureView.getHeight());
                    mIVLCVout.attachViews();

                }
            });


            // Every event goes to onStateChanged, which ignores types it does not map.
            // RecordChanged also goes to both recording handlers, which split on getRecording so
            // only one fires.
            mMediaPlayer.setEventListener(new MediaPlayer.EventListener() {

                @Override
                public void onEvent(MediaPlayer.Event event) {
                    onStateChanged(event);
                    if(event.type ==  MediaPlayer.Event.RecordChanged){
                        onStartedRecording(event);
                        onStoppedAtPath(event);
                    }else if(event.type == MediaPlayer.Event.TimeChanged){
                        onTimeChanged(event);
                    }

                }
            });

        } catch (Exception e) {
            // jsCallback is invoked only here, on failure, as result false plus the error message;
            // a successful init sends nothing.
            JSONObject result = new JSONObject();
            result.put("result", false);
            result.put("error", e.getLocalizedMessage());
            if(jsCallback!=null) {
                jsCallback.invokeAndKeepAlive(result);
            }
        }
    }

    /**
     * Fires onStartedRecording with an empty detail when the RecordChanged event reports recording
     * on.
     */
    public void onStartedRecording(MediaPlayer.Event event){
        boolean isRecording = event.getRecording();
        if(isRecording){

            Map<String, Object> data = new HashMap<>();
            Map<String, Object> detail = new HashMap<>();

            data.put("detail", detail);
            try {
                fireEvent("onStartedRecording", data);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Counterpart of onStartedRecording: fires only when recording is off, with detail.path set to
     * the event's record path.
     */
    public void onStoppedAtPath(MediaPlayer.Event event){
        boolean isRecording = event.getRecording();
        String path = event.getRecordPath();
        if(!isRecording){

            Map<String, Object> data = new HashMap<>();
            Map<String, Object> detail = new HashMap<>();

            detail.put("path",path);
            data.put("detail", detail);
            try {
                fireEvent("onStoppedAtPath", data);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Takes time from the event and length from the player, both in milliseconds. remainingTime is
     * time minus length, so 30000 into a 120000 media gives -90000.
     */
    public void onTimeChanged(MediaPlayer.Event event){
        long time = event.getTimeChanged();
        long length = mMediaPlayer.getLength();

        Map<String, Object> data = new HashMap<>();
        Map<String, Object> detail = new HashMap<>();

        detail.put("length", length);
        detail.put("time", time);
        detail.put("remainingTime", (time-length));

        data.put("detail", detail);
        try {
            fireEvent("onTimeChanged", data);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Maps eight event types to state names, with EndReached sent as "Ended", and fires
     * onStateChanged with detail.state. Any other type, such as TimeChanged, leaves state null and
     * fires nothing.
     */
    public void onStateChanged(MediaPlayer.Event event){

        String state = null;

        if(event.type ==  MediaPlayer.Event.Stopped){

            state = "Stopped";
        }else if(event.type == MediaPlayer.Event.Opening){

            state = "Opening";
        }else if(event.type == MediaPlayer.Event.Buffering){

            state = "Buffering";
        }else if(event.type == MediaPlayer.Event.EndReached){

            state = "Ended";
        }else if(event.type == MediaPlayer.Event.EncounteredError){

            state = "Error";
        }else if(event.type == MediaPlayer.Event.Playing){

            state = "Playing";
        }else if(event.type == MediaPlayer.Event.Paused){

            state = "Paused";
        }else if(event.type == MediaPlayer.Event.ESAdded){

            state = "ESAdded";
        }

        if(state!=null){

            Map<String, Object> data = new HashMap<>();
            Map<String, Object> detail = new HashMap<>();

            detail.put("state", state);
            data.put("detail", detail);
            try {
                fireEvent("onStateChanged", data);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Re-sends the view size to VLC after the host view has moved. It is posted so the size is
     * read after the new layout, and it needs mIVLCVout to have been set by init.
     */
    public void initTextureView(){
        mTextureView.post(new Runnable() {
            @Override
            public void run() {
                mIVLCVout.setWindowSize(mTextureView.getWidth(), mTextureView.getHeight());

            }
        });
    }

    @JSMethod
    public void requestFullScreen(JSONObject params){
        try {
            Activity activity = (Activity) mContext;
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ViewGroup contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);

            // Removal must come before addView, because a view that still has a parent cannot be
            // added to another.
            ViewGroup viewParent = (ViewGroup) getParent().getHostView();
            viewParent.removeView(getHostView());
            contentView.addView(getHostView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            initTextureView();
            setBringToFront();
            // Set last, so a failure above leaves it false and exitFullScreen then does nothing.
            _isFull = true;
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @JSMethod
    public void exitFullScreen(JSONObject params) {
        if(!_isFull){
            return;
        }

        // Cleared before the try, so even a failed restore counts as exited.
        _isFull = false;

        try {
            Activity activity = (Activity) mContext;
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            ViewGroup contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            contentView.removeView(getHostView());


            // The host view is appended to the parent's view with MATCH_PARENT frame params, not
            // at its earlier index or with its earlier layout params.
            ViewGroup viewParent = (ViewGroup) getParent().getHostView();
            viewParent.addView(getHostView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            initTextureView();
            setBringToFront();
        }catch (Exception ex){

        }
    }

    @JSMethod
    public void play(JSONObject params){
        // play, pause and stop need init to have created mMediaPlayer.
        mMediaPlayer.play();
    }

    @JSMethod
    public void isPlaying(JSCallback jsCallback){
        boolean result = mMediaPlayer.isPlaying();
        JSONObject response = new JSONObject();
        response.put("result", result);
        if(jsCallback!=null) {
            jsCallback.invokeAndKeepAlive(response);
        }
    }


    @JSMethod
    public void pause(){
        mMediaPlayer.pause();
    }

    @JSMethod
    public void stop(){
        mMediaPlayer.stop();
    }

    @JSMethod
    public void getLength(JSCallback jsCallback){
        long result = mMediaPlayer.getLength();
        JSONObject response = new JSONObject();
        response.put("result", result);
        if(jsCallback!=null) {
            jsCallback.invokeAndKeepAlive(response);
        }
    }

    @JSMethod
    public void setRate(JSONObject params){
        float rate;
        // The rate arrives as a string, e.g. "1.5" for one and a half speed. A non-numeric string
        // throws from Float.valueOf and is not caught here.
        String urate = (String) params.get("rate");
        rate = Float.valueOf(urate);
        mMediaPlayer.setRate(rate);
    }

    @JSMethod
    public void getRate(JSCallback jsCallback){
        float result = mMediaPlayer.getRate();
        JSONObject response = new JSONObject();
        response.put("result", result);
        if(jsCallback!=null) {
            jsCallback.invokeAndKeepAlive(response);
        }
    }

    @JSMethod
    public void setTime(JSONObject params){
        long time;
        // Time is a string of milliseconds, e.g. "30000" seeks to 30 s.
        String uvalue = (String) params.get("time");
        time = Long.valueOf(uvalue);
        mMediaPlayer.setTime(time);
    }

    @JSMethod
    public void getTime(JSCallback jsCallback){
        long result = mMediaPlayer.getTime();
        JSONObject response = new JSONObject();
        response.put("result", result);
        if(jsCallback!=null) {
            jsCallback.invokeAndKeepAlive(response);
        }
    }

    @JSMethod
    public void saveVideoSnapshotAt(JSONObject params){
        try {
            // Takes a snapshot of video output 0 into path; errors, including a missing path, are
            // swallowed.
            String path = (String) params.get("path");
            boolean result = mMediaPlayer.takeSnapShot(0, path, 0, 0);
            JSONObject response = new JSONObject();
            response.put("result", result);
        }catch (Exception e){

        }
    }

    @JSMethod
    public void startRecordingAtPath(JSONObject params){
        try {
            String path = (String) params.get("path");
            // The start and later stop reach JS through RecordChanged, as onStartedRecording and
            // onStoppedAtPath.
            mMediaPlayer.record(path);
        }catch (Exception e){

        }
    }

    @JSMethod
    public void stopRecording(){
        // A null path ends the recording begun by startRecordingAtPath.
        mMediaPlayer.record(null);
    }

    @JSMethod
    public void getVolume(JSCallback jsCallback){
        int result = mMediaPlayer.getVolume();
        JSONObject response = new JSONObject();
        response.put("result", result);
        if(jsCallback!=null) {
            jsCallback.invokeAndKeepAlive(response);
        }
    }

    @JSMethod
    public void setVolume(JSONObject params){
        int volume;
        // Volume is a string parsed with Integer.valueOf, e.g. "80"; a bad value throws uncaught.
        String uvolume = (String) params.get("volume");
        volume = Integer.valueOf(uvolume);
        mMediaPlayer.setVolume(volume);
    }

    @JSMethod
    public void setScale(JSONObject params){
        float scale;

        try {
            // Scale is a float in string form; a missing or bad value is swallowed by the catch.
            String uscale = (String) params.get("scale");
            scale = Float.valueOf(uscale);
            mMediaPlayer.setScale(scale);
        }catch (Exception e){

        }

    }

    @JSMethod
    public void getScale(JSCallback jsCallback){
        float result = mMediaPlayer.getScale();
        JSONObject response = new JSONObject();
        response.put("result", result);
        if(jsCallback!=null) {
            jsCallback.invokeAndKeepAlive(response);
        }
    }

    @JSMethod
    public void setAspectRatio(JSONObject params){

        try {
            // The aspect ratio string goes to VLC as given, e.g. "16:9".
            String aspectRatio = (String) params.get("aspectRatio");
            mMediaPlayer.setAspectRatio(aspectRatio);
        }catch (Exception e){

        }

    }

    @JSMethod
    public void getAspectRatio(JSCallback jsCallback){
        String result = mMediaPlayer.getAspectRatio();
        JSONObject response = new JSONObject();
        response.put("result", result);
        if(jsCallback!=null) {
            jsCallback.invokeAndKeepAlive(response);
        }
    }

    @JSMethod
    public void getAudioTracks(JSCallback jsCallback){
        // The track description array is put in the response as the player returns it.
        MediaPlayer.TrackDescription[] result = mMediaPlayer.getAudioTracks();
        JSONObject response = new JSONObject();
        response.put("result", result);
        if(jsCallback!=null) {
            jsCallback.invokeAndKeepAlive(response);
        }
    }

    @JSMethod
    public void getAudioTracksCount(JSCallback jsCallback){
        int result = mMediaPlayer.getAudioTracksCount();
        JSONObject response = new JSONObject();
        response.put("result", result);
        if(jsCallback!=null) {
            jsCallback.invokeAndKeepAlive(response);
        }
    }

    @JSMethod
    public void getAudioTrack(JSCallback jsCallback){
        int result = mMediaPlayer.getAudioTrack();
        JSONObject response = new JSONObject();
        response.put("result", result);
        if(jsCallback!=null) {
            jsCallback.invokeAndKeepAlive(response);
        }
    }

    @JSMethod
    public void setAudioTrack(JSONObject params){
        try {
            String uid = (String) params.get("id");
            // id is a string parsed to an int track id, as listed by getAudioTracks; parse errors
            // are swallowed.
            mMediaPlayer.setAudioTrack(Integer.valueOf(uid));
        }catch (Exception e){

        }

    }

    @JSMethod
    public void getSpuTracks(JSCallback jsCallback){
        MediaPlayer.TrackDescription[] result = mMediaPlayer.getSpuTracks();
        JSONObject response = new JSONObject();
        response.put("result", result);
        if(jsCallback!=null) {
            jsCallback.invokeAndKeepAlive(response);
        }
    }

    @JSMethod
    public void getSpuTracksCount(JSCallback jsCallback){
        int result = mMediaPlayer.getSpuTracksCount();
        JSONObject response = new JSONObject();
        response.put("result", result);
        if(jsCallback!=null) {
            jsCallback.invokeAndKeepAlive(response);
        }
    }

    @JSMethod
    public void getSpuTrack(JSCallback jsCallback){
        int result = mMediaPlayer.getSpuTrack();
        JSONObject response = new JSONObject();
        response.put("result", result);
        if(jsCallback!=null) {
            jsCallback.invokeAndKeepAlive(response);
        }
    }

    @JSMethod
    public void setSpuTrack(JSONObject params){
        try {
            String uid = (String) params.get("id");
            // Same as setAudioTrack, for subtitle tracks listed by getSpuTracks.
            mMediaPlayer.setSpuTrack(Integer.valueOf(uid));
        }catch (Exception e){

        }

    }

    @JSMethod
    public void getVideoTracks(JSCallback jsCallback){
        MediaPlayer.TrackDescription[] result = mMediaPlayer.getVideoTracks();
        JSONObject response = new JSONObject();
        response.put("result", result);
        if(jsCallback!=null) {
            jsCallback.invokeAndKeepAlive(response);
        }
    }

    @JSMethod
    public void getVideoTracksCount(JSCallback jsCallback){
        int result = mMediaPlayer.getVideoTracksCount();
        JSONObject response = new JSONObject();
        response.put("result", result);
        if(jsCallback!=null) {
            jsCallback.invokeAndKeepAlive(response);
        }
    }

    @JSMethod
    public void getVideoTrack(JSCallback jsCallback){
        int result = mMediaPlayer.getVideoTrack();
        JSONObject response = new JSONObject();
        response.put("result", result);
        if(jsCallback!=null) {
            jsCallback.invokeAndKeepAlive(response);
        }
    }

    @JSMethod
    public void setVideoTrack(JSONObject params){
        try {
            String uid = (String) params.get("id");
            // Same as setAudioTrack, for video tracks listed by getVideoTracks.
            mMediaPlayer.setVideoTrack(Integer.valueOf(uid));
        }catch (Exception e){

        }
    }

    @Override
    public void onActivityStop() {
        super.onActivityStop();

    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();

    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();

    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // As in init, the player is released before the LibVLC instance it was built from.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mLibVLC.release();
            mLibVLC = null;
        }

    }

}
