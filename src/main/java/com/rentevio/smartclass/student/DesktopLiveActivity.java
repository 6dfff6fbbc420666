package com.rentevio.smartclass.student;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.rentevio.common.util.ImageUtils;
import com.rentevio.common.util.MediaUtils;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.media.VideoDecoder;
import com.rentevio.reg.Reg;
import com.rentevio.smartclass.student.screen.ScreenCapturer;
import com.rentevio.smartclass.student.util.FileOpener;
import com.net.client.Client;
import com.rentevio.smartclass.student.ClientListener;
import com.net.client.DataListener;
import com.net.client.msg.Message;
import com.sddkt.smartclass.student.R;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 实况演示（覆盖屏幕的方式）
 */
public final class DesktopLiveActivity extends BaseActivity implements SurfaceHolder.Callback {
    private DrawingFragment drawingFragment;
    private Surface surface;
    private String host;
    private int port;
    private LiveStreamWorker streamWorker;
    private boolean resumed;

    private final ClientListener streamListener = new ClientListener() {
        @Override
        public void onConnected(String host, int port) {
        }

        @Override
        public void onConnectFailed(String msg) {
        }

        // Runs on a new thread because stopStream blocks in join() until the worker's loop exits.
        @Override
        public void onDisconnected(String msg) {
            new Thread() {
                @Override
                public void run() {
                    restartStream();
                }
            }.start();
        }

        @Override
        public void onStarted() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideStatusBar();
        setContentView(R.layout.student_activity_desktop_live);

        Intent intent = getIntent();
        host = intent.getStringExtra("host");
        // Port falls back to 0. If the host extra is missing, host stays null and startStream
        // never creates a worker.
        port = intent.getIntExtra("port", 0);

        // 添加视频显示控件
        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        surfaceView.getHolder().addCallback(this);

        // 批注控件
        drawingFragment = (DrawingFragment) getSupportFragmentManager().findFragmentById(R.id.drawingFragment);
        drawingFragment.setCanvasBackground(android.R.color.transparent);
        // 标注状态
        drawingFragment.enterMarkMode();
        // The save is posted to the view's handler so the click returns before the capture begins.
        drawingFragment.setToolClickListener(DrawingFragment.Tool.SAVE, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        saveScreenshot();
                    }
                });
            }
        });
        getSupportFragmentManager().a().b(drawingFragment).b();
    }

    /**
     * Only the target is updated. A running stream keeps its old host until it is stopped and
     * started again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        host = intent.getStringExtra("host");
        port = intent.getIntExtra("port", 0);
    }

    @Override
    public void onBackPressed() {
        // 实况演示界面不响应返回键
    }

    /**
     * 创建屏幕截图并保存
     */
    private void saveScreenshot() {
        // The name is fixed before capture. The file is written only if capture yields an image
        // and the copy succeeds.
        final File imageFile = new File(FileOpener.SCREENSHOT_DIR, ImageUtils.newFileName(null) + ".jpg");
        DrawingController controller = App.getDrawingController();
        // Without a drawing controller nothing is saved and no toast appears.
        if (controller != null) {
            // 获取一张屏幕截图
            controller.captureScreen(new ScreenCapturer.ScreenshotCallback() {
                @Override
                public void onCaptureComplete(File img) {
                    final boolean result = img != null && MediaUtils.copy(img, imageFile);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Editing is disabled at capture start and re-enabled here whatever
                            // the result.
                            drawingFragment.setEditable(true);
                            Toast.makeText(
                                    DesktopLiveActivity.this,
                                    result ? R.string.drawing_screenshot_successful : R.string.drawing_screenshot_failure,
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    });
                }

                @Override
                public void onCaptureStart() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            drawingFragment.setEditable(false);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        stopStream();
    }

    /**
     * A stream needs both a surface and a resumed activity. Whichever of onResume and
     * surfaceCreated comes last actually starts it, and the other call does nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        startStream();
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        surface = holder.getSurface();
        startStream();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopStream();
        surface = null;
    }

    /**
     * Synchronized so the UI thread and the restart thread can never create two workers. A
     * non-zero Reg.checkEnvironment() result blocks every start.
     */
    private void startStream() {
        synchronized (this) {
            if (Reg.checkEnvironment() != 0) {
                return;
            }
            if (streamWorker == null && resumed && surface != null && this.host != null) {
                streamWorker = new LiveStreamWorker(surface, streamListener);
                streamWorker.start(this.host, this.port);
            }
        }
    }

    /**
     * Can be called repeatedly. It returns only after the worker thread has finished and released
     * the decoder.
     */
    private void stopStream() {
        synchronized (this) {
            if (streamWorker != null) {
                streamWorker.stop();
                streamWorker = null;
            }
        }
    }

    /**
     * The stop runs on the calling thread. The start is posted, so the new worker is created on
     * the activity's handler after the old one is joined.
     */
    private void restartStream() {
        stopStream();
        post(new Runnable() {
            @Override
            public void run() {
                startStream();
            }
        });
    }

    /**
     * Network callbacks queue frames, and a dedicated thread feeds them to the decoder. started is
     * set only after the decoder starts, so the loop never touches codec before it exists.
     */
    private static class LiveStreamWorker implements DataListener, Runnable {
        private static class PendingFrame {
            byte[] data;
            int offset, size;
            long presentationTime;
            boolean endOfStream;
        }

        private Client client;
        private Surface surface;
        private VideoDecoder codec;
        private String host;
        private int port;
        private Thread thread;
        private ClientListener listener;
        private final AtomicBoolean started = new AtomicBoolean(false);
        private final AtomicBoolean hasKeyFrame = new AtomicBoolean(false);
        private final AtomicBoolean stopped = new AtomicBoolean(false);
        private final List<PendingFrame> pendingFrames = Collections.synchronizedList(new LinkedList<PendingFrame>());

        LiveStreamWorker(Surface surface, ClientListener listener) {
            this.surface = surface;
            this.listener = listener;
        }

        void start(String host, int port) {
            if (this.thread == null) {
                this.host = host;
                this.port = port;
                this.thread = new Thread(this);
                this.thread.start();
            }
        }

        /**
         * Sets the flag first so both loops in run() exit, then disconnects and waits for the
         * thread.
         */
        void stop() {
            if (thread != null) {
                stopped.set(true);
                if (client != null) {
                    client.disconnect();
                    client.setDataListener(null);
                    client.setClientListener(null);
                    client = null;
                }
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                thread = null;
                // A client that run() made after the check above is disconnected once run() has
                // ended.
                if (client != null) {
                    client.disconnect();
                    client.setDataListener(null);
                    client.setClientListener(null);
                    client = null;
                }
            }
        }

        @Override
        public void run() {
            // The client is created on the worker thread and published once it is connecting, so
            // stop() can neither null it halfway nor disconnect it before connect(). A stop()
            // before this point finds no client; the stopped flag still ends the loops, and stop()
            // disconnects the client after the join.
            Client newClient = new Client(host, port);
            newClient.setClientListener(listener);
            newClient.setDataListener(this);
            newClient.connect(); // 开始连接服务器
            client = newClient;
            /*
             * 连接服务器
             */
            while (!stopped.get()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Local copy, because stop() may null the field from another thread.
                Client client = this.client;
                if (client != null && client.isConnected()) {
                    break;
                }
            }
            long frameIndex = 0;
            while (!stopped.get()) {
                // Until MsgLiveOpen builds the decoder, the loop idles in 100 ms steps.
                if (!started.get()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                if (pendingFrames.size() > 0) {
                    PendingFrame frame = pendingFrames.remove(0);

                    // 根据帧率计算播放时间标签（1秒=1000000微秒）
                    frame.presentationTime = frameIndex++ * 1000000L / Math.round(codec.getFrameRate());

                    // 解码处理
                    try {
                        // The same frame is resubmitted while decode returns 0, and output is
                        // drained on every pass.
                        while (!frame.endOfStream) {
                            int state = codec.decode(frame.data, frame.offset, frame.size, frame.presentationTime);
                            switch (state) {
                                case 0: // 帧还未提交完成，继续提交
                                    break;
                                default:
                                    frame.endOfStream = true;
                                    break;
                            }
                            // 消费输出的数据（这里如果一直不处理，将无法显示视频）
                            int index = codec.dequeueOutputBuffer();
                            if (index >= 0) {
                                codec.releaseOutputBuffer(index);
                            }
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        showDecoderError();
                    }
                } else {
                    try {
                        // 消费输出的数据（这里如果一直不处理，将无法显示视频）
                        int index = codec.dequeueOutputBuffer();
                        if (index >= 0) {
                            codec.releaseOutputBuffer(index);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        showDecoderError();
                    }
                }
            }
            // Release always happens on the worker thread, whether stop() or a decoder error ended
            // the loop.
            if (this.codec != null) {
                try {
                    codec.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                codec = null;
            }
        }

        @Override
        public void onDataReceived(String host, byte[] packetData, int offset, int size) {
            Message pkt = Message.fromBytes(packetData, offset, size);
            if (pkt != null) {
                if (pkt instanceof MsgLiveOpen) {
                    MsgLiveOpen msgOpen = (MsgLiveOpen) pkt;
                    // Only the first open message builds a decoder. Later ones are ignored while
                    // started.
                    if (stopped.get() || started.get()) {
                        return;
                    }

                    MediaFormat format = MediaFormat.createVideoFormat("video/avc", msgOpen.width, msgOpen.height);
                    format.setInteger("frame-rate", msgOpen.frameRate);
                    format.setInteger("bitrate", msgOpen.bitrate);
                    // Above 10 fps the input limit grows with resolution. For example, 1920x1080
                    // gives 2073600 bytes, which is over 1048576. At 10 fps or less it is always 1
                    // MiB.
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, msgOpen.frameRate > 10 ? Math.max(1048576, msgOpen.width * msgOpen.height) : 1048576); // 1M 大小
                    try {
                        codec = new VideoDecoder(format, surface);
                        codec.start();
                        started.set(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDecoderError();
                    }

                } else if (pkt instanceof MsgLiveData) {
                    MsgLiveData msgData = (MsgLiveData) pkt;
                    if (stopped.get() || !started.get()) {
                        return;
                    }

                    // The frame refers to the message's byte array directly, starting at offset 0.
                    PendingFrame frame = new PendingFrame();
                    frame.data = msgData.data;
                    frame.offset = 0;
                    frame.size = msgData.dataLength;
                    frame.presentationTime = -1;
                    // 从第一个关键帧开始缓存视频帧
                    if (hasKeyFrame.get()) {
                        pendingFrames.add(frame);
                    } else if (msgData.keyFrame) {
                        pendingFrames.add(frame);
                        hasKeyFrame.set(true);
                    }
                }
            }
        }

        /**
         * 显示解码发生了错误
         */
        private void showDecoderError() {
            // The toast appears only if the worker was not already stopped.
            if (!stopped.get()) {
                stopped.set(true);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(App.getContext(), R.string.media_decoder_occur_errors, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
