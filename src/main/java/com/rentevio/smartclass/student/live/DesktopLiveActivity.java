/*
 * Shows a teacher's screen broadcast full screen. Once both a SurfaceTexture from the TextureView
 * and a host are known, start() wraps the texture in a Surface and runs a LivePlayer client on its
 * own thread. That client builds an H.264 decoder from MsgLiveOpen, queues video packets from the
 * first key frame on, and feeds and renders them in its thread loop. Audio messages drive an
 * AACPlayer whose volume follows headset plug events. Pausing or losing the texture stops playback
 * and resuming starts it again; connection or codec errors stop it and retry after three seconds.
 */
package com.rentevio.smartclass.student.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.utils.Util;
import com.rentevio.ik.msg.MsgLiveAudioClose;
import com.rentevio.ik.msg.MsgLiveAudioData;
import com.rentevio.ik.msg.MsgLiveAudioOpen;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.media.AACPlayer;
import com.rentevio.media.HVDecoder;
import com.rentevio.net.RentevioClient;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.BaseActivity;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.core.OnScreenshotListener;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.YKStudent;
import com.rentevio.smartclass.student.screenshot.DrawingFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 全屏显示教师端的屏幕广播源。
 *
 */
public final class DesktopLiveActivity extends BaseActivity implements TextureView.SurfaceTextureListener {
    /**
     * 教师端的地址
     */
    public static final String ARG_HOST = "host";
    /**
     * 教师端的端口
     */
    public static final String ARG_PORT = "port";

    private static final String TAG = "DesktopLiveActivity";

    TextureView textureView;
    /**
     * Set in onSurfaceTextureAvailable and cleared in onSurfaceTextureDestroyed; start() creates
     * nothing while it is null.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Built from surfaceTexture in start() and released in stopPlayback(); the decoder renders
     * into it, so the activity must not release it while a player still runs.
     */
    private Surface surface;
    private String host;
    private int port;
    /**
     * A non-null value means playback is running; it is read and written only inside
     * synchronized(this) in start() and stopPlayback(), which run on the UI thread and on the
     * retry thread.
     */
    private LivePlayer livePlayer;

    /**
     * Main-looper handler, so the toasts and the delayed reconnect can be posted from the network,
     * decoder and retry threads.
     */
    private Handler handler;

    //获取截图存储的文件夹
    private File getSnapshotDir() {
        // Screenshots land here, named by Util.addDateTime(null) plus ".jpg" in
        // globalScreenshot().
        return new File(Config.getWorkingDirectory(), "Drawings");
    }


    /**
     * Either view may be null when the chosen layout lacks it; every use below checks for null
     * first.
     */
    DrawingFragment drawings;
    View screenshotButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideNavigation();//全屏

        // When the inflated layout holds no drawing fragment, findFragmentById returns null and
        // the drawing setup below is skipped.
        setContentView(YKStudent.DesktopLiveDrawingEnabled ? R.layout.student__activity_live_with_drawing
                : R.layout.student__activity_live);

        {//获取参数
            Intent intent = getIntent();
            host = intent.getStringExtra(ARG_HOST);//教师端的IP地址
            // A missing port reads as 0; a missing host stays null and start() then never creates
            // a player.
            port = intent.getIntExtra(ARG_PORT, 0);//教师端的端口
        }

        //Android 多线程handler共用
        handler = new Handler(Looper.getMainLooper());

        //实例化textureView
        textureView = this.findViewById(R.id.textureView);
        // Playback needs both this callback and onResume; whichever of the two runs last, with a
        // texture and a host present, actually creates the player.
        textureView.setSurfaceTextureListener(this);//设置SurfaceTexture回调

        screenshotButton = this.findViewById(R.id.screenshot);
        if (screenshotButton != null) {
            // The click listener is still attached when the flag hides the button; it just cannot
            // be tapped.
            screenshotButton.setVisibility(YKStudent.DesktopLiveScreenshotEnabled ? View.VISIBLE : View.GONE);
            //设置点击截图按钮的事件
            screenshotButton.setOnClickListener((v) -> globalScreenshot());
        }

        //画图面板
        drawings = (DrawingFragment) getSupportFragmentManager().findFragmentById(R.id.drawingFragment);
        if (drawings != null) {
            drawings.setBackgroundResource(android.R.color.transparent);
            drawings.setMarkeMode(true);
            // Only the tools not listed here stay usable on the marking panel.
            drawings.disableDrawingTools(
                    DrawingFragment.DrawingTool.IMAGE,
                    DrawingFragment.DrawingTool.ROTATE_CCW,
                    DrawingFragment.DrawingTool.ROTATE_CW,
                    DrawingFragment.DrawingTool.ERASER,
                    DrawingFragment.DrawingTool.UNDO,
                    DrawingFragment.DrawingTool.REDO
            );
            View save = drawings.getDrawingTool(DrawingFragment.DrawingTool.SAVE);
            if (save != null) {
                // Saving takes a full-screen capture, so the marks are stored together with the
                // live video under the transparent panel set above.
                save.setOnClickListener((v) -> globalScreenshot());//画图面板的保存按钮
            }
        }

        // The floating button that leaves and re-enters the player (MediaWindow) needs the overlay
        // permission.
        requestOverlayPermission();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new host or port does not restart a player that is already running; it is used on the
        // next start(), for example after a pause and resume.
        host = intent.getStringExtra(ARG_HOST);//教师端的host
        port = intent.getIntExtra(ARG_PORT, 0);//教师端的端口
    }

    private static final int REQUEST_CODE_OVERLAY_PERMISSION = 1;

    /**
     * 请求悬浮窗权限
     */
    private void requestOverlayPermission() {
        // Settings.canDrawOverlays exists only from API 23; on older devices nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M/*23*/) {
            if (!Settings.canDrawOverlays(this)) {
                //跳转页面Settings->OverlaySettings
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                // The answer comes back through onActivityResult with
                // REQUEST_CODE_OVERLAY_PERMISSION.
                startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_OVERLAY_PERMISSION:
                // While the permission is still denied, a toast is shown and the request is
                // repeated after 2000 ms through handleTaskInForeground, so the settings screen
                // keeps coming back until it is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M/*23*/ && !Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, R.string.student__toast_alert_permission_denied/* 权限已被拒绝 */, Toast.LENGTH_SHORT).show();
                    runOnUiThreadDelayed(() -> handleTaskInForeground(this::requestOverlayPermission), 2000);
                } else {
                    Log.e(TAG, "内部错误");
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {/* 屏蔽Back键 */}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the listener stops further texture callbacks from calling start() or
        // stopPlayback() on this finished activity.
        textureView.setSurfaceTextureListener(null);//释放SurfaceTexture监听
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN://音量减小键
            case KeyEvent.KEYCODE_VOLUME_UP: {//音量增加键
                // Both volume keys are consumed here, so they never reach the default handling.
                return true;//将按键事件消费掉
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        //SurfaceTexture可用回调
        this.surfaceTexture = surface;
        // Does nothing while host is null or a player already exists.
        start();//先启动
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Playback must stop before the texture goes away: stopPlayback joins the player thread
        // and releases the Surface that wraps this texture.
        stopPlayback();//停止
        this.surfaceTexture = null;//释放SurfaceTexture引用
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;/* 意味着被销毁 */
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // On first launch the texture is usually not ready yet, so this call does nothing and
        // onSurfaceTextureAvailable starts playback instead.
        start();//启动
        {//应用于教师端直播
            IRemoteControl remoteControl = YKStudent.getInstance().getRemoteControl();
            if (remoteControl != null) {
                // Registers this screen with the handler; setDesktopLivePlayer finishes it at once
                // if no broadcast is active.
                remoteControl
                        .findEventHandler(DesktopLiveEventHandler.class)
                        .setDesktopLivePlayer(this);//设置当前界面
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // LivePlayer.stop() joins the player thread, so this waits until the loop has
        // disconnected, stopped the decoder and closed audio.
        stopPlayback();//停止
    }

    private void start() {
        // Checking livePlayer and creating it under one lock keeps a UI call and a retry call from
        // creating two players.
        synchronized (this) {
            if (livePlayer == null) {
                if (surfaceTexture != null && host != null) {
                    surface = new Surface(surfaceTexture);
                    livePlayer = new LivePlayer(this, surface);
                    livePlayer.start(host, port);
                }
            }
        }
    }

    private void stopPlayback() {
        synchronized (this) {
            if (livePlayer != null) {
                // The player is stopped before the surface is released, so the decoder no longer
                // renders into a released Surface.
                livePlayer.stop();
                livePlayer = null;
            }

            if (surface != null) {
                surface.release();
                surface = null;
            }
        }
    }

    private void restart() {
        // Runs on the thread made by restartDelay(). A request that came from the player's own
        // thread would otherwise end up joining that same thread inside LivePlayer.stop().
        stopPlayback();

        // After 3000 ms the retry runs on the main looper; start() does nothing if the texture is
        // gone or a player already exists.
        handler.postDelayed(() -> handleTaskInForeground(() -> {
            Log.i("Rentevio", "屏幕广播重连...");
            start();
        }), 3000/*3seconds*/);
    }

    private void restartDelay() {
        new Thread() {
            @Override
            public void run() {
                restart();
            }
        }.start();
    }

    private void onCodecError() {
        // Called from the decoder or network thread, so the toast is posted to the main thread.
        handler.post(() -> {
            Toast.makeText(this, R.string.student__toast_media_decoder_occur_errors /* 解码器发生错误 */, Toast.LENGTH_SHORT).show();
        });
        // One codec error both shows the toast and schedules a stop followed by a delayed start.
        restartDelay();
    }

    private void globalScreenshot() {
        // The target path is fixed before the projection request, so the file name carries the
        // time of the tap rather than of the capture.
        File dstFile = new File(getSnapshotDir(), Util.addDateTime(null) + ".jpg");
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.requestMediaProjection((control, result) -> {
                control.screenshot(0, new OnScreenshotListener() {

                    @Override
                    public void onScreenshotStart() {
                        // The button is hidden and drawing is blocked while the capture runs; both
                        // are restored in onScreenshotResult.
                        textureView.post(() -> {
                            if (screenshotButton != null) {
                                screenshotButton.setVisibility(View.INVISIBLE);
                            }
                            if (drawings != null) {
                                drawings.setDrawingEnabled(false);
                            }
                        });
                    }

                    @Override
                    public void onScreenshotResult(File file) {
                        boolean success = false;
                        if (file != null) {
                            // A null result file or a failed copy into the Drawings folder both
                            // lead to the failure toast.
                            success = FileUtil.copyFileTo(file, dstFile);
                        }
                        // The lambda below needs an effectively final copy of success.
                        boolean finalSuccess = success;
                        textureView.post(() -> {
                            if (screenshotButton != null) {
                                screenshotButton.setVisibility(View.VISIBLE);
                            }
                            if (drawings != null) {
                                drawings.setDrawingEnabled(true);
                            }
                            Context context = textureView.getContext();
                            if (finalSuccess) {
                                Toast.makeText(context, R.string.student__toast_screenshot_successful, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, R.string.student__toast_screenshot_failure, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            });
        }
    }

    /**
     * Network client and decoder running on one thread. Three flags are shared between the message
     * callbacks and run(): prepared is set once the decoder has started, keyframe once the first
     * key frame is queued, and quit ends both loops and blocks new work. Audio state is guarded
     * separately by audioLock.
     */
    private static class LivePlayer extends RentevioClient implements Runnable {
        private String serverIp;
        private int serverPort;
        private Thread thread;
        private HVDecoder decoder;
        /**
         * Set from MsgLiveOpen, with 25 used when it is 0 or less; it divides the frame counter
         * when timestamps are computed.
         */
        private int frameRate;
        private final AtomicBoolean prepared = new AtomicBoolean(false);
        private final AtomicBoolean keyframe = new AtomicBoolean(false);
        private final AtomicBoolean quit = new AtomicBoolean(false);

        /**
         * pts stays -1 until run() assigns it just before feeding; feedOver ends the feed retries
         * for this packet.
         */
        private static class Packet {
            byte[] buffer;
            int offset, sampleSize;
            long pts;
            boolean feedOver;
        }

        /**
         * Filled from onUnhandledMessage and emptied from run() on another thread, hence the
         * synchronized list.
         */
        private final List<Packet> packetList = Collections.synchronizedList(new LinkedList<>());
        /**
         * Callbacks into the activity are skipped once this reference has been cleared.
         */
        private final WeakReference<DesktopLiveActivity> wContext;
        private Surface surface;

        LivePlayer(DesktopLiveActivity context, Surface surface) {
            super(context);
            this.wContext = new WeakReference<>(context);
            this.surface = surface;
        }

        void start(String serverIp, int serverPort) {
            // A second start() while the thread exists is ignored, so the receiver is never
            // registered twice.
            if (thread == null) {
                this.serverIp = serverIp;
                this.serverPort = serverPort;
                thread = new Thread(this);
                thread.start();
                DesktopLiveActivity context = wContext.get();
                {//监听音频输出设备的状态
                    if (context != null) {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(Intent.ACTION_HEADSET_PLUG);//耳机插拔
                        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);//播放设备是否与音箱连接
                        // For the sticky headset broadcast, registerReceiver returns the last
                        // intent, so the current headset state is applied right away.
                        Intent intent = context.registerReceiver(receiver, filter);
                        Log.i(TAG, "------开始监听耳机------");//Begin monitor headset
                        if (intent != null) {
                            updateHeadsetState(intent);//更新headset的状态
                        }
                    }
                }
            }
        }

        void stop() {
            if (thread != null) {
                // quit ends both loops in run(); join then waits for disconnect, decoder stop and
                // audio stop to finish.
                quit.set(true);
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                thread = null;
                DesktopLiveActivity context = wContext.get();
                {//反注册
                    if (context != null) {
                        // The receiver is only unregistered while the activity is still reachable.
                        context.unregisterReceiver(receiver);
                        Log.i(TAG, "------取消监听耳机------");//End monitor headset
                    }
                }
            }
        }

        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_HEADSET_PLUG.equals(action)) {//耳机随插拔
                    updateHeadsetState(intent);//更新headset的状态
                } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {//更新headset的状态
                    Log.i(TAG, "音频变得吵闹");//Audio becoming noisy
                    // Output moving off the headset mutes audio.
                    setAudioVolume(0);/* 停止播放 */
                }
            }
        };

        private void updateHeadsetState(Intent intent) {
            if (intent.hasExtra("state")) {//Judge state
                // A state of 0 (unplugged) sets the volume to 0 and a state of 1 (plugged in) sets
                // it to 1; other values change nothing. With the volume starting at 0, sound is
                // heard only after a headset is reported.
                if (intent.getIntExtra("state", 0) == 0) {
                    Log.i(TAG, "已拔出耳机");// PullOut earphone
                    setAudioVolume(0);/* 停止播放 */
                } else if (intent.getIntExtra("state", 0) == 1) {
                    Log.i(TAG, "已插入耳机");// plugin earphone
                    setAudioVolume(1);/* 播放 */
                }
            }
        }

        private void setCodecError() {
            // Only the first error acts: it sets quit, which ends the run loop, and asks the
            // activity to show a toast and schedule a restart. Later errors find quit already set.
            if (!quit.get()) {
                quit.set(true);
                DesktopLiveActivity context = wContext.get();
                if (context != null) {
                    context.onCodecError();
                }
            }
        }

        private final Object audioLock = new Object();
        private AACPlayer audioPlayer;
        /**
         * Stored so that an AACPlayer created later starts at the current headset-based level.
         */
        private float volume = 0; /* 默认无声 */

        private void setAudioVolume(float volume) {
            synchronized (audioLock) {
                this.volume = volume;
                if (audioPlayer != null) {
                    audioPlayer.setVolume(volume);
                }
            }
        }

        private void onAudioPlayStart(int sampleRate, int channels) {
            synchronized (audioLock) {
                if (audioPlayer != null) {
                    // A second MsgLiveAudioOpen without a MsgLiveAudioClose in between throws.
                    throw new RuntimeException("音频播放器状态错误");/* Audio Player status error */
                } else {
                    audioPlayer = new AACPlayer(sampleRate, channels);
                    audioPlayer.start();
                    audioPlayer.setVolume(volume);
                }
            }
        }

        private void onAudioPlayData(byte[] buffer, int offset, int length) {
            synchronized (audioLock) {
                if (audioPlayer != null) {
                    final int ADTS_HEADER_SIZE = 7;
                    // The write skips the first 7 bytes of buffer; for a 400-byte frame it writes
                    // bytes 7 to 399, which is 393 bytes.
                    audioPlayer.write(buffer, ADTS_HEADER_SIZE, length - ADTS_HEADER_SIZE/* 需要去掉AAC audio stream的7个ADTS header */);
                }
            }
        }

        private void onAudioPlayStop() {
            synchronized (audioLock) {
                if (audioPlayer != null) {
                    // Clearing the field lets the next MsgLiveAudioOpen create a new player.
                    audioPlayer.stopPlayback();
                    audioPlayer = null;
                }
            }
        }

        private void restartDelay() {
            DesktopLiveActivity context = wContext.get();
            if (context != null) {
                context.restartDelay();
            }
        }

        @Override
        public void onClientError(Throwable e) {
            super.onClientError(e);
            // Each client error schedules a stop and a reconnect 3 seconds later.
            restartDelay();
        }

        @Override
        public void onClientConnectFail(String s, Throwable e) {
            super.onClientConnectFail(s, e);
            restartDelay();
        }

        @Override
        public void onClientDisconnected(String s, int i) {
            super.onClientDisconnected(s, i);
            // A disconnect with code 0 does not reconnect; any other code does.
            if (i != 0) {
                restartDelay();
            }
        }

        @Override
        protected void onAttachMessager() {

        }

        @Override
        protected void onDetachMessager() {

        }

        @Override
        protected void onUnhandledMessage(RentevioClient client, String addr, Msg m) {
            if (m instanceof MsgLiveOpen) {
                MsgLiveOpen msg = (MsgLiveOpen) m;
                // Messages are ignored once quit is set; after prepared is set, further
                // MsgLiveOpen messages are ignored as well.
                if (!quit.get()) {
                    if (!prepared.get()) {
                        frameRate = msg.frameRate;
                        if (frameRate <= 0) {
                            // The fallback also keeps the timestamp division in run() from
                            // dividing by zero.
                            frameRate = 25;
                        }
                        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC /* "video/avc" */, msg.width, msg.height);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                        format.setInteger(MediaFormat.KEY_BIT_RATE, msg.bitrate);
                        // Above 10 fps the input buffer is the larger of 1 MiB and width*height.
                        // For example, 1920x1080 at 25 fps gives 2073600 bytes. At 10 fps or less
                        // it is always 1048576 bytes.
                        final int size = frameRate > 10 ? Math.max(1 << 20, msg.width * msg.height) : 1 << 20;
                        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, size);

                        try {
                            // 创建解码器可能导致异常
                            decoder = new HVDecoder(format, surface);
                            decoder.start();//开启解码器
                            // prepared is set only after the decoder has started; run() and the
                            // MsgLiveData branch both wait for it.
                            prepared.set(true);//解码器设置为准备就绪
                            //输出视频参数
                            Log.i(TAG, msg.width + "x" + msg.height + ", " + msg.frameRate + "fps");
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A decoder that fails to build or start ends this session and
                            // schedules a restart.
                            setCodecError();
                        }
                    }
                }
            } else if (m instanceof MsgLiveData) {
                MsgLiveData msg = (MsgLiveData) m;
                if (!quit.get() && prepared.get()) {
                    final Packet p = new Packet();
                    p.buffer = msg.data;
                    p.offset = 0;
                    p.sampleSize = msg.dataLength;
                    p.pts = -1;
                    // Data is dropped until the first key frame arrives, so the decoder always
                    // begins on a frame it can decode; after that every packet is queued.
                    if (keyframe.get()) {
                        packetList.add(p);
                    } else if (msg.keyFrame) {
                        packetList.add(p);
                        keyframe.set(true);
                    }
                }
            } else if (m instanceof MsgLiveAudioOpen) {
                MsgLiveAudioOpen msg = (MsgLiveAudioOpen) m;
                onAudioPlayStart(msg.sampleRate, msg.channels);
            } else if (m instanceof MsgLiveAudioData) {
                MsgLiveAudioData msg = (MsgLiveAudioData) m;
                // Always passes the whole data array from offset 0.
                onAudioPlayData(msg.data, 0, msg.data.length);
            } else if (m instanceof MsgLiveAudioClose) {
                onAudioPlayStop();
            }
        }

        @Override
        public void run() {
            create();//初始化客户端
            // After connect, the thread polls every 5 ms until the client is connected or stop()
            // sets quit.
            connect(serverIp, serverPort);//连接服务端

            for (; !quit.get(); ) {
                try {
                    //等待连接的轮询间隔
                    Thread.sleep(5/*5ms*/);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isConnected())
                    break;
            }

            // Frame counter; each packet taken from the queue uses it and then increments it.
            long pts = 0;

            //把接收到的数据再解码出来
            for (; !quit.get(); ) {
                // Until MsgLiveOpen has built the decoder, the loop sleeps 100 ms per pass.
                if (!prepared.get()) {
                    try {
                        Thread.sleep(100);//等待解码器就绪
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                if (packetList.size() > 0) {
                    // Packets are taken in arrival order.
                    final Packet p = packetList.remove(0);
                    // The timestamp is in microseconds: frame index times 1000000 divided by
                    // frameRate, using long arithmetic. At 25 fps the fourth packet (index 3) gets
                    // 3000000/25 = 120000.
                    p.pts = 1000000L /* 1 seconds, = 1000 * 1000 microseconds */ * pts++/* 转换成微秒 */ / frameRate;
                    try {
                        // A feed result of 0 repeats the feed on the next pass; -1 or any other
                        // non-zero value ends it. Every pass also renders one decoded frame when
                        // decodeVideo returns an index of 0 or more.
                        while (!p.feedOver) {
                            int feed = decoder.feedBuffer(p.buffer, p.offset, p.sampleSize, p.pts);
                            if (feed == /*input eos*/-1) {//input end of steam
                                p.feedOver = true;//结束解码
                            } else if (feed != 0) {
                                p.feedOver = true;
                            }
                            int render = decoder.decodeVideo();
                            if (render >= 0) {
                                decoder.render(render);
                            }
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        // The exception leaves the feed loop; setCodecError sets quit, so the
                        // outer loop ends too.
                        setCodecError();
                    }
                    // Queued packets are handled before the idle draining below.
                    continue;
                }

                try {
                    // With nothing queued, output is still drained so that frames the decoder
                    // holds get rendered.
                    int render = decoder.decodeVideo();
                    if (render >= 0) {
                        decoder.render(render);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    setCodecError();
                }
            }

            //断开连接
            disconnect();
            // Cleanup runs only after quit is set, whether by stop() or by setCodecError.
            destroy();

            // decoder is null if MsgLiveOpen never arrived or the decoder could not be built.
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                decoder = null;
            }

            // Closing audio here keeps an AACPlayer from outliving the player thread.
            onAudioPlayStop();
        }
    }
}
