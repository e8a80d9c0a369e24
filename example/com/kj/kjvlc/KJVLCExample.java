/*
 * Runs KJVLCComponent by hand from a text file of calls, printing whatever comes back. The test
 * builds the host page inside a Robolectric Activity and adds the player and one child container
 * to it. It then calls the player's script methods one line at a time by reflection. After setup
 * and after each call, draw hands every new TextureView one SurfaceTexture, and the main Looper is
 * idled so that work the player posted runs before the next line. Events, callback answers and the
 * host view's place and children are all written to standard output.
 */
package com.kj.kjvlc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The host's part, and no more: a page in a Robolectric Activity holds the player with one child
 * container over the video, and each line of the calls file goes to the player's @JSMethod of that
 * name, as a page's script calls it. Run: mvn -q test -Dtest=KJVLCExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class KJVLCExample {

    /** A page element with a FrameLayout host, such as a div. */
    static class Container extends WXVContainer<FrameLayout> {
        /**
         * The host view is created at once, because addChild puts the child's host view into the
         * parent's, and a container without a view would add null there.
         */
        Container(WXSDKInstance instance, WXVContainer parent) {
            super(instance, parent, new BasicComponentData("div", "div"));
            createView();
        }

        @Override
        protected FrameLayout initComponentHostView(Context context) {
            return new FrameLayout(context);
        }
    }

    /**
     * Holds the texture views that draw has already served, so that repeated draws after each call
     * reach only views the player has newly made.
     */
    private final Set<View> mSeen = new HashSet<>();

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        // With no -Dcalls property the test prints usage and returns, so it passes without doing
        // anything.
        if (calls == null) {
            System.out.println("usage: mvn -q test -Dtest=KJVLCExample -Dcalls=FILE");
            System.out.println("FILE: one call a line, the method's name and its JSON argument, e.g. init {\"url\":\"/tmp/tone.wav\",\"urlType\":\"local\"}");
            return;
        }
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Prints each event the player fires, with its data serialised as JSON, because the base
        // fireEvent does nothing.
        WXSDKInstance instance = new WXSDKInstance(activity) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> data) {
                System.out.println("event " + type + " " + JSON.toJSONString(data));
            }
        };
        Container page = new Container(instance, null);
        activity.setContentView(page.getHostView());
        // The player builds its view before it joins the page, and the overlay is added after
        // that, so the overlay goes in after the player's own TextureView.
        KJVLCComponent player = new KJVLCComponent(instance, page, new BasicComponentData("vlc", "kjvlc"));
        player.createView();
        page.addChild(player);
        player.addChild(new Container(instance, player));
        // Runs whatever setup posted to the main thread before the first texture is handed over.
        shadowOf(Looper.getMainLooper()).idle();
        draw(player);

        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so a calls file can carry notes.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splits on the first run of whitespace only: "init {\"url\": \"/tmp/a.wav\"}" gives
            // the name "init" and the whole JSON text, spaces included.
            String[] parts = line.split("\\s+", 2);
            final String name = parts[0];
            try {
                Method method = find(name);
                Object[] values = new Object[method.getParameterCount()];
                for (int i = 0; i < values.length; i++) {
                    // Each JSCallback parameter gets a callback that prints "name -> answer".
                    // Every other parameter gets the parsed JSON, or an empty JSONObject when the
                    // line holds only a name.
                    if (method.getParameterTypes()[i] == JSCallback.class) {
                        values[i] = new JSCallback() {
                            @Override
                            public void invoke(Object data) {
                                System.out.println(name + " -> " + JSON.toJSONString(data));
                            }

                            @Override
                            public void invokeAndKeepAlive(Object data) {
                                invoke(data);
                            }
                        };
                    } else {
                        values[i] = parts.length > 1 ? JSON.parseObject(parts[1]) : new JSONObject();
                    }
                }
                // A texture view that the call created gets its texture before the Looper runs the
                // posted work.
                method.invoke(player, values);
                draw(player);
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Exception e) {
                // An exception thrown inside the player is unwrapped from
                // InvocationTargetException so that its own message prints. An unknown name or bad
                // JSON prints as is, and the loop goes on to the next line.
                System.out.println(name + " threw " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
            StringBuilder children = new StringBuilder();
            for (int i = 0; i < player.getHostView().getChildCount(); i++) {
                children.append(' ').append(player.getHostView().getChildAt(i).getClass().getSimpleName());
            }
            // Prints "page:" while the host view still sits in the page, and "full screen:"
            // otherwise, then the class name of each child, e.g. "view page: TextureView
            // FrameLayout".
            System.out.println("view " + (player.getHostView().getParent() == page.getHostView() ? "page:" : "full screen:") + children);
        }
    }

    private static Method find(String name) throws NoSuchMethodException {
        for (Method method : KJVLCComponent.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** As the display does when it first draws a texture view: hands it a new SurfaceTexture. */
    private void draw(KJVLCComponent player) {
        for (int i = 0; i < player.getHostView().getChildCount(); i++) {
            View child = player.getHostView().getChildAt(i);
            // The add call returns false for a view already in the set, so each TextureView gets
            // exactly one texture, at whatever size it has at that moment.
            if (child instanceof TextureView && mSeen.add(child)) {
                ((TextureView) child).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), child.getWidth(), child.getHeight());
            }
        }
    }
}
