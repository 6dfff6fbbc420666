/*
 * Plays a live H.264 screen-cast stream full screen on a TextureView. The stream arrives through
 * the remote control's MiracastLiveEventHandler: this activity registers as its listener when it
 * creates a LivePlayer. onMiracastConfig then starts the decoder and queues the codec
 * configuration buffers, and onRecvMiracastData queues the data packets that follow. LivePlayer
 * owns the decoder and a worker thread that drains the packet queue into it and renders output
 * onto a Surface built from the view's texture. start() creates the player once a texture exists,
 * and stopPlayback() on pause or texture loss tears it down and releases the Surface. The back and
 * volume keys are swallowed.
 */
package com.rentevio.smartclass.student.live;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.media.HVDecoder;
import com.rentevio.smartclass.BaseActivity;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.YKStudent;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MiracastLiveActivity extends BaseActivity implements TextureView.SurfaceTextureListener,
        OnMiracastLiveListener {
    private static final String TAG = "MiracastLiveActivity";
    // 悬浮窗权限请求码
    private static final int REQUEST_CODE_OVERLAY_PERMISSION = 1;

    /**
     * Intent extra key for the cast source's name, which is shown in the description line.
     */
    static final String SOURCE_NAME = "name";

    private TextureView textureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideNavigation();
        setContentView(R.layout.student__activity_live);

        // 显示描述信息
        String description = getIntent().getStringExtra(SOURCE_NAME);
        showMediaDescription(description);

        textureView = findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(this);

        if (MiracastLiveEventHandler.TOOLS_ENABLED) {
            // The cast tool, a floating button (MediaWindow), needs the overlay permission.
            requestOverlayPermission();
        }
    }

    private void showMediaDescription(String description) {
        // Nothing is shown for a null or empty name. The span covers only the name: for "Room 3",
        // characters 0 to 5 turn green and the appended resource text keeps its default color.
        if (!TextUtils.isEmpty(description)) {
            String text = description + getString(com.rentevio.smartclass.core.R.string.core__toast_media_source_desc);
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            builder.setSpan(new ForegroundColorSpan(Color.GREEN), 0, description.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            TextView tvDes = findViewById(R.id.description);
            tvDes.setVisibility(View.VISIBLE);
            tvDes.setText(builder);
        }
    }

    private void requestOverlayPermission() {
        // Asks only on API 23 and later, where Settings.canDrawOverlays exists, and only while the
        // permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"
                    + getPackageName()));
            startActivityForResult(i, REQUEST_CODE_OVERLAY_PERMISSION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_OVERLAY_PERMISSION: {
                // If the permission is still denied after returning from the settings screen, a
                // toast is shown and the request runs again two seconds later, so it keeps
                // repeating until the permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, R.string.student__toast_alert_permission_denied, Toast.LENGTH_SHORT).show();
                    runOnUiThreadDelayed(() -> handleTaskInForeground(MiracastLiveActivity.this::requestOverlayPermission), 2000);
                } else {
                    Log.e(TAG, "内部错误");
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener so no texture callbacks reach the destroyed activity.
        textureView.setSurfaceTextureListener(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed, so they have no effect in this screen.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    private Surface surface;
    private LivePlayer livePlayer;
    private SurfaceTexture surfaceTexture;

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The texture is kept so that start() can build a Surface from it, both now and after a
        // later resume.
        surfaceTexture = surface;
        // 开始播放
        start();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // 停止播放
        stopPlayback();
        surfaceTexture = null;
        // Returning true lets the TextureView release the texture itself, after stopPlayback has
        // released the Surface built on it.
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // 开始播放
        start();

        // This runs again on every resume. The handler's live-data listener is registered
        // separately, by start(), when a player is created.
        IRemoteControl remoteControl = YKStudent.getInstance().getRemoteControl();
        if (remoteControl != null) {
            remoteControl.findEventHandler(MiracastLiveEventHandler.class).setMiracastLivePlayer(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 停止播放
        stopPlayback();
    }

    private void start() {
        synchronized (this) {
            // Both onResume and onSurfaceTextureAvailable call this method. The first call that
            // finds a texture and no player creates one. The lock it shares with stopPlayback
            // keeps the count of players at one or fewer.
            if (livePlayer == null && surfaceTexture != null) {
                surface = new Surface(surfaceTexture);
                livePlayer = new LivePlayer(this, surface);
                IRemoteControl remoteControl = YKStudent.getInstance().getRemoteControl();
                if (remoteControl != null) {
                    remoteControl.findEventHandler(MiracastLiveEventHandler.class).setOnMiracastLiveListener(this);
                }
            }
        }
    }

    private void stopPlayback() {
        // The player is stopped (its thread joined) before the Surface is released, so the decoder
        // never renders into a released Surface. It is stopped even before its thread starts, so a
        // start() still running on the network thread is quit.
        synchronized (this) {
            if (livePlayer != null) {
                livePlayer.stopPlayback();
                livePlayer = null;
                IRemoteControl remoteControl = YKStudent.getInstance().getRemoteControl();
                if (remoteControl != null) {
                    remoteControl.findEventHandler(MiracastLiveEventHandler.class).setOnMiracastLiveListener(null);
                }
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
        }
    }

    @Override
    public void onMiracastConfig(int videoWidth, int videoHeight, int frameRate, int bitRate, List<byte[]> infoData) {
        // The field is read once into a local, because stopPlayback() on the main thread may clear
        // it while this call runs.
        LivePlayer player = this.livePlayer;
        if (player != null) {
            // A second config on the same player is ignored by start(), but its buffers are still
            // queued unless the player has quit.
            player.start(videoWidth, videoHeight, frameRate, bitRate);
            for (byte[] buf : infoData) {
                player.feedBuffer(buf);
            }
        }
    }

    @Override
    public void onRecvMiracastData(byte[] buf) {
        LivePlayer player = this.livePlayer;
        if (player != null) {
            player.feedBuffer(buf);
        }
    }

    private void onCodecError() {
        // Posted to the main looper because it is called from the worker thread, or from start()
        // on the caller's thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            Toast.makeText(MiracastLiveActivity.this, R.string.student__toast_media_decoder_occur_errors, Toast.LENGTH_SHORT).show();
        });
    }

    private void onVideoSizeChanged(final int width, final int height) {
        // Runs on the main looper. A width greater than the height selects landscape; anything
        // else, square frames included, selects portrait.
        new Handler(Looper.getMainLooper()).post(() -> {
            // 处理屏幕大小调整
            if (width > height) {
                //横屏显示
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                //竖屏显示
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });
    }

    private static class LivePlayer implements Runnable {
        /**
         * The weak reference keeps the worker thread from holding the activity alive; callbacks
         * are dropped once the activity has been collected.
         */
        private final WeakReference<MiracastLiveActivity> wContext;
        /**
         * Set by stopPlayback or by a codec error. It ends the worker loop, stops further queuing
         * and blocks any later start().
         */
        private final AtomicBoolean quit = new AtomicBoolean(false);

        private final Surface surface;
        private HVDecoder decoder;

        /**
         * Filled by callers of feedBuffer and emptied from its head by the worker thread, so
         * access to it is synchronized.
         */
        private final List<Packet> packetList = Collections.synchronizedList(new LinkedList<>());

        private Thread thread;
        /**
         * Written by start() and read by the worker thread to compute timestamps and to detect
         * size changes.
         */
        private volatile int frameRate;
        private volatile int videoWidth;
        private volatile int videoHeight;

        LivePlayer(MiracastLiveActivity context, Surface surface) {
            wContext = new WeakReference<>(context);
            this.surface = surface;
        }

        public synchronized void start(int w, int h, int frameRate, int bitRate) {
            // Runs at most once per player, and never after quit. Synchronized with forceStop(), so
            // a stop waits for a start under way and then stops its decoder.
            if (quit.get() || decoder != null) {
                return;
            }
            this.frameRate = frameRate;
            this.videoWidth = w;
            this.videoHeight = h;
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            // The input buffer size is 1 MiB by default and is raised to one byte per pixel above
            // 10 fps. For example, 1920x1080 at 30 fps gives max(1048576, 2073600) = 2073600.
            int bufferSize = 1024 * 1024;
            if (frameRate > 10) {
                bufferSize = Math.max(bufferSize, w * h); // 修正最大缓冲区尺寸
            }
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
            try {
                decoder = new HVDecoder(format, surface);
                decoder.start();
            } catch (Exception e) {
                e.printStackTrace();
                forceStop();
                setCodecError();
            }
            if (decoder != null) {
                thread = new Thread(LivePlayer.this);
                thread.start();
            }
        }

        private void feedBuffer(byte[] buf) {
            if (quit.get()) {
                return;
            }
            // Each packet wraps the whole array as given. The pts of -1 is replaced when the
            // worker thread takes the packet.
            Packet pkt = new Packet();
            pkt.buffer = buf;
            pkt.offset = 0;
            pkt.sampleSize = buf.length;
            pkt.pts = -1;
            packetList.add(pkt);
        }

        private void stopPlayback() {
            // Setting quit first makes the worker loop exit after its current pass, so join()
            // returns, and the decoder is stopped only once nothing else is using it.
            quit.set(true);
            if (thread != null) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                thread = null;
            }
            forceStop();
        }

        private synchronized void forceStop() {
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                decoder = null;
            }
        }

        private void setCodecError() {
            // Only the first error shows a toast, and none appears after a stop, because both
            // paths set quit.
            if (quit.get()) {
                return;
            }
            quit.set(true);
            MiracastLiveActivity context = wContext.get();
            if (context != null) {
                context.onCodecError();
            }
        }

        private void notifyVideoSizeChanged(int videoWidth, int videoHeight) {
            Log.i("LivePlayer", "视频大小变化：" + videoWidth + "x" + videoHeight);
            MiracastLiveActivity context = wContext.get();
            if (context != null) {
                context.onVideoSizeChanged(videoWidth, videoHeight);
            }
        }

        @Override
        public void run() {
            int playCount = 0;
            Packet pkt;
            while (!quit.get()) {
                if (packetList.size() > 0) { // 有待送入解码器的数据包
                    pkt = packetList.remove(0);
                    // Timestamps are in microseconds, derived from the packet count: at 30 fps the
                    // fourth packet (playCount 3) gets 3 * 1000000 / 30 = 100000.
                    pkt.pts = playCount * 1000000L / this.frameRate;
                    playCount++;
                    try {
                        while (!pkt.feedOver) {
                            // A return of 0 keeps this packet and tries again after draining one
                            // output buffer; any other value, -1 included, ends the packet.
                            int r = decoder.feedBuffer(pkt.buffer, pkt.offset, pkt.sampleSize, pkt.pts);
                            if (r == -1) {
                                pkt.feedOver = true;
                            } else if (r != 0) {
                                pkt.feedOver = true;
                            }
                            r = decoder.decodeVideo();
                            // Non-negative results are output buffer indices to render. Of the
                            // negative codes, only an output format change is handled, and the new
                            // size is reported only when it differs from the stored one.
                            if (r >= 0) {
                                decoder.render(r);
                            } else if (r == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                //输出格式发生变化
                                int newVideoWidth = decoder.getVideoWidth();
                                int newVideoHeight = decoder.getVideoHeight();
                                if (this.videoWidth != newVideoWidth || this.videoHeight != newVideoHeight) {
                                    this.videoWidth = newVideoWidth;
                                    this.videoHeight = newVideoHeight;
                                    notifyVideoSizeChanged(videoWidth, videoHeight);
                                }
                            }
                        }
                    } catch (IllegalStateException e) {
                        // Any IllegalStateException from the decoder ends playback through
                        // setCodecError, which sets quit and so stops this loop.
                        e.printStackTrace();
                        setCodecError();
                    }
                } else {
                    // With no packet queued, the loop still drains decoder output, so frames that
                    // were already fed keep rendering.
                    try {
                        int r = decoder.decodeVideo();
                        if (r >= 0) {
                            decoder.render(r);
                        } else if (r == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            //输出格式发生变化
                            int newVideoWidth = decoder.getVideoWidth();
                            int newVideoHeight = decoder.getVideoHeight();
                            if (this.videoWidth != newVideoWidth || this.videoHeight != newVideoHeight) {
                                this.videoWidth = newVideoWidth;
                                this.videoHeight = newVideoHeight;
                                notifyVideoSizeChanged(videoWidth, videoHeight);
                            }
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        setCodecError();
                    }
                }
            }
        }

        private static class Packet {
            /**
             * Set when the decoder's feedBuffer returns a nonzero value, which ends the inner feed
             * loop for this packet.
             */
            boolean feedOver;
            byte[] buffer;
            int offset, sampleSize;
            long pts;
        }
    }
}
