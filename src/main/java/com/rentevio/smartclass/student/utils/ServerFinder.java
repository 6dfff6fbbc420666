/*
 * Listens on a UDP port for server announcements and reports servers that serve this student's
 * class. start launches a single worker thread. run waits until the remote control reports a local
 * IP, then binds a DatagramSocket to the query port, retrying every second. After that it parses
 * each datagram as a Msg and keeps any MsgHDServerInfo whose class matches. stop sets the quit
 * flag, closes the socket under the same lock used for creation so a blocked receive returns, and
 * joins the thread. quit is never reset, so an instance runs at most once.
 */
package com.rentevio.smartclass.student.utils;

import android.text.TextUtils;
import android.util.Log;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgHDServerInfo;
import com.rentevio.smartclass.student.YKStudent;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ServerFinder implements Runnable {

    public interface OnFindServerListener {

        /**
         * 发现一台服务
         */
        void onFindServer(String ip);
    }

    private DatagramSocket socket;
    /**
     * Called on the finder thread, not the main thread.
     */
    private OnFindServerListener listener;
    private Thread thread;

    private AtomicBoolean quit = new AtomicBoolean(false);

    public void setListener(OnFindServerListener listener) {
        this.listener = listener;
    }

    private void notifyFoundServer(String ip, String title) {
        Log.i(getClass().getSimpleName(), String.format("发现服务：%s(%s)", title, ip));
        if (listener != null) {
            listener.onFindServer(ip);
        }
    }

    public void start() {
        if (quit.get()) {
            return;
        }
        if (thread != null) {
            return;
        }
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        quit.set(true);
        if (thread != null) {
            // Closing the socket is what unblocks receive in run. The lock pairs with the creation
            // block in run, which rechecks quit under the lock, so a socket is either closed here
            // or never created.
            synchronized (this) {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            }

            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }

    @Override
    public void run() {
        boolean success = false;
        while (!quit.get() && !success) {
            IRemoteControl control = YKStudent.getInstance().getRemoteControl();
            // 等待网络初始化完成
            String localIp = control != null ? control.getLocalIp() : null;
            if (!TextUtils.isEmpty(localIp)) {
                synchronized (this) {
                    if (quit.get()) {
                        break;
                    }
                    try {
                        this.socket = new DatagramSocket(YKStudent.getScQueryPort());
                        success = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (this.socket != null) {
                            this.socket.close();
                            this.socket = null;
                        }
                    }
                }
            }

            if (!success) {
                Log.e(getClass().getSimpleName(), "Init client multicast socket fail!");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // 等待服务器信息
        byte[] data = new byte[4096];
        DatagramPacket dp = new DatagramPacket(data, data.length);

        while (!quit.get()) {
            Log.i(getClass().getSimpleName(), "Wait info from server...");
            // receive shrinks the packet length to the last datagram's size, so it is reset to the
            // full 4096-byte buffer before each wait. Longer datagrams are truncated.
            dp.setData(data, 0, data.length);
            try {
                socket.receive(dp);
            } catch (Exception e) {
                // ignore
            }
            if (quit.get()) {
                break;
            }

            // 接收到一条广播, 看看是不是本班的广播
            if (dp.getLength() > 0) {
                Msg msg = Msg.fromBytes(dp.getData(), 0, dp.getLength());
                if (msg != null && msg instanceof MsgHDServerInfo) {
                    MsgHDServerInfo serverInfo = (MsgHDServerInfo) msg;
                    Log.i(getClass().getSimpleName(), serverInfo.toString());
                    // 判断班级是否相同
                    String classId = serverInfo.classId;
                    String myClass = String.valueOf(YKStudent.getInstance().getClassId());
                    // A public class id on either side matches everything; otherwise the ids must
                    // be equal. A student in class "12" accepts an announcement for "12" and
                    // ignores one for "13".
                    if (YKStudent.ClassConfig.PUBLIC_CLASS_ID.equals(myClass)
                            || YKStudent.ClassConfig.PUBLIC_CLASS_ID.equals(classId)
                            || myClass.equals(classId)) {

                        String title = serverInfo.className + " - " + serverInfo.teacherName;
                        // The listener receives the packet's sender address, not any address
                        // carried inside the message.
                        notifyFoundServer(dp.getAddress().getHostAddress(), title);
                    }
                }
            }
        }
        Log.i(getClass().getSimpleName(), "Exit...");
    }
}
