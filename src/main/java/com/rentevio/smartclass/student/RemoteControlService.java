/*
 * Runs the student side of a classroom link as a foreground service. RemoteControlBinder finds or
 * is given a teacher host and opens it on a ConnectThread, which registers the student. The binder
 * goes online when a session info message arrives, starting every module, the main activity,
 * screen projection and a wake lock. Incoming messages become runnables run through the link
 * session, while chat state (room, members, messages, unread counts) lives in the binder and is
 * shared with upload and download callbacks. Failures schedule a retry at least 5 seconds after
 * the last attempt, and automatic search stops when a channel opens and restarts when it closes,
 * unless an IP is bound.
 */
package com.rentevio.smartclass.student;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.rentevio.cache.store.CacheStore;
import com.rentevio.common.util.DeviceUtils;
import com.rentevio.common.util.FileUtils;
import com.rentevio.common.util.NetUtils;
import com.rentevio.drawing.DrawingView;
import com.rentevio.ik.NotificationHelper;
import com.rentevio.reg.Reg;
import com.rentevio.smartclass.msg.MsgChatMessage;
import com.rentevio.smartclass.msg.MsgChatRoom;
import com.rentevio.smartclass.msg.MsgCredit;
import com.rentevio.smartclass.msg.MsgHDHeartbeat;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;
import com.rentevio.smartclass.msg.MsgHDStudentInfo;
import com.rentevio.smartclass.msg.MsgPraise;
import com.rentevio.smartclass.msg.MsgReview;
import com.rentevio.smartclass.msg.MsgSettings;
import com.rentevio.smartclass.msg.MsgUpdateServerInfo;
import com.rentevio.smartclass.student.chat.model.ChatMember;
import com.rentevio.smartclass.student.chat.model.ChatMessage;
import com.rentevio.smartclass.student.core.Paths;
import com.rentevio.smartclass.student.core.RemoteFile;
import com.rentevio.smartclass.student.core.ServerSearch;
import com.rentevio.smartclass.student.core.ServerSettings;
import com.rentevio.smartclass.student.core.UserSettings;
import com.rentevio.smartclass.student.module.CacheModule;
import com.rentevio.smartclass.student.module.ClassroomModule;
import com.rentevio.smartclass.student.module.DeviceModule;
import com.rentevio.smartclass.student.module.DrawingModule;
import com.rentevio.smartclass.student.module.EventModule;
import com.rentevio.smartclass.student.module.FileModule;
import com.rentevio.smartclass.student.module.MiscModule;
import com.rentevio.smartclass.student.module.Module;
import com.rentevio.smartclass.student.module.RemoteModule;
import com.rentevio.smartclass.student.module.SessionModule;
import com.rentevio.smartclass.student.module.StatusModule;
import com.rentevio.smartclass.student.module.SystemModule;
import com.remote.link.ClientListener;
import com.remote.link.LinkChannel;
import com.remote.link.LinkClient;
import com.remote.link.LinkService;
import com.remote.link.LinkSession;
import com.remote.link.MessageReceiver;
import com.remote.link.proto.LinkMessage;
import com.sddkt.smartclass.student.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadStatusDelegate;
import net.gotev.uploadservice.ftp.FTPUploadRequest;
import net.gotev.uploadservice.ftp.UnixPermissions;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * @description 后台长连接服务
 */
public class RemoteControlService extends LinkService {
    /**
     * Built once per process from the low 32 bits of System.nanoTime(). startForeground and
     * updateNotification both use this id, so each update replaces the foreground notification
     * instead of adding another.
     */
    static private final int notificationId = (int) System.nanoTime();

    /**
     * 获得提示消息
     *
     * @return 提示消息
     */
    private Notification createNotification(boolean connected) {
        Context context = this.getApplicationContext();
        // The pending intent brings up MainActivity as the launcher would; SINGLE_TOP reuses an
        // instance already on top instead of stacking a new one.
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setComponent(new ComponentName(App.getInstance().getPackageName(), MainActivity.class.getName()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // connected picks the online or offline text, which serves as both content text and
        // ticker.
        String description = getString(connected ? R.string.student_notification_online : R.string.student_notification_offline);

        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.notification_icon)
                .setContentTitle(getString(this.getApplicationInfo().labelRes))
                .setContentText(description)
                .setTicker(description)
                .setContentIntent(intent)
                .setWhen(System.currentTimeMillis());
        // Android O and later need a channel for a notification to be shown, so the channel id
        // from NotificationHelper is set there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NotificationHelper.getChannelId());
        }
        Notification n = builder.build();
        // Assigning the flags makes the notification ongoing and not removable by clear-all, as
        // fits the service's foreground notice.
        n.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        return n;
    }

    /**
     * 创建上传配置
     *
     * @param context 上下文
     * @return 上传配置
     */
    static private UploadNotificationConfig createUploadConfig(Context context, int titleId) {
        Resources resources = context.getResources();
        UploadNotificationConfig config = new UploadNotificationConfig();
        // One title from titleId covers every state, no click intent is attached, the notification
        // clears when acted on, and no ringtone plays. The four blocks below set message, icon and
        // color for progress, completed, error and cancelled.
        config.setTitleForAllStatuses(resources.getString(titleId))
                .setRingToneEnabled(false)
                .setClickIntentForAllStatuses(null)
                .setClearOnActionForAllStatuses(true);
        // 进度配置
        config.getProgress().message = resources.getString(R.string.uploadservice_uploading);
        config.getProgress().iconResourceID = R.drawable.ic_upload;
        config.getProgress().iconColorResourceID = Color.BLUE;
        // 完成配置
        config.getCompleted().message = resources.getString(R.string.uploadservice_upload_success);
        config.getCompleted().iconResourceID = R.drawable.ic_upload_success;
        config.getCompleted().iconColorResourceID = Color.GREEN;
        // 失败配置
        config.getError().message = resources.getString(R.string.uploadservice_upload_error);
        config.getError().iconResourceID = R.drawable.ic_upload_error;
        config.getError().iconColorResourceID = Color.RED;
        // 取消配置
        config.getCancelled().message = resources.getString(R.string.uploadservice_upload_cancelled);
        config.getCancelled().iconResourceID = R.drawable.ic_cancelled;
        config.getCancelled().iconColorResourceID = Color.YELLOW;
        return config;
    }

    /**
     * 开始上传文件
     *
     * @param roomId  房间编号
     * @param file    本地文件
     * @param message 聊天消息
     * @return 上传任务编号，失败时为null
     */
    static private String uploadChatFile(String roomId, File file, ChatMessage message) {
        // Uploading needs the current controller and both server URLs, which come from the session
        // info; without a controller or a session, nothing is uploaded and null is returned.
        DrawingController ra = App.getController();
        if (ra != null) {
            Context context = ra.getContext();
            String ftpUrl = ra.getFtpUrl();
            String httpUrl = ra.getHttpUrl();
            if (ftpUrl != null && httpUrl != null) {
                Uri ftpUri = Uri.parse(ftpUrl); // FTP路径
                // The FTP URL carries user:password in its user-info part; the first two fields
                // become the login.
                String[] loginInfo = ftpUri.getUserInfo().split(":"); // 解析登录信息
                // The same relative path is used on the FTP server and appended to the HTTP base,
                // so the link in the chat message points at the uploaded file. For sender 42 and
                // file a.png the path is .temp/chat/42/a.png.
                String relativePath = ".temp/chat/" + message.getSender().getId() + "/" + file.getName(); // 上传目录
                final DrawingController controller = ra;
                // 创建聊天消息
                final MsgChatMessage msg = new MsgChatMessage();
                msg.timestamp = message.getCreatedAt().getTime();
                msg.id = message.getId();
                msg.fromRoom = roomId;
                msg.fromMember = message.getSender().getId();
                // A null receiver marks a message to the whole room.
                msg.toMember = message.getReceiver() == null ? null : message.getReceiver().getId();
                // 设置消息内容
                if (message.getAttachment() != null) {
                    msg.file = Uri.withAppendedPath(Uri.parse(httpUrl), relativePath).toString();
                    msg.fileSize = file.length();
                } else if (message.getImageUrl() != null) {
                    msg.image = Uri.withAppendedPath(Uri.parse(httpUrl), relativePath).toString();
                }
                // 开始上传
                FTPUploadRequest uploadRequest = (FTPUploadRequest) new FTPUploadRequest(context, ftpUri.getHost(), ftpUri.getPort())
                        .setMaxRetries(3)
                        .setNotificationConfig(createUploadConfig(context, R.string.ftp_upload))
                        .setUsernameAndPassword(loginInfo[0], loginInfo[1])
                        .setCreatedDirectoriesPermissions(new UnixPermissions("777"))
                        .setSocketTimeout(5000)
                        .setConnectTimeout(5000)
                        .setDelegate(new UploadStatusDelegate() {
                            // Each callback stores progress on the ChatMessage and pushes it to
                            // the UI through notifyMessageUpdated, with -1 marking error or
                            // cancellation. The controller is cast to RemoteControlBinder to reach
                            // that method.
                            @Override
                            public void onProgress(Context context, UploadInfo uploadInfo) {
                                message.setProgress(uploadInfo.getProgressPercent());
                                ((RemoteControlBinder) controller).notifyMessageUpdated(message);
                            }

                            @Override
                            public void onError(Context context, UploadInfo uploadInfo, ServerResponse response, Exception exception) {
                                message.setProgress(-1);
                                ((RemoteControlBinder) controller).notifyMessageUpdated(message);
                            }

                            @Override
                            public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse response) {
                                message.setProgress(uploadInfo.getProgressPercent());
                                ((RemoteControlBinder) controller).notifyMessageUpdated(message);

                                // The controller is looked up again at completion, so the message
                                // goes through whichever controller is current then, and is
                                // dropped if there is none.
                                DrawingController ra = App.getController();
                                if (ra != null) {
                                    ra.sendMessage(null, msg);
                                }
                            }

                            @Override
                            public void onCancelled(Context context, UploadInfo uploadInfo) {
                                message.setProgress(-1);
                                ((RemoteControlBinder) controller).notifyMessageUpdated(message);
                            }
                        });
                // startUpload returns the upload id that callers keep on the message; a missing
                // file is logged and leads to the null return below.
                try {
                    uploadRequest.addFileToUpload(file.getAbsolutePath(), relativePath);
                    return uploadRequest.startUpload();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * @description 连接类
     */
    static private class ConnectThread implements Runnable {
        /**
         * started lets start3 spawn at most one thread per instance and is never reset, so a
         * stopped ConnectThread cannot be restarted; stopped ends the polling loop in run().
         */
        private AtomicBoolean started = new AtomicBoolean(false);
        private AtomicBoolean stopped = new AtomicBoolean(false);

        private Thread thread;
        /**
         * Published by run() only after connect(), and read and cleared by stop() from another
         * thread.
         */
        private LinkClient client;

        // 参数
        private RemoteControlBinder binder;
        /**
         * host identifies the attempt: connectTo skips a new attempt to the same host, and
         * getConnectedIp reports it.
         */
        private String host;
        private int port;

        /**
         * @param binder 连接线程要处理的服务绑定者
         * @param host   服务端的主机地址
         * @param port   服务端的端口
         */
        ConnectThread(RemoteControlBinder binder, String host, int port) {
            this.binder = binder;
            this.host = host;
            this.port = port;
        }

        /**
         * 启动线程
         */
        void start3() {
            // A second call is ignored.
            if (!started.get()) {
                started.set(true);
                thread = new Thread(this);
                thread.start();
            }
        }

        /**
         * 停止线程
         */
        void stop() {
            // Does nothing if start3 was never called, so binder stays attached in that case.
            if (started.get()) {
                stopped.set(true);

                if (client != null) {
                    client.close();
                    client.setMessageReceiver((MessageReceiver) null);
                    client.setClientListener((ClientListener) null);
                    client = null;
                }

                // stop() blocks here until run() returns, so the second client check and the
                // detach below do not race with run().
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                thread = null;
                // A client that run() made after the check above is closed once run() has ended.
                if (client != null) {
                    client.close();
                    client.setMessageReceiver((MessageReceiver) null);
                    client.setClientListener((ClientListener) null);
                    client = null;
                }

                // Detaching after the join also removes a channel that run() attached just before
                // it saw stopped; binder is then dropped.
                binder.detachChannel();
                binder = null;
            }
        }

        @Override
        public void run() {
            // The client is set up in a local and published once it is connecting, so stop() can
            // neither null it halfway nor close it before connect().
            LinkClient newClient = new LinkClient(host, port);
            // Receiver and listener are set before connect() so callbacks raised while connecting
            // reach the binder.
            newClient.initialize();
            newClient.setMessageReceiver((MessageReceiver) binder);
            newClient.setClientListener((ClientListener) binder);
            newClient.connect();
            client = newClient;

            // Polls every 5 ms until the published client reports connected or stop() sets
            // stopped.
            while (!stopped.get()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LinkClient current = client;
                if (current != null && current.isConnected()) break;
            }

            // Only a connection that was not stopped is attached; registration then identifies
            // this device as a student by the stored user id.
            if (!stopped.get()) {
                binder.attachChannel((LinkChannel) newClient);
                // 发送注册消息
                MsgHDRegisterInfo info = new MsgHDRegisterInfo();
                info.userType = MsgHDRegisterInfo.USER_TYPE_STUDENT;
                info.uniqueId = String.valueOf(UserSettings.getInstance().getId());
                binder.sendMessage(null, info);
            }
        }
    }

    /**
     * @description 绑定类
     */
    private class RemoteControlBinder extends LinkService.LinkBinder implements ClientListener, DrawingController {
        /**
         * Created on first acquire and reused; held from goOnline until goOffline or release.
         */
        private PowerManager.WakeLock wakeLock;
        private ConnectThread connectThread;
        /**
         * Set by release() or by the shutdown receiver; connectTo refuses to connect once it is
         * true.
         */
        private boolean released;
        private boolean online; // 是否已连接上教师端？连上却没有用户也称为“未连接”
        /**
         * False until the first MsgCredit after going online, so that value is taken as the
         * starting score rather than as a change.
         */
        private boolean creditInitialized;
        private final List<ControllerListener> listeners = new ArrayList<ControllerListener>(4);
        private int score = 0;
        /**
         * Set from MsgHDSessionInfo and cleared in goOffline; supplies the FTP and HTTP URLs,
         * teacher name and class name.
         */
        private MsgHDSessionInfo session;
        /**
         * Class seen in the last session; a different class clears the chat room and history.
         */
        private String classId;
        private ScoreListener scoreListener;
        private ConnectionStateListener connectionListener;
        // 聊天的数据
        private final List<ChatMessage> chatMessages = new ArrayList<>();
        private String roomId;
        private String roomName;
        private ChatMember[] members;
        private ChatRoomListener chatRoomListener;
        private ChatSessionListener listener;

        /**
         * Filled with the Wi-Fi SSID and the host being connected to by onConnectFailed and
         * onConnectError.
         */
        private final String connectFailFormat = RemoteControlService.this.getString(R.string.format_connect_fail);
        /**
         * goOnline starts and goOffline stops the modules in this insertion order; four of them
         * are also kept in fields for direct calls.
         */
        private final List<Module> modules = new ArrayList<>(16);
        private final DrawingModule drawingModule;
        private final FileModule fileModule;
        private final CacheModule cacheModule;
        private final MiscModule miscModule;

        RemoteControlBinder(Context context) {
            super(context);

            // 存放模块
            modules.add(new SystemModule());
            modules.add(new SessionModule());
            modules.add(new DeviceModule());
            modules.add(new RemoteModule());
            modules.add(new ClassroomModule());
            drawingModule = new DrawingModule();
            modules.add(drawingModule);
            fileModule = new FileModule(context);
            modules.add(fileModule);
            cacheModule = new CacheModule();
            modules.add(cacheModule);
            miscModule = new MiscModule();
            modules.add(miscModule);
            modules.add(new EventModule());
            modules.add(new StatusModule());

            // Each module is also registered with the LinkBinder base through addModule.
            for (Module m : modules) addModule(m);

            // 注册广播接收者
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SHUTDOWN);
            filter.addAction(Intent.ACTION_REBOOT);
            // On shutdown or reboot the binder is marked released before disconnecting, so a retry
            // that fires later ends in connectTo without connecting.
            shutdownReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    released = true;
                    disconnect();
                }
            };
            RemoteControlService.this.registerReceiver(shutdownReceiver, filter);
        }

        // ########## 广播接收者 ##########

        private final BroadcastReceiver shutdownReceiver;

        /**
         * 统计未读的聊天消息
         *
         * @return 未读消息的数量
         */
        private int countUnread() {
            // Counts unread messages of every kind, group and private.
            int count = 0;
            for (ChatMessage message : chatMessages) {
                if (message.isUnread()) {
                    count++;
                }
            }
            return count;
        }

        /**
         * @return 生成新的消息编号
         */
        private String newMessageId() {
            // Uses the low 64 bits of a random UUID as a signed decimal, so an id may start with a
            // minus sign.
            return Long.toString(UUID.randomUUID().getLeastSignificantBits());
        }

        /**
         * @return 获取自己
         */
        private ChatMember selfMember() {
            // Builds a new ChatMember on each call with the current online flag, so comparisons
            // elsewhere rely on ChatMember.equals rather than identity.
            UserSettings uom = UserSettings.getInstance();
            return new ChatMember(uom.getId(), uom.getName(), uom.getAvatar(), online);
        }

        /**
         * 收到聊天消息
         *
         * @param msg {@link MsgChatMessage}
         */
        private void onChatMessage(MsgChatMessage msg) {
            // Messages from senders not in the current member list are dropped.
            ChatMember from = findMember(msg.fromMember);
            if (from == null) return;
            // 创建新消息
            ChatMessage message = new ChatMessage(msg.id, from, null, Calendar.getInstance().getTime());
            if (msg.toMember != null) message.setReceiver(findMember(msg.toMember));
            // 如果是文字消息
            if (msg.text != null) {
                message.setText(msg.text);
            } else if (msg.image != null) {
                message.setImage(new ChatMessage.Image(msg.image));
            } else if (msg.file != null) {
                message.setAttachment(new ChatMessage.Attachment(msg.file, msg.fileSize));
            }
            chatMessages.add(message);
            // 通知监听改变
            if (chatRoomListener == null || !chatRoomListener.onMessageReceived(message)) {
                updateUnsentCount();
            } else {
                message.markRead();
            }
        }

        /**
         * 收到加入聊天室的消息
         *
         * @param msg {@link MsgChatRoom}
         */
        private void onChatRoom(MsgChatRoom msg) {
            // A null room id means leaving the room: all chat state is cleared and the room
            // listener is not notified.
            if (msg.roomId == null) {
                roomId = null;
                roomName = null;
                members = null;
                chatMessages.clear();
                return;
            }
            // Compared before roomId is overwritten, so the first room after none counts as a
            // change.
            boolean roomChanged = !msg.roomId.equals(roomId);
            // 如果房间发生改变，需要清空聊天记录
            roomId = msg.roomId;
            roomName = msg.roomName;
            members = new ChatMember[msg.members.length];
            for (int i = 0; i < members.length; i++) {
                MsgChatRoom.Member m = msg.members[i];
                // Every member of the new list is marked online.
                members[i] = new ChatMember(m.id, m.name, m.photo, true);
            }
            // 如果有不存在的聊天用户，需要删除对应消息
            if (roomChanged) {
                chatMessages.clear(); // 清空聊天记录
            } else {
                // 在房间不变的情况下，清理不存在的用户的聊天消息
                // 不能遍历中删除！得遍历完之后再删
                List<ChatMessage> toRemove = new ArrayList<>();
                for (ChatMessage c : chatMessages) {
                    // A message is removed if its sender left, or if it was private and its
                    // receiver left.
                    if (c.getReceiver() != null && !isMember(c.getReceiver()) || !isMember(c.getSender())) {
                        toRemove.add(c);
                    }
                }
                // 一次性删除
                chatMessages.removeAll(toRemove);
            }
            // 通知监听器
            if (chatRoomListener != null) {
                chatRoomListener.onRoomChanged(roomId, roomName, members);
            }
        }

        /**
         * 显示一个提示消息
         *
         * @param text 消息内容
         * @param ip   服务端地址
         */
        private void showToast(String text, String ip) {
            Context context = RemoteControlService.this.getApplicationContext();
            Intent toastIntent = new Intent(context, ToastDialog.class);
            // Shown through ToastDialog in a new task, with the server IP passed along with the
            // text.
            toastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            toastIntent.putExtra("content", text);
            toastIntent.putExtra("server_ip", ip);
            context.startActivity(toastIntent);
        }

        /**
         * 通知消息改变
         *
         * @param message 收到一个新的消息
         */
        private void notifyMessageUpdated(final ChatMessage message) {
            // Callbacks arrive from upload, compression and download code, so delivery to the room
            // listener is moved to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chatRoomListener != null) {
                        chatRoomListener.onMessageUpdated(message);
                    }
                }
            });
        }

        /**
         * 确定指定用户是否在聊天室中
         *
         * @param member 用户
         * @return 是否在聊天室中
         */
        private boolean isMember(ChatMember member) {
            // Linear search by ChatMember.equals; false when no room is set.
            if (members != null) {
                for (ChatMember b : members) {
                    if (b.equals(member)) return true;
                }
            }
            return false;
        }

        /**
         * 查找两人之间的消息
         *
         * @param member 查找目标，可为null，为null时表示查找全体消息
         * @return 聊天消息列表
         */
        private List<ChatMessage> messagesWith(ChatMember member) {
            List<ChatMessage> list = new ArrayList<>();
            // A private conversation holds messages from member to self and from self to member;
            // with a null member only group messages, those without a receiver, are returned.
            // Order follows chatMessages.
            if (member != null) {
                for (ChatMessage message : chatMessages) {
                    if (member.equals(message.getSender()) && selfMember().equals(message.getReceiver()) // 发给自己
                            || member.equals(message.getReceiver()) && selfMember().equals(message.getSender())) { // 自己发出
                        list.add(message);
                    }
                }
            } else {
                // 查找全体消息
                for (ChatMessage message : chatMessages) {
                    if (message.getReceiver() == null) list.add(message);
                }
            }
            return list;
        }

        /**
         * 显示连接的提示消息
         *
         * @param text 消息内容
         */
        private void showConnectToast(String text) {
            // The connect toast appears only while no server IP is bound.
            if (getBoundIp() == null) {
                Context context = RemoteControlService.this.getApplicationContext();
                Intent toastIntent = new Intent(context, ToastDialog.class);
                toastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                toastIntent.putExtra("content", text);
                context.startActivity(toastIntent);
            }
        }

        /**
         * 用于连接服务端
         *
         * @param ip 要连接的服务端IP地址
         */
        synchronized private void connectTo(String ip) {
            // Guards run in order: released binder, logged-out user, a nonzero
            // Reg.checkEnvironment(), then an attempt already made to the same host.
            if (released) return;
            String format = "尝试连接%s，本机已绑定%s";
            Log.d(getClass().getSimpleName(), String.format(format, ip, String.valueOf(getBoundIp())));

            if (!UserSettings.getInstance().isLoggedIn()) {
                Log.e(getClass().getSimpleName(), "用户未登录，禁止连接");
                return;
            }

            if (Reg.checkEnvironment() != 0) return;

            // 已在连接同一地址时不重复连接
            if (connectThread != null && connectThread.host.equals(ip)) return;

            // A thread for another host is stopped, blocking until it ends, and a pending retry is
            // cancelled, so only one ConnectThread exists at a time.
            if (connectThread != null) {
                connectThread.stop();
                connectThread = null;
            }
            getHandler().removeCallbacks(retryRunnable);
            // The port is fixed at 39108; lastConnectTime feeds the 5 second spacing in
            // scheduleReconnect.
            connectThread = new ConnectThread(this, ip, 39108);
            connectThread.start3();
            lastConnectTime = System.currentTimeMillis();
        }

        /**
         * 查找指定编号的用户
         *
         * @param id 用户编号
         * @return 寻找到的用户，找不到返回null
         */
        private ChatMember findMember(String id) {
            if (members != null) {
                for (ChatMember m : members) {
                    // Returns the first member whose id equals id, or null when no room is set.
                    if (m.getId().equals(id)) return m;
                }
            }
            return null;
        }

        /**
         * 获取保持唤醒锁
         */
        private void acquireWakeLock() {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) RemoteControlService.this.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    // The lock turns the screen on when acquired and is held without a timeout
                    // until releaseWakeLock.
                    wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, "smart_class_student");
                }
            }
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        /**
         * 释放保持唤醒锁
         */
        private void releaseWakeLock() {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        /**
         * 是否可以绘制悬浮元素？
         *
         * @return true可绘制、false不可绘制
         */
        private boolean canDrawOverlay() {
            // Before Android M the overlay permission is granted at install, so only M and later
            // ask Settings.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || Settings.canDrawOverlays(RemoteControlService.this.getApplicationContext());
        }

        /**
         * 用户完成签到
         */
        private void goOnline() {
            // Only the first transition runs; further session messages while online leave modules,
            // activities and the wake lock as they are.
            if (!online) {
                online = true;

                // connectMode tells the connection listener how the attempt was made.
                if (connectionListener != null) connectionListener.onConnected(getConnectedIp(), connectMode);

                for (ControllerListener l : listeners) l.onOnline(this);

                Context context = RemoteControlService.this.getApplicationContext();
                // Modules start before MainActivity is launched and before the projection request
                // is posted.
                for (Module m : modules) m.start(context);
                // 启动主窗口
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                // 如果是Android-L以上，需要获取MediaProjection权限
                requestProjectionStart();
                // 唤醒系统
                acquireWakeLock();
                // 更新通知信息
                RemoteControlService.this.updateNotification(true);
            }
        }

        /**
         * 用户下线（登出）
         */
        private void goOffline() {
            if (online) {
                online = false;
                // Per-session state is reset so the next session starts with no session info, no
                // credit history and a score of 0.
                session = null;
                creditInitialized = false;
                score = 0;

                if (connectionListener != null) connectionListener.onDisconnected();

                for (ControllerListener l : listeners) l.onOffline(this);

                Context context = RemoteControlService.this.getApplicationContext();
                // Modules stop in the order they started, then the projection and wake lock are
                // released.
                for (Module m : modules) m.stop(context);
                releaseProjection();
                // 取消保持唤醒
                releaseWakeLock();
                // 更新通知信息
                RemoteControlService.this.updateNotification(false);
                // 如果无法获取SSID，说明WIFI未连接
                if (getWifiSsid() == null) {
                    // A null SSID from getWifiSsid() is taken as Wi-Fi being down, and the user is
                    // told so.
                    Toast.makeText(getContext(), R.string.rentevio__toast_wifi_disconnected, Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * @return 正在连接的服务端IP地址，null：未连接
         */
        private String getConnectedIp() {
            // Reports the host of the current ConnectThread, which is set as soon as an attempt
            // starts, not only once connected.
            return connectThread != null ? connectThread.host : null;
        }

        /**
         * 上传学生信息
         */
        private void uploadStudentInfo() {
            MsgHDStudentInfo msg = new MsgHDStudentInfo();
            msg.classId = UserSettings.getInstance().getClassId();
            msg.className = UserSettings.getInstance().getClassName();
            msg.name = getStudentId();
            msg.avatar = getAvatar();
            // A local avatar is sent as file bytes instead of a URL; Uri.getPath() drops the
            // ?time= query that uploadAvatar appends, leaving the file path.
            if (msg.avatar != null && msg.avatar.startsWith("file://")) {
                msg.setData(FileUtils.read(new File(Uri.parse(msg.avatar).getPath())));
                msg.avatar = null;
            }
            sendMessage(null, msg);
        }

        /**
         * 通知未读消息数量
         */
        private void updateUnsentCount() {
            // Nothing happens without a session listener; otherwise it gets the count of all
            // unread messages and the count from countUnsent.
            if (listener != null) {
                int unread = countUnread();
                int unsent = countUnsent();
                listener.onUnreadChanged(this, unread, unsent);
            }
        }

        // ########## Connect Handler ##########

        /**
         * 根据悬浮窗权限和前台应用显示或隐藏悬浮窗
         */
        private final Runnable overlayChecker = new Runnable() {
            // Package names treated as cameras, built on first use.
            private List<String> cameraPackages;

            @Override
            public void run() {
                // Without overlay permission nothing is shown or hidden. When DeviceUtils asks for
                // it the overlay is hidden; otherwise it is hidden only while a listed camera app
                // owns the top task.
                if (!canDrawOverlay()) {
                    return;
                }
                if (DeviceUtils.shouldHideOverlay(RemoteControlBinder.this.getContext())) {
                    App.getInstance().hideOverlay();
                    return;
                }
                ActivityManager am = (ActivityManager) RemoteControlService.this.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    // getRunningTasks(1) asks for the single top task; any other result size skips
                    // the camera check and the overlay is shown.
                    List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
                    if (runningTasks != null && runningTasks.size() == 1) {
                        ActivityManager.RunningTaskInfo info = runningTasks.get(0);
                        if (cameraPackages == null) {
                            cameraPackages = new ArrayList<>(12);
                            cameraPackages.add("com.android.camera");
                            cameraPackages.add("com.android.camera2");
                        }
                        // 相机在前台时隐藏悬浮窗
                        if (cameraPackages.contains(info.topActivity.getPackageName())) {
                            App.getInstance().hideOverlay();
                            return;
                        }
                    }
                }
                App.getInstance().showOverlay();
            }
        };

        /**
         * 连接连接辅助器
         */
        private final Runnable retryRunnable = new Runnable() {
            @Override
            public void run() {
                // Retries only the bound IP, and only while Wi-Fi has an SSID and an IP is bound.
                String boundIp = RemoteControlBinder.this.getBoundIp(); // 绑定的IP
                if (!TextUtils.isEmpty(getWifiSsid()) && !TextUtils.isEmpty(boundIp)) {
                    connectToServer(boundIp);
                }
            }
        };

        /**
         * 请求创建MediaProjection
         */
        private void requestProjectionStart() {
            // Only on Lollipop and later and only when no projection is held; after a 1 second
            // delay ScreenshotActivity starts as a new, cleared task, and setProjection takes the
            // result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mediaProjection == null) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Context context = RemoteControlService.this.getApplicationContext();
                        Intent newIntent = new Intent(context, ScreenshotActivity.class);
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(newIntent);
                    }
                }, 1000);
            }
        }

        // ########## Projection 处理 ##########
        private MediaProjection mediaProjection;
        private ProjectionCallback projectionRequest;
        private MediaProjection.Callback projectionCallback;

        /**
         * 释放MediaProjection
         */
        private void releaseProjection() {
            if (mediaProjection != null) {
                // The stop callback is unregistered before stop(), so releasing here does not run
                // its toast and nested release.
                if (projectionCallback != null) {
                    mediaProjection.unregisterCallback(projectionCallback);
                    projectionCallback = null;
                }
                mediaProjection.stop();
                mediaProjection = null;

                Log.i("RemoteControlBinder", "已关闭MediaProjection");
            }
        }

        @Override
        protected void onMessage(LinkSession s, String tag, LinkMessage message) {
            // Heartbeats are dropped before any other handling.
            if (message instanceof MsgHDHeartbeat) return;

            Runnable runnable = null;

            // Known message types become runnables handed to the session at the end; any other
            // type goes to the base class at once.
            if (message instanceof MsgHDSessionInfo) {
                Log.d("RemoteControlBinder", "验证用户通过");
                // 验证用户通过
                final MsgHDSessionInfo info = (MsgHDSessionInfo) message;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The session is stored first, since getters such as getFtpUrl,
                        // getTeacherName and getClassName read it; student info is sent before
                        // going online.
                        session = info;
                        Log.i("session", session.toString());
                        // The class from the session is saved to user settings before it is
                        // compared with classId.
                        UserSettings.getInstance().setClass(session.classId, session.className);
                        // 如果班级编号发生改变
                        if (!session.classId.equals(classId)) {
                            classId = session.classId;
                            roomId = null;
                            roomName = null;
                            members = null;
                            chatMessages.clear();
                        }
                        // 提交本机信息
                        uploadStudentInfo();
                        // 上线
                        goOnline();
                    }
                };
            } else if (message instanceof MsgUpdateServerInfo) {
                final MsgUpdateServerInfo update = (MsgUpdateServerInfo) message;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Only non-null fields replace the stored names; every ControllerListener
                        // then gets the full current info.
                        if (update.teacherName != null) {
                            session.teacherName = update.teacherName;
                            Log.i("更新老师名称", "name=" + session.teacherName);
                        }
                        if (update.className != null) {
                            session.className = update.className;
                            Log.i("更新班级名称", "name=" + session.className);
                        }
                        for (ControllerListener listener : listeners) {
                            listener.onInfoChanged(getClassName(), getTeacherName(), getStudentId(), getAvatar());
                        }
                    }
                };
            } else if (message instanceof MsgCredit) {
                final MsgCredit score = (MsgCredit) message;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Example: after going online, a first credit of 10 only sets the score; a
                        // next credit of 12 calls scoreListener with 10 and 12.
                        // ControllerListeners get the score each time, including the first.
                        final int oldValue = RemoteControlBinder.this.score;
                        RemoteControlBinder.this.score = score.score;

                        if (!creditInitialized) {
                            creditInitialized = true;
                        } else if (oldValue != RemoteControlBinder.this.score && scoreListener != null) {
                            scoreListener.onScoreChanged(oldValue, RemoteControlBinder.this.score);
                        }

                        for (ControllerListener l : listeners) {
                            l.onScoreChanged(RemoteControlBinder.this.score);
                        }
                    }
                };
            } else if (message instanceof MsgSettings) {
                final MsgSettings settings = (MsgSettings) message;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // A null platform URL leaves the current one unchanged.
                        if (settings.platformUrl != null) {
                            Platform.setUrl(settings.platformUrl);
                        }
                    }
                };
            } else if (message instanceof MsgReview) {
                final MsgReview review = (MsgReview) message;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Category 0 opens the review dialog in quick mode.
                        boolean quick = review.category == 0;
                        new ReviewDialog(RemoteControlService.this.getApplicationContext(), review.optionTag, quick).show();
                    }
                };
            } else if (message instanceof MsgChatRoom) {
                final MsgChatRoom _room = (MsgChatRoom) message;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        onChatRoom(_room);
                    }
                };
            } else if (message instanceof MsgChatMessage) {
                final MsgChatMessage chatMessage = (MsgChatMessage) message;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        onChatMessage(chatMessage);
                    }
                };
            } else {
                super.onMessage(s, tag, message);
                return;
            }
            // The handler runs through the session's execute instead of inline on the receiving
            // call.
            s.execute(runnable);
        }


        // ########## To Override ##########

        @Override
        protected void onChannelOpened() {
            // Once a channel is open, automatic search is stopped.
            super.onChannelOpened();
            stopSearch();
        }

        @Override
        protected void onChannelClosed() {
            // A closed channel takes the student offline and restarts search.
            super.onChannelClosed();
            goOffline();
            restartSearch();
        }

        @Override
        public void release(Context context) {
            // released is set first so a retry that fires during teardown cannot reconnect; the
            // receiver registered in the constructor is unregistered here.
            released = true;
            fileModule.release();
            listeners.clear();
            chatMessages.clear();
            modules.clear();
            disconnect();
            RemoteControlService.this.unregisterReceiver(shutdownReceiver);
            releaseWakeLock();
            super.release(context);
        }

        @Override
        public void onConnectFailed() {
            // 连接错误
            final String text = String.format(connectFailFormat,
                    String.valueOf(getWifiSsid()),
                    String.valueOf(getConnectedIp()));
            // The toast is shown on the UI thread; the retry is scheduled on a new thread because
            // scheduleReconnect takes the binder lock and the disconnect() inside it joins the
            // connect thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showConnectToast(text);
                }
            });
            // 稍后重新连接
            new Thread() {
                @Override
                public void run() {
                    scheduleReconnect();
                }
            }.start();
        }

        @Override
        public String getBoundIp() {
            // The bound IP is kept in ServerSettings; null means unbound, which allows search and
            // connect toasts.
            return ServerSettings.getInstance().getServerIp();
        }

        @Override
        public String getClassName() {
            // Prefers the session's class name, then the saved one, then an empty string.
            if (session != null) {
                return session.className;
            }
            String className = UserSettings.getInstance().getClassName();
            return className != null ? className : "";
        }

        @Override
        public void setClassName(String className) {
            // Empty names are ignored; otherwise the name is saved, sent to the server, announced
            // to listeners and passed to ObtainUserInfo.
            if (!TextUtils.isEmpty(className)) {
                UserSettings.getInstance().setClassName(className).save();
                // 上传学生信息
                uploadStudentInfo();
                // 通知监听器
                for (ControllerListener listener : listeners) {
                    listener.onInfoChanged(getClassName(), getTeacherName(), getStudentId(), getAvatar());
                }
                // 更新用户信息
                ObtainUserInfo.sendUserInfo(getContext());
            }
        }

        @Override
        public String getTeacherName() {
            // Empty string without a session.
            return session != null ? session.teacherName : "";
        }

        @Override
        public String getStudentId() {
            // Falls back to the stored number as a string when no name is set.
            String uid = UserSettings.getInstance().getName();
            return uid != null ? uid : String.valueOf(UserSettings.getInstance().getNumber());
        }

        @Override
        public String getFtpUrl() {
            // Null without a session, which makes uploadChatFile return null.
            return session != null ? session.ftpUrl : null;
        }

        @Override
        public String getHttpUrl() {
            return session != null ? session.httpUrl : null;
        }

        @Override
        public String getAvatar() {
            return UserSettings.getInstance().getAvatar();
        }

        @Override
        public void uploadAvatar(File avatar) {
            // The time query makes each avatar URL string differ from the last, even for the same
            // file.
            final String url = Uri.fromFile(avatar).toString() + "?time=" + System.currentTimeMillis();
            // 保存头像路径
            UserSettings.getInstance().setAvatar(url).save();
            // 通知监听者
            for (ControllerListener listener : listeners) {
                listener.onInfoChanged(getClassName(), getTeacherName(), getStudentId(), getAvatar());
            }
            // 上传学生信息
            uploadStudentInfo();
            // 更新用户信息
            ObtainUserInfo.sendUserInfo(getContext());
        }

        @Override
        public void setServerIp(String ip) {
            // A valid IP is saved and connected to with search stopped; anything else clears the
            // binding, restarts search and drops the connection.
            if (NetUtils.isValidIp(ip)) {
                ServerSettings.getInstance().setServerIp(ip).save();
                stopSearch();
                connectToServer(ip);
            } else {
                ServerSettings.getInstance().setServerIp(null).save();
                restartSearch();
                disconnect();
            }
        }

        @Override
        public int countUnsent() {
            // Counts unread group messages, those without a receiver; own messages are marked read
            // when stored, so they are not counted.
            int count = 0;
            for (ChatMessage message : chatMessages) {
                if (message.isUnread() && message.getReceiver() == null) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public void addListener(ControllerListener listener) {
            // A listener is added once and immediately told the current online or offline state.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                if (online) {
                    listener.onOnline(this);
                } else {
                    listener.onOffline(this);
                }
            }
        }

        @Override
        public void removeListener(ControllerListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void connectToServer(String ip) {
            // 0 when no IP is bound, as for hosts found by search, and 2 when one is;
            // connectScanned uses 1 and connectManual 2.
            this.connectMode = getBoundIp() == null ? 0 : 2;
            connectTo(ip);
        }

        /**
         * Start time of the last attempt in milliseconds.
         */
        private long lastConnectTime;
        /**
         * 发起连接的方式，连接成功时通知监听器
         */
        private int connectMode;

        @Override
        public void connectScanned(String ip) {
            this.connectMode = 1;
            connectTo(ip);
        }

        @Override
        public void connectManual(String ip) {
            this.connectMode = 2;
            connectTo(ip);
        }

        @Override
        public synchronized void disconnect() {
            // Stopping blocks until the connect thread ends; a null field afterwards means no
            // attempt is in progress.
            if (connectThread != null) {
                connectThread.stop();
                connectThread = null;
            }
        }

        synchronized private void scheduleReconnect() {
            // Example: last attempt at 10,000 ms and now 12,000 ms gives a 3,000 ms delay; at
            // 16,000 ms the negative result is clamped to 0 and the retry runs at once. Removing
            // the pending retry first keeps at most one queued.
            getHandler().removeCallbacks(retryRunnable);
            disconnect();
            long time = lastConnectTime + 5000 - System.currentTimeMillis();
            getHandler().postDelayed(retryRunnable, Math.max(0, time));
        }

        @Override
        public void setChatRoomListener(ChatRoomListener listener) {
            // Setting a listener replays the current room at once, with nulls when not in a room.
            this.chatRoomListener = listener;
            // 如果已经在房间中
            if (chatRoomListener != null) {
                chatRoomListener.onRoomChanged(roomId, roomName, members);
            }

        }

        @Override
        public void setChatSessionListener(ChatSessionListener listener) {
            // A new session listener is sent the current counts right away.
            this.listener = listener;

            // 更新未读消息数量
            updateUnsentCount();
        }

        @Override
        public void setMiscCallback(MiscCallback cb) {
            miscModule.setCallback(cb);
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public int getScore() {
            return score;
        }

        @Override
        public MediaProjection getProjection() {
            return mediaProjection;
        }

        @Override
        public void setProjection(MediaProjection projection) {
            // 释放原有的Projection
            releaseProjection();

            Log.i("RemoteControlBinder", "已打开MediaProjection");

            // 更新当前的Projection
            mediaProjection = projection;
            // On Lollipop and later a stop callback is registered on the binder's handler; if the
            // projection is stopped from outside, the user is told and it is released.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                projectionCallback = new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        Log.e("RemoteControlBinder", "MediaProjection被外部程序占用");
                        // 提示用户
                        Toast.makeText(RemoteControlService.this.getApplicationContext(), R.string.toast_miracast_error, Toast.LENGTH_LONG).show();
                        // 释放Projection
                        releaseProjection();
                    }
                };
                mediaProjection.registerCallback(projectionCallback, getHandler());
            }

            // 通知
            if (projectionRequest != null) {
                projectionRequest.onProjectionReady(projection);
                projectionRequest = null;
            }
        }

        @Override
        public void setDrawingView(DrawingView drawingView) {
            drawingModule.setDrawingView(drawingView);
        }

        @Override
        public void setScreenshotCallback(DrawingModule.ScreenshotCallback screenshotCallback) {
            // Passes the callback to the drawing module's takeScreenshot with the application
            // context.
            drawingModule.takeScreenshot(RemoteControlService.this.getApplicationContext(), 0, screenshotCallback);
        }

        @Override
        public void requestProjection(ProjectionCallback rl) {
            // Below Lollipop the request is ignored and the callback is not called. With a
            // projection already held the callback is called at once but stays stored, so a later
            // setProjection calls it again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                projectionRequest = rl;
                if (mediaProjection == null) {
                    Log.i("RemoteControlBinder", "请求打开MediaProjection");
                    requestProjectionStart();
                } else {
                    Log.i("RemoteControlBinder", "获取MediaProjection");
                    // 使用已有的Projection
                    if (projectionRequest != null) {
                        projectionRequest.onProjectionReady(mediaProjection);
                    }
                }
            }
        }

        @Override
        public boolean praise(String id) {
            // Praise is sent only while online; the return value tells whether it was sent.
            if (online) {
                MsgPraise msg = new MsgPraise();
                msg.uniqueId = id;
                sendMessage(null, msg);
                return true;
            }
            return false;
        }

        @Override
        public Collection<RemoteFile> getFiles() {
            return fileModule.getFiles();
        }

        @Override
        public void downloadFile(String id) {
            fileModule.downloadFile(RemoteControlService.this.getApplicationContext(), id);
        }

        @Override
        public CacheStore getCache() {
            return cacheModule.getCache();
        }

        @Override
        public ChatMessage sendText(ChatMember to, String text) {
            // Checks run in order, online then a current room; each failure shows a toast and
            // returns null.
            if (!online) {
                Toast.makeText(getContext(), R.string.chat_offline, Toast.LENGTH_SHORT).show();
                return null;
            }
            if (roomId != null) {
                ChatMember from = selfMember();
                // 创建新消息
                ChatMessage message = new ChatMessage(newMessageId(), from, text);
                message.setReceiver(to);
                // 转发到PC
                MsgChatMessage msg = new MsgChatMessage();
                msg.timestamp = message.getCreatedAt().getTime();
                msg.id = message.getId();
                msg.fromRoom = roomId;
                msg.fromMember = from.getId();
                msg.toMember = to == null ? null : to.getId();
                msg.text = text;
                // Text goes to the server at once; the stored copy is marked read so it adds to no
                // unread count.
                sendMessage(null, msg);
                // 保存消息
                chatMessages.add(message);
                message.markRead();
                return message;
            }
            Toast.makeText(getContext(), R.string.chat_disable, Toast.LENGTH_SHORT).show();
            return null;
        }

        @Override
        public ChatMessage sendImage(ChatMember to, File file) {
            if (!online) {
                Toast.makeText(getContext(), R.string.chat_offline, Toast.LENGTH_SHORT).show();
                return null;
            }
            if (roomId != null) {
                ChatMember from = selfMember();
                // 创建新消息
                final ChatMessage message = new ChatMessage(newMessageId(), from, null);
                message.setReceiver(to);
                message.setImage(new ChatMessage.Image("file://" + file.getAbsolutePath()));
                // 缩放图片
                File cacheDir = Paths.chatCacheDir;
                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                    Log.w(getClass().getSimpleName(), "创建目录失败，请检查权限");
                }
                // ignoreBy(100) sets Luban's size threshold below which a file is kept as is;
                // output goes to the chat cache dir and is passed to uploadChatFile with the room
                // id current at that moment.
                Luban.with(RemoteControlService.this.getApplicationContext())
                        .load(file)
                        .ignoreBy(100)
                        .setTargetDir(cacheDir.getAbsolutePath())
                        .setCompressListener(new OnCompressListener() {

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(File compressedFile) {
                                String uploadId = uploadChatFile(roomId, compressedFile, message);
                                if (uploadId != null) {
                                    message.setUploadId(uploadId);
                                    message.setProgress(0);
                                } else {
                                    message.setUploadId(null);
                                    message.setProgress(-1);
                                }
                                notifyMessageUpdated(message);
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                // 上传失败
                                message.setUploadId(null);
                                message.setProgress(-1);
                                notifyMessageUpdated(message);
                            }
                        }).launch();

                message.markRead();
                chatMessages.add(message);
                return message;
            }
            Toast.makeText(getContext(), R.string.chat_disable, Toast.LENGTH_SHORT).show();
            return null;
        }

        @Override
        public ChatMessage sendFile(ChatMember to, File file) {
            // The 20 MiB limit, 20,971,520 bytes, is checked before the online check; a file of
            // exactly that size passes.
            if (file.length() > 20 * 1024 * 1024) {
                Toast.makeText(getContext(), R.string.file_size_limit, Toast.LENGTH_SHORT).show();
                return null;
            }
            if (!online) {
                Toast.makeText(getContext(), R.string.chat_offline, Toast.LENGTH_SHORT).show();
                return null;
            }
            if (roomId != null) {
                ChatMember from = selfMember();
                // 创建新消息
                ChatMessage message = new ChatMessage(newMessageId(), from, null);
                message.setReceiver(to);
                message.setAttachment(new ChatMessage.Attachment("file://" + file.getAbsolutePath(), file.length()));
                // 开始上传文件
                String uploadId = uploadChatFile(roomId, file, message);
                if (uploadId != null) {
                    message.setUploadId(uploadId);
                    message.setProgress(0);
                } else {
                    message.setUploadId(null);
                    message.setProgress(-1);
                }
                message.markRead();
                chatMessages.add(message);
                return message;
            }
            Toast.makeText(getContext(), R.string.chat_disable, Toast.LENGTH_SHORT).show();
            return null;
        }

        @Override
        public void downloadAttachment(final ChatMessage message) {
            final ChatMessage.Attachment attachment = message.getAttachment();
            // Skips messages without an attachment or with a download already running, shown by a
            // set download id.
            if (attachment != null && message.getDownloadId() == null) {
                // Attachments are saved under chat/ in a folder named after the sender.
                String subfolder = "chat/" + folderName(message.getSender().getName());
                String result = fileModule.download(attachment.getUrl(), subfolder, new RemoteFile.DownloadCallback() {
                    @Override
                    public void onFailed() {
                        message.setDownloadId(null);
                        message.setProgress(-1);
                        notifyMessageUpdated(message);
                    }

                    @Override
                    public void onProgress(int progress) {
                        message.setProgress(progress);
                        notifyMessageUpdated(message);
                    }

                    @Override
                    public void onCompleted(File lf) {
                        message.getAttachment().setFile(lf);
                        message.setDownloadId(null);
                        message.setProgress(100);
                        notifyMessageUpdated(message);
                    }
                });
                // fileModule.download returns the download id, or null when the download did not
                // start, which shows as progress -1.
                message.setDownloadId(result);
                message.setProgress(result != null ? 0 : -1);
                notifyMessageUpdated(message);
            }
        }

        /**
         * 将用户名转换为单级目录名
         *
         * @param name 用户名
         * @return 目录名
         */
        private String folderName(String name) {
            // String.valueOf turns a null name into "null". Example: "a/b\c" becomes "a_b_c" and
            // ".." becomes "__", so the folder stays one level under chat/.
            String folder = String.valueOf(name).replace('/', '_').replace('\\', '_');
            if (folder.equals(".") || folder.equals("..")) {
                folder = folder.replace('.', '_');
            }
            return folder;
        }

        @Override
        public void markRead(ChatMember member) {
            boolean changed = false;
            for (ChatMessage message : chatMessages) {
                // Only private messages from member are marked; their group messages stay unread.
                if (message.isUnread()
                        && message.getSender().equals(member) // 来自member的消息
                        && message.getReceiver() != null) { // 私聊消息
                    message.markRead();
                    changed = true;
                }
            }
            if (changed) {
                updateUnsentCount();
            }
        }

        @Override
        public void markAllRead(List<ChatMessage> messages) {
            boolean changed = false;
            // Counts are pushed only if at least one message changed.
            for (ChatMessage message : messages) {
                if (message.isUnread()) {
                    message.markRead();
                    changed = true;
                }
            }
            if (changed) {
                updateUnsentCount();
            }
        }

        @Override
        public int countUnreadFrom(ChatMember member) {
            // Counts only private messages from member that are still unread.
            int count = 0;
            for (ChatMessage message : chatMessages) {
                if (message.isUnread()
                        && message.getSender().equals(member) // 来自member的消息
                        && message.getReceiver() != null) { // 私聊消息
                    count++;
                }
            }
            return count;
        }

        @Override
        public List<ChatMessage> getUnsentMessages(ChatMember with) {
            // Example: read flags read, read, unread, unread give the last two; if the newest
            // message is read the result is empty, and if none is read all are returned. The
            // result is a subList view of a list built for this call.
            List<ChatMessage> list = messagesWith(with);
            if (list.size() > 0) {
                // 查找到最后一个已读消息之后的位置
                int minIndex = 0;
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (!list.get(i).isUnread()) {
                        minIndex = i + 1;
                        break;
                    }
                }
                return list.subList(minIndex, list.size());
            }
            return list; // 长度为0
        }

        @Override
        public List<ChatMessage> getMessages(ChatMember with, Date lastDate, int count) {
            List<ChatMessage> list = messagesWith(with);
            if (list.size() > 0) {
                // 开始位置
                int startIndex = list.size();
                // 找到起始位置
                long timeStamp = lastDate == null ? Long.MAX_VALUE : lastDate.getTime();
                // startIndex is the first message at or after the cutoff, and the page is up to
                // count messages before it. For example, with times 10, 20, 30, 40, cutoff 35 and
                // count 2, the result is 20 and 30. If nothing is at or after the cutoff, as with no
                // cutoff at all, the last count messages are returned.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getCreatedAt().getTime() >= timeStamp) {
                        startIndex = i;
                        break;
                    }
                }
                return list.subList(Math.max(0, startIndex - count), startIndex);
            }
            return list; // 长度为0
        }

        @Override
        public void resendChats() {
            // Marks every stored message read and updates the counts; nothing is sent here.
            markAllRead(chatMessages);
        }

        @Override
        public void onClientConnected(String ip) {
            Log.d(getClass().getSimpleName(), "onClientConnected()");
        }

        @Override
        public void onClientDisconnected(final String ip, int mode) {
            Log.d(getClass().getSimpleName(), "onClientDisconnected()");
            // Mode 1 shows a reconnect prompt with the host's IP; any nonzero mode schedules a
            // retry, and mode 0 does neither.
            if (1 == mode) {
                final String text = RemoteControlService.this.getString(R.string.format_reconnect);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(text, ip);
                    }
                });
            }

            if(mode != 0){
                new Thread() {
                    @Override
                    public void run() {
                        scheduleReconnect();
                    }
                }.start();
            }
        }

        @Override
        public void onConnectError(final String ip) {
            // 连接错误
            final String text = String.format(connectFailFormat,
                    String.valueOf(getWifiSsid()),
                    String.valueOf(getConnectedIp()));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showConnectToast(text);
                }
            });
            // 稍后重新连接
            new Thread() {
                @Override
                public void run() {
                    scheduleReconnect();
                }
            }.start();

            // The listener gets 1 as the reason when there is no Wi-Fi SSID, 0 otherwise.
            if (connectionListener != null) connectionListener.onConnectFailed(ip, TextUtils.isEmpty(getWifiSsid()) ? 1 : 0);
        }
    }

    /**
     * Non-null only while automatic search runs.
     */
    private ServerSearch searchService;

    /**
     * 开始搜索服务器
     */
    private void startSearch() {
        // A bound IP disables search; otherwise one ServerSearch is created if none is running.
        String ip = binder.getBoundIp();
        if (ip != null) {
            Log.w(getClass().getSimpleName(), "本机已绑定PC端IP地址（" + ip + "），停用自动搜索服务");
            return;
        }

        if (searchService == null) {
            searchService = new ServerSearch();
            searchService.setListener(new ServerSearch.Listener() {
                @Override
                public void onServerFound(String host) {
                    // A found host is used only if the current controller is not online, through
                    // connectToServer, which sets connectMode 0 while unbound.
                    DrawingController controller = App.getController();
                    if (controller != null && !controller.isOnline()) {
                        controller.connectToServer(host);
                    }
                }
            });
            searchService.start();
            Log.i(getClass().getSimpleName(), "自动搜索服务...");
        }
    }

    /**
     * 更新已有通知
     *
     * @param connected 已连接的
     */
    private void updateNotification(boolean connected) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Same id as the foreground notification, so the shown notice is replaced.
        if (nm != null) nm.notify(notificationId, createNotification(connected));
    }

    /**
     * 停止搜索
     */
    private void stopSearch() {
        if (searchService != null) {
            searchService.stop();
            // The listener is removed so the stopped search cannot reach it.
            searchService.setListener(null);
            searchService = null;
            Log.i(getClass().getSimpleName(), "搜索服务结束");
        }
    }

    /**
     * 重新开始搜索
     */
    private void restartSearch() {
        stopSearch();

        // Search restarts only when getCurrentNetwork() is non-empty.
        if (!TextUtils.isEmpty(getCurrentNetwork())) {
            startSearch();
        }
    }

    /**
     * 创建绑定器
     */
    @Override
    protected LinkService.LinkBinder createBinder(Context context) {
        // The binder is kept in a field for search and IP-change handling.
        return (binder = new RemoteControlBinder(context));
    }

    /**
     * 绑定IP地址改变回调
     *
     * @param ip 绑定IP地址
     */
    @Override
    public void onServerIpChanged(String ip) {
        // After the base class handles the change, search restarts and a retry is scheduled, which
        // drops the current attempt and later reconnects to the bound IP.
        super.onServerIpChanged(ip);
        restartSearch();
        binder.scheduleReconnect();
    }

    @Override
    public void onCreate() {
        Log.d(getClass().getSimpleName(), "学生端控制服务已连接！");
        super.onCreate();

        // Starts in the foreground at once with the offline notice.
        startForeground(notificationId, createNotification(false));
    }

    @Override
    public void onDestroy() {
        // Search is stopped and the foreground notice removed before the base class tears down.
        stopSearch();
        stopForeground(true);
        super.onDestroy();

        Log.d(getClass().getSimpleName(), "学生端控制服务断开！");
    }

    /**
     * Set by createBinder; startSearch and onServerIpChanged use it.
     */
    private RemoteControlBinder binder;
}
