package com.rentevio.smartclass.student.live;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManagerImpl;

import com.rentevio.smartclass.student.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test support for the live players: an H.264 decoder that records the frames and the surface it
 * is given, the surface the window system hands a TextureView, the floating media button.
 */
final class LivePlayers {
    /** the frames fed to the decoder, in order */
    final List<byte[]> decoded = new CopyOnWriteArrayList<>();
    /** the output surface of each decoder configured */
    final List<Surface> surfaces = new CopyOnWriteArrayList<>();
    /** makes the decoder fail on the next frame */
    volatile boolean broken;

    LivePlayers() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        if (broken) {
                            throw new IllegalStateException("broken stream");
                        }
                        byte[] b = new byte[in.remaining()];
                        in.get(b);
                        decoded.add(b);
                        out.put(b);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        surfaces.add(surface);
                    }
                }));
    }

    /** Gives the player's TextureView its surface, as the window system does once it is drawn. */
    static SurfaceTexture showSurface(Activity player) {
        TextureView view = player.findViewById(R.id.textureView);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
        return texture;
    }

    /** The floating button of the MediaWindow, or null while none is shown. */
    static View mediaButton() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl wm = Shadow.extract((WindowManagerImpl) app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            View button = v.findViewById(R.id.mediaButton);
            if (button != null) {
                return button;
            }
        }
        return null;
    }
}
