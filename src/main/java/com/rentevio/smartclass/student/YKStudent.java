/*
 * Acts as a single process-wide entry point for the student side of a classroom client.
 * startService saves the class and user data into Prefs and hands a ServiceConnection to Config.
 * When that connection reports a remote control, it registers the event handlers, attaches
 * ClientState for connection and network changes, and routes class events through the shared
 * static Event. ClientState passes online and offline changes to app listeners and runs LAN
 * discovery: ServerFinder reports IPs, and a ServerTestTask per IP connects to the first server
 * that answers while offline. Connections can start from explicit addresses, from QR code JSON, or
 * from discovery, and each goes through Config.getRemoteControl(). That value is null until the
 * service connects, so most methods do nothing or return null or a default before then.
 */
package com.rentevio.smartclass.student;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.rentevio.common.utils.IPv4Util;
import com.rentevio.net.NetworkStateReceiver;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.core.OnClientExceptionListener;
import com.rentevio.smartclass.core.OnClientRegisterListener;
import com.rentevio.smartclass.core.OnClientStateListener;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;
import com.rentevio.smartclass.student.basic.ClassEventHandler;
import com.rentevio.smartclass.student.basic.CommonEventHandler;
import com.rentevio.smartclass.student.basic.OnClassInfoChangedListener;
import com.rentevio.smartclass.student.basic.OnCreditChangedListener;
import com.rentevio.smartclass.student.basic.OnOpenUrlListener;
import com.rentevio.smartclass.student.danmaku.DanmakuEventHandler;
import com.rentevio.smartclass.student.file.FileBrowser;
import com.rentevio.smartclass.student.file.FileDownloadActivity;
import com.rentevio.smartclass.student.file.FileEventHandler;
import com.rentevio.smartclass.student.live.DesktopLiveEventHandler;
import com.rentevio.smartclass.student.live.MiracastLiveEventHandler;
import com.rentevio.smartclass.student.lock.LockEventHandler;
import com.rentevio.smartclass.student.race.RaceEventHandler;
import com.rentevio.smartclass.student.screenshot.ScreenshotEventHandler;
import com.rentevio.smartclass.student.test.TestEventHandler;
import com.rentevio.smartclass.student.test.WebTestEventHandler;
import com.rentevio.smartclass.student.utils.FileManager;
import com.rentevio.smartclass.student.utils.ServerFinder;
import com.rentevio.smartclass.student.utils.ServerTest;
import com.rentevio.smartclass.student.utils.ServerTestTask;
import com.rentevio.smartclass.student.vote.VoteEventHandler;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class YKStudent {
	// =========================================
	// 私有属性
	// =========================================
	private static final String TAG = "YKStudent";
	/**
	 * Created lazily by getInstance; the private constructor means no other code can make a second
	 * instance.
	 */
	private static YKStudent manager;
	/**
	 * Built when the class loads and shared by every start and stop of the service, so listeners
	 * set on it through the setters outlive stopService.
	 */
	private static final Event EVENT = new Event();
	/**
	 * decodeQRcode sets this to true after it accepts a connect-type code; no code in this class
	 * resets it.
	 */
	public static boolean TOAST_CONNECT_ERROR = false;

	// 启动配置
	private ClassConfig classConfig;
	// 上下文，因为这个实例是单例模式的，保存上下文使用弱引用
	private WeakReference<Context> wContext;
	// 客户端状态
	private final ClientState clientState = new ClientState();
	// 客户端异常监听器
	private ClientExceptionListener clientExceptionListener;
	/**
	 * Plain static switches with no logic here; whatever reads them sees the last value written,
	 * whichever instance wrote it.
	 */
	public static boolean DesktopLiveDrawingEnabled = false; // 是否支持桌面直播手指标注功能
	public static boolean DesktopLiveScreenshotEnabled = false; // 是否支持桌面录屏后截图功能

	// =========================================
	// 公有方法
	// =========================================

	private YKStudent() {
	}

	// 获取单例对象
	public static YKStudent getInstance() {
		// The first check skips the lock once the instance exists; the second check inside the
		// lock stops two threads that both saw null from each creating an instance.
		if (manager == null) {
			synchronized (YKStudent.class) {
				if (manager == null) {
					manager = new YKStudent();
				}
			}
		}
		return manager;
	}

	// 确保在ui线程中调用
	private static void assertRunOnMainThread() {
		// Threads without a Looper get null from myLooper(), which also differs from the main
		// looper, so they throw as well.
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new RuntimeException("请在UI线程中调用此方法");
	}

	// 获取上下文环境
	private Context getContext() {
		// Null before startService has run, or once the referenced context is gone; callers treat
		// null as "no stored settings available".
		return wContext != null ? wContext.get() : null;
	}

	/**
	 * Marker text for classroom QR codes: decodeQRcode only checks that the raw text contains it,
	 * while connectFromQRCode requires the "action" value to end with it.
	 */
	private static final String CLASSROOM_INFO = "smartclass_classroom_infomation";

	public IRemoteControl getRemoteControl() {
		return Config.getRemoteControl();
	}

	public String getServerIp() {
		IRemoteControl remoteControl = Config.getRemoteControl();
		// Null until the service connection has supplied a remote control to Config.
		if (remoteControl != null)
			return remoteControl.getServerIp();
		return null;
	}

	public String getServerName() {
		IRemoteControl remoteControl = Config.getRemoteControl();
		if (remoteControl != null)
			return remoteControl.getServerName();
		return null;
	}

	// 获取下载的文件存放的目录
	public File getDownloadDirectory() {
		return FileManager.DIR_DOWNLOAD;
	}

	// 获取保存的白板图片的目录
	public File getDrawingsDirectory() {
		return FileManager.DIR_DRAWING_SNAPSHOT;
	}


	// 跳转到文件列表界面
	public void showMyFiles(Context context) {
		Intent intent = new Intent(context, FileBrowser.class);
		// Android rejects startActivity from a non-Activity context unless NEW_TASK is set, so the
		// flag is added only in that case.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	// 跳转到下载管理界面
	public void showDownloader(Context context) {
		Intent intent = new Intent(context, FileDownloadActivity.class);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * 是否激活了互动课堂服务
	 */
	public boolean isServiceActivated() {
		// This reflects only whether Config currently returns a remote control, not whether a
		// server connection exists; see isConnected for that.
		return Config.getRemoteControl() != null;
	}

	/**
	 * 启动互动课堂服务
	 *
	 * @param context          上下文
	 * @param classConfig      班级信息
	 * @param listener         启动服务的监听器
	 * @param discoveryService 是否开启服务发现功能，组播/广播方式发现局域网内的教室服务
	 */
	public synchronized void startService(Context context, ClassConfig classConfig, ServiceStateListener listener, boolean discoveryService) {
		// The disconnect broadcast is sent before the running check, so it goes out even when the
		// call returns early because the service is already up.
		context.sendBroadcast(new Intent("com.rentevio.ik.Disconnect")); // 断开云课堂的服务
		if (Config.getRemoteControl() != null) {
			return;
		}
		Log.i(TAG, "startService()");

		// 设置上下文
		context = context.getApplicationContext();
		// Only the application context is kept, and only weakly, so the singleton never holds on
		// to an Activity passed in by the caller.
		wContext = new WeakReference<>(context);

		// 初始化配置
		if (ClassConfig.PUBLIC_CLASS_ID.equals(classConfig.classId)) {
			Log.d(TAG, "使用互动课堂内部班级模型");
			Prefs.getInstance(getContext()).useInternalClassModel(true)
					.setUserId(classConfig.userId)
					.setUserName(classConfig.userName)
					.setUserPhoto(classConfig.userPhoto)
					.save();
		} else {
			Log.d(TAG, "使用外部班级ID");
			Prefs.getInstance(getContext()).useInternalClassModel(false)
					.setClassId(classConfig.classId)
					.setUserId(classConfig.userId)
					.setUserName(classConfig.userName)
					.setUserPhoto(classConfig.userPhoto)
					.save();
		}

		// The context parameter was reassigned above, so it is not effectively final; this copy is
		// what the anonymous connection class captures.
		final Context appContext = context;
		Config.init(context, classConfig.workingDirectory, Config.ClientType.Custom, new Config.ServiceConnection() {

			// Created in onServiceConnected and unregistered in onServiceDisconnected; it lives
			// only for one service connection.
			private NetworkStateReceiver receiver;

			@Override
			public void onServiceConnected(IRemoteControl rc) {
				Log.i(TAG, "onServiceConnected()");
				// 注册所有事件处理器
				rc.registerEventHandler(new ClassEventHandler());
				rc.registerEventHandler(new CommonEventHandler());
				rc.registerEventHandler(new DesktopLiveEventHandler());
				rc.registerEventHandler(new MiracastLiveEventHandler());
				rc.registerEventHandler(new ScreenshotEventHandler());
				rc.registerEventHandler(new FileEventHandler());
				rc.registerEventHandler(new RaceEventHandler());
				rc.registerEventHandler(new VoteEventHandler());
				rc.registerEventHandler(new TestEventHandler());
				rc.registerEventHandler(new LockEventHandler());
				rc.registerEventHandler(new DanmakuEventHandler());
				rc.registerEventHandler(new WebTestEventHandler());

				// 配置客户端
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					// Android10之前不需要授权录屏
					rc.requestMediaProjection(null);
				}
				// ClientState receives online and offline callbacks, passes them to app listeners,
				// and starts or stops discovery.
				rc.addOnClientStateListener(clientState);
				// Uses whatever listener was stored before the service connected;
				// setClientExceptionListener also pushes later changes straight to the remote
				// control.
				rc.setOnClientExceptionListener(clientExceptionListener);
				// Registration works in both directions: this device sends a student registration
				// carrying the stored user id, and the server's session reply is checked against
				// the stored class id.
				rc.setOnClientRegisterListener(new OnClientRegisterListener() {
					@Override
					public Msg onEncodeClientInfo() {
						MsgHDRegisterInfo info = new MsgHDRegisterInfo();
						info.userType = MsgHDRegisterInfo.USER_TYPE_STUDENT;
						info.uniqueId = getUserId();
						return info;
					}

					@Override
					public ServerInfo onDecodeServerInfo(Msg msg) {
						// Replies that are not session info return null. Session info is accepted
						// when either side uses PUBLIC_CLASS_ID or the ids match. For example, a
						// stored "A" against a room's "B" logs a warning, disconnects and returns
						// null.
						if (msg instanceof MsgHDSessionInfo) {
							MsgHDSessionInfo info = (MsgHDSessionInfo) msg;
							// String.valueOf turns a null class id into "null", so the equals
							// calls below cannot throw.
							String classId = String.valueOf(getClassId());
							if (ClassConfig.PUBLIC_CLASS_ID.equals(classId) || ClassConfig.PUBLIC_CLASS_ID.equals(info.classId) || classId.equals(info.classId)) {
								return new ServerInfo(String.valueOf(info.sessionId), info.teacherName);
							} else {
								Log.w(TAG, "班级ID不匹配" + "\n我的班级ID=" + classId + "\n当前教室班级ID=" + info.classId);
								disconnect();
							}
						}
						return null;
					}

					@Override
					public void onClientInfoSentCompleted() {

					}
				});
				// The shared Event becomes the class handler's listener for open-URL, class-info
				// and credit events; Event then forwards them to whatever app listeners are set
				// through the setters.
				ClassEventHandler eventHandler = rc.findEventHandler(ClassEventHandler.class);
				eventHandler.setOnOpenUrlListener(EVENT);
				eventHandler.setOnClassInfoChangedListener(EVENT);
				eventHandler.setOnCreditChangedListener(EVENT);

				// 注册网络变化接收器
				receiver = new NetworkStateReceiver();
				receiver.registerReceiver(appContext);
				receiver.setOnLocalIpChangedListener(clientState);
				// 启动自动搜索本服务功能
				clientState.setDiscoveryServiceEnabled(discoveryService);
				if (discoveryService) {
					// The last used server is retried only when discovery is on, and it uses the
					// current configured server port, not a stored one.
					String addr = rc.getLastServerAddress();
					if (addr != null) {
						int port = getScServerPort();
						Log.i(TAG, "客户端尝试连接最后一次使用过的服务(" + addr + ":" + port + ")");
						rc.connectFromUser(addr, port);
					}
				}

				// 回调监听器
				listener.onServiceStarted(YKStudent.this);
			}

			@Override
			public void onServiceDisconnected(int reason) {
				Log.i(TAG, "onServiceDisconnected()");
				// 反注册网络状态变化接收器，内部会清理ServerFinder
				clientState.setDiscoveryServiceEnabled(false);
				receiver.unregisterReceiver(appContext);
				// 回调监听器
				listener.onServiceStoped(YKStudent.this);
			}
		});
		// Reached only when no remote control existed on entry; a call that returned early leaves
		// the stored config untouched.
		this.classConfig = classConfig;
	}

	/**
	 * 停止互动课堂服务
	 *
	 * @param context 上下文
	 */
	public synchronized void stopService(Context context) {
		Log.i(TAG, "stopService()");
		// Stored Prefs values and the shared Event listeners are kept; only the service is torn
		// down here.
		Config.uninit(context.getApplicationContext(), false);
		// With this cleared, updateClassConfig reports an error until the service is started
		// again.
		classConfig = null;
	}

	/**
	 * 是否已经连接服务器
	 */
	public boolean isConnected() {
		IRemoteControl rc = Config.getRemoteControl();
		// True only when the service is connected and the remote control reports itself online.
		return rc != null && rc.isOnline();
	}

	/**
	 * 连接服务器
	 *
	 * @param serverAddress 服务器地址
	 *                      例如 192.168.1.10
	 */
	public void connect(String... serverAddress) {
		// One address connects directly on the configured server port. With several, a ServerTest
		// probes them and the first that answers is connected; its callback stops the test and
		// removes itself so later answers cannot start a second connection. An empty call also
		// takes the ServerTest branch, with no addresses.
		Log.i(TAG, "connect(" + Arrays.asList(serverAddress).toString() + ")");
		if (serverAddress.length == 1) {
			connect(serverAddress[0], getScServerPort());
		} else {
			ServerTest task = new ServerTest(serverAddress, getScServerPort());
			task.setOnFindServerListener(ent -> {
				task.forceStop(false);
				task.setOnFindServerListener(null);
				connect(ent.ip, ent.port);
			});
			task.start();
		}
	}

	/**
	 * 连接服务器
	 *
	 * @param addr 服务器地址
	 * @param port 服务器端口
	 */
	private void connect(String addr, int port) {
		// Does nothing if the service has not connected yet; the address is not queued for later.
		IRemoteControl rc = Config.getRemoteControl();
		if (rc != null) {
			rc.connectFromUser(addr, port);
		}
	}

	/**
	 * 断开服务器
	 */
	public void disconnect() {
		Log.i(TAG, "disconnect()");
		IRemoteControl rc = Config.getRemoteControl();
		if (rc != null) {
			rc.disconnect();
		}
	}

	/**
	 * 获取最后搜索到的服务器地址
	 *
	 * @return 服务器地址, 未发现服务则返回null
	 */
	public String getLastServerAddress() {
		IRemoteControl rc = Config.getRemoteControl();
		if (rc != null) {
			return rc.getLastServerAddress();
		}
		return null;
	}

	/**
	 * 清空服务器地址的使用历史
	 */
	public void clearServerAddressHistory() {
		Log.i(TAG, "clearServerAddressHistory()");
		IRemoteControl rc = Config.getRemoteControl();
		if (rc != null) {
			rc.clearServerAddressHistory();
		}
	}

	/**
	 * 添加客户端状态监听器
	 */
	public void addClientStateListener(final ClientStateListener listener) {
		Log.i(TAG, "addClientStateListener(" + listener + ")");
		// Duplicates are ignored, and a listener added while already online gets onClientConnected
		// straight away.
		clientState.addListener(listener);
	}

	/**
	 * 移除客户端状态监听器
	 */
	public void removeClientStateListener(ClientStateListener listener) {
		Log.i(TAG, "removeClientStateListener(" + listener + ")");
		clientState.removeListener(listener);
	}

	/**
	 * 设置客户端异常监听器
	 */
	public void setClientExceptionListener(ClientExceptionListener listener) {
		// Stored so that onServiceConnected can apply it later, and applied now as well when the
		// service is already running.
		this.clientExceptionListener = listener;
		IRemoteControl rc = Config.getRemoteControl();
		if (rc != null) {
			rc.setOnClientExceptionListener(listener);
		}
	}

	/**
	 * 设置是否支持投屏工具
	 *
	 * @param enabled 是否支持
	 */
	public void setMiracastToolsEnabled(boolean enabled) {
		// A static switch, so it affects every MiracastLiveEventHandler, including handlers
		// already registered.
		MiracastLiveEventHandler.TOOLS_ENABLED = enabled;
	}

	/**
	 * Value object for the class and user settings that startService reads; it can be passed
	 * between Android components as a Parcelable.
	 */
	public static class ClassConfig implements Parcelable {

		private File workingDirectory;
		private String classId;
		private String userId;
		private String userName;
		private String userPhoto;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order (directory, classId, userId, userName, userPhoto) must match the
			// read order in the Parcel constructor, or fields end up swapped.
			dest.writeSerializable(workingDirectory);
			dest.writeString(this.classId);
			dest.writeString(this.userId);
			dest.writeString(this.userName);
			dest.writeString(this.userPhoto);
		}

		private ClassConfig(Parcel in) {
			// Reads fields in exactly the order writeToParcel wrote them.
			this.workingDirectory = (File) in.readSerializable();
			this.classId = in.readString();
			this.userId = in.readString();
			this.userName = in.readString();
			this.userPhoto = in.readString();
		}

		/**
		 * Android uses this static CREATOR to rebuild ClassConfig objects from a Parcel.
		 */
		public static final Creator<ClassConfig> CREATOR = new Creator<ClassConfig>() {
			@Override
			public ClassConfig createFromParcel(Parcel source) {
				return new ClassConfig(source);
			}

			@Override
			public ClassConfig[] newArray(int size) {
				return new ClassConfig[size];
			}
		};

		/**
		 * 互动课堂内部班级ID，一般用在班级模型上的情况的
		 */
		public static final String PUBLIC_CLASS_ID = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";

		/**
		 * @param workingDirectory 缓存目录,请用应用私有目录, data/data/packageName
		 * @param classId          班级ID
		 * @param userId           用户ID
		 * @param userName         用户名
		 * @param userPhoto        用户头像
		 */
		public ClassConfig(File workingDirectory, String classId, String userId, String userName, String userPhoto) {
			// No checks are made here; a null classId later takes the external-class branch in
			// startService.
			this.workingDirectory = workingDirectory;
			this.classId = classId;
			this.userId = userId;
			this.userName = userName;
			this.userPhoto = userPhoto;
		}

		public File getWorkingDirectory() {
			return workingDirectory;
		}

		public String getClassId() {
			return classId;
		}

		public String getUserId() {
			return userId;
		}

		public String getUserName() {
			return userName;
		}

		public String getUserPhoto() {
			return userPhoto;
		}

		@Override
		public boolean equals(Object obj) {
			// Two configs are equal only when all five fields match, with two nulls counting as
			// equal; any other object type goes to Object's identity check.
			if (obj instanceof ClassConfig) {
				ClassConfig conf = (ClassConfig) obj;
				return equals(classId, conf.classId) && equals(userId, conf.userId) && equals(userName, conf.userName) &&
						equals(userPhoto, conf.userPhoto) && equals(workingDirectory, conf.workingDirectory);
			} else {
				return super.equals(obj);
			}
		}

		/**
		 * Equal when both are null or both are equal strings; exactly one null counts as unequal.
		 */
		private static boolean equals(String a, String b) {
			if (a != null && b != null) {
				return a.equals(b);
			} else {
				return a == null && b == null;
			}
		}

		private static boolean equals(File a, File b) {
			if (a != null && b != null) {
				return a.equals(b);
			} else {
				return a == null && b == null;
			}
		}

		@Override
		public String toString() {
			// Includes the user name and photo; updateClassConfig writes this text to the log.
			return "缓存文件根目录：" + workingDirectory + "\n" +
					"班级ID：" + classId + "\n" +
					"用户ID：" + userId + "\n" +
					"用户名称：" + userName + "\n" +
					"用户头像：" + userPhoto;
		}

	}

	// =========================================
	// 客户端状态监听相关
	// =========================================
	public interface ServiceStateListener {
		/**
		 * Called from the service connection once startup wiring is done, and again after
		 * discovery and the network receiver are shut down.
		 */
		void onServiceStarted(YKStudent manager);

		void onServiceStoped(YKStudent manager);
	}

	/**
	 * 客户端状态监听器
	 */
	public interface ClientStateListener {
		void onClientConnected(String serverIp, String serverDeviceId);

		void onClientDisconnected(String serverIp);
	}

	/**
	 * 客户端异常监听器
	 */
	public interface ClientExceptionListener extends OnClientExceptionListener {

	}

	// ============================================
	// 客户端状态
	// ============================================
	private static class ClientState implements OnClientStateListener, NetworkStateReceiver.OnLocalIpChangedListener {
		/**
		 * 客户端状态监听器列表
		 */
		private List<ClientStateListener> clientStateListeners
				= Collections.synchronizedList(new LinkedList<>());
		/**
		 * 服务器IP地址
		 */
		private String serverIp;
		/**
		 * 服务器设备ID
		 */
		private String serverDeviceId;
		/**
		 * 客户端搜索服务
		 */
		private ServerFinder serverFinder;
		/**
		 * 按服务器地址缓存的服务测试任务
		 */
		private final HashMap<String, ServerTestTask> taskCache = new HashMap<>();
		/**
		 * 是否开启服务发现功能
		 */
		private boolean discoveryServiceEnabled;

		/**
		 * ClientState is a single instance owned by the facade; it holds the last server IP and
		 * device id and the discovery state across connects and disconnects.
		 */
		private ClientState() {
		}

		/**
		 * 添加客户端状态监听器
		 *
		 * @param listener 状态监听器
		 */
		private void addListener(final ClientStateListener listener) {
			// The contains check keeps a listener from being added twice; the replay lets a late
			// listener learn about a connection that is already up.
			if (!clientStateListeners.contains(listener)) {
				clientStateListeners.add(listener);
				IRemoteControl rc = Config.getRemoteControl();
				if (rc != null && rc.isOnline()) {//补充已连接事件
					listener.onClientConnected(rc.getServerIp(), rc.getServerDeviceId());
				}
			}
		}

		/**
		 * 移除客户端状态监听器
		 */
		private void removeListener(ClientStateListener listener) {
			// Removing a listener that was never added does nothing.
			clientStateListeners.remove(listener);
		}

		@Override
		public void online(IRemoteControl rc) {
			// The IP is kept so that offline() can report the address this device was connected
			// to.
			serverIp = rc.getServerIp();
			serverDeviceId = rc.getServerDeviceId();
			// 触发connect事件
			// A copy is walked, since the UI thread may add or remove listeners meanwhile.
			for (ClientStateListener listener : clientStateListeners.toArray(new ClientStateListener[0])) {
				listener.onClientConnected(serverIp, serverDeviceId);
			}
			// Once online, discovery stops, which also drops the cached probe tasks.
			stopFindServer();
		}

		@Override
		public void offline(IRemoteControl rc) {
			// 触发disconnect事件
			for (ClientStateListener listener : clientStateListeners.toArray(new ClientStateListener[0])) {
				// Reports the IP saved by the last online(); this is null if the client was never
				// online.
				listener.onClientDisconnected(serverIp);
			}
			// Going offline re-checks the local network: with an IP, discovery restarts; without
			// one, it stays stopped.
			onLocalIpChanged(rc.getLocalIp());
		}

		// 网络状态发生变化
		@Override
		public void onLocalIpChanged(String localIp) {
			// A null IP means no usable network, so searching would be pointless.
			if (localIp != null) {
				startFindServer();
			} else {
				stopFindServer();
			}
		}

		// 开启/关闭服务发现功能，关闭时停止搜索服务
		private void setDiscoveryServiceEnabled(boolean enabled) {
			// Enabling only sets the flag; the search itself starts at the next onLocalIpChanged
			// or offline call.
			this.discoveryServiceEnabled = enabled;
			if (!enabled) stopFindServer();
		}

		// 启动搜索服务
		private void startFindServer() {
			// Does nothing while a finder already runs or while discovery is disabled, so repeated
			// network events never start a second finder.
			if (serverFinder == null && discoveryServiceEnabled) {
				serverFinder = new ServerFinder();
				serverFinder.setListener(ip -> {
					// Each reported IP gets at most one running probe: a cached task that is still
					// running is reused, and a missing or finished one is replaced.
					ServerTestTask task = taskCache.get(ip);
					if (task == null || !task.isRunning()) {
						// The port is read when the task is created, so a later config() call does
						// not change tasks that already exist.
						task = new ServerTestTask(ip, getScServerPort(), (_ip, port) -> {
							YKStudent client = getInstance();
							IRemoteControl rc = client.getRemoteControl();
							// Only the first successful probe connects; later probes that succeed
							// while already online are ignored.
							if (rc != null && !rc.isOnline()) {
								rc.connectFromUser(_ip, port);
							}
						});
						taskCache.put(ip, task);
						task.start();
					}
				});
				serverFinder.start();
				Log.i(TAG, "开始自动搜索服务...");
			}
		}

		// 停止搜索服务
		private void stopFindServer() {
			if (serverFinder != null) {
				serverFinder.stop();
				serverFinder = null;
				// The cache is cleared together with the finder, so the next search starts fresh
				// probe tasks for every IP.
				taskCache.clear();
				Log.i(TAG, "停止自动搜索服务...");
			}
		}
	}

	// =========================================
	// 事件监听器扩展
	// =========================================
	public interface OnEventListener extends OnOpenUrlListener {
		/**
		 * 教师服务端 请求执行关机指令
		 */
		void onShutdown();

		/**
		 * 互动课堂服务端 请求 桌面直播/录屏
		 */
		void onRecvScreenBroadcastBegin();

		/**
		 * 互动课堂服务端 结束 桌面直播/录屏
		 */
		void onRecvScreenBroadcastEnd();

		/**
		 * 互动课堂服务端 请求 投屏
		 */
		void onRecvMiracastBegin();

		/**
		 * 互动课堂服务端 结束 投屏
		 */
		void onRecvMiracastEnd();

		/**
		 * 本机 请求投屏
		 */
		void onMiracastBegin();

		/**
		 * 本机 结束投屏
		 */
		void onMiracastEnd();

		/**
		 * 抢答开始事件
		 */
		void onRaceBegin();

		/**
		 * 抢答结束事件
		 */
		void onRaceEnd();

		/**
		 * 测验开始事件
		 */
		void onTestBegin();

		/**
		 * 测验结束事件
		 */
		void onTestEnd();

		/**
		 * 开始快速绘图窗口
		 *
		 * @param bg 【可能为空】背景图路径
		 */
		void onDrawingBegin(String bg);

		/**
		 * 结束绘图窗口
		 */
		void onDrawingEnd();

		/**
		 * 打开网页测验窗口
		 *
		 * @param url 目标Url
		 */
		void onWebTestBegin(String url);

		/**
		 * 结束网页测验窗口
		 */
		void onWebTestEnd();

		/**
		 * 显示锁屏界面
		 */
		void onLockScreen();

		/**
		 * 取消锁屏界面
		 */
		void onUnlockScreen();
	}

	/**
	 * Gives empty defaults for every OnEventListener method, so an app can override only the
	 * events it cares about.
	 */
	public static abstract class BaseEventHandler implements OnEventListener {
		@Override
		public void onShutdown() {
		}

		@Override
		public void onRecvScreenBroadcastBegin() {
		}

		@Override
		public void onRecvScreenBroadcastEnd() {
		}

		@Override
		public void onRecvMiracastBegin() {
		}

		@Override
		public void onRecvMiracastEnd() {
		}

		@Override
		public void onMiracastBegin() {
		}

		@Override
		public void onMiracastEnd() {
		}

		@Override
		public void onRaceBegin() {
		}

		@Override
		public void onRaceEnd() {
		}

		@Override
		public void onTestBegin() {
		}

		@Override
		public void onTestEnd() {
		}

		@Override
		public void onDrawingBegin(String bg) {
		}

		@Override
		public void onDrawingEnd() {
		}

		@Override
		public void onWebTestBegin(String url) {
		}

		@Override
		public void onWebTestEnd() {
		}

		@Override
		public void onLockScreen() {
		}

		@Override
		public void onUnlockScreen() {
		}

		@Override
		public void onOpenUrl(String title, String url) {
		}
	}

	/**
	 * The one shared event relay. Each begin/end pair keeps its own flag, so only real state
	 * changes reach the app listener, and the flag can be queried at any time.
	 */
	public static final class Event implements OnEventListener, IImageCrop, OnClassInfoChangedListener, OnCreditChangedListener {

		// =========================================
		// 事件处理器
		// =========================================

		/**
		 * 教师服务端 请求执行关机指令
		 */
		@Override
		public void onShutdown() {
			Log.d(TAG, "请求执行关机");
			// With no listener set, the event is only logged and then dropped.
			if (eventListener != null) {
				eventListener.onShutdown();
			}
		}

		/**
		 * The flag changes even when no listener is set, so the getter shows the server's state
		 * even though a listener added later misses the begin call.
		 */
		private boolean screenBroadcastActivated;

		/**
		 * 是否正在播放服务端屏幕
		 */
		public boolean isRecvScreenBroadcastActivated() {
			return screenBroadcastActivated;
		}

		/**
		 * 互动课堂服务端 请求 桌面直播
		 */
		@Override
		public void onRecvScreenBroadcastBegin() {
			// Repeated begins are ignored: begin, begin, end gives one onRecvScreenBroadcastBegin
			// and one onRecvScreenBroadcastEnd.
			if (!screenBroadcastActivated) {
				screenBroadcastActivated = true;
				Log.d(TAG, "开始播放服务端屏幕");
				if (eventListener != null) {
					eventListener.onRecvScreenBroadcastBegin();
				}
			}
		}

		/**
		 * 互动课堂服务端 结束 桌面直播
		 */
		@Override
		public void onRecvScreenBroadcastEnd() {
			if (screenBroadcastActivated) {
				screenBroadcastActivated = false;
				Log.d(TAG, "结束播放服务端屏幕");
				if (eventListener != null) {
					eventListener.onRecvScreenBroadcastEnd();
				}
			}
		}

		/**
		 * Tracks the server's request to show this device's screen, separate from
		 * miracastActivated, which follows this device's own casting.
		 */
		private boolean recvMiracast;

		/**
		 * 是否播放学生屏幕
		 */
		public boolean isRecvMiracastActivated() {
			return recvMiracast;
		}

		/**
		 * 互动课堂服务端 请求 投屏
		 */
		@Override
		public void onRecvMiracastBegin() {
			if (!recvMiracast) {
				recvMiracast = true;
				Log.d(TAG, "开始播放学生屏幕");
				if (eventListener != null) {
					eventListener.onRecvMiracastBegin();
				}
			}
		}

		/**
		 * 互动课堂服务端 结束 投屏
		 */
		@Override
		public void onRecvMiracastEnd() {
			if (recvMiracast) {
				recvMiracast = false;
				Log.d(TAG, "结束播放学生屏幕");
				if (eventListener != null) {
					eventListener.onRecvMiracastEnd();
				}
			}
		}

		/**
		 * Follows casting started from this device; it does not affect recvMiracast.
		 */
		private boolean miracastActivated;

		/**
		 * 是否显示投屏界面(或正在投屏中)
		 */
		public boolean isMiracastActivated() {
			return miracastActivated;
		}

		/**
		 * 本机 请求投屏
		 */
		@Override
		public void onMiracastBegin() {
			if (!miracastActivated) {
				miracastActivated = true;
				Log.d(TAG, "开始投屏");
				if (eventListener != null) {
					eventListener.onMiracastBegin();
				}
			}
		}

		/**
		 * 本机 结束投屏
		 */
		@Override
		public void onMiracastEnd() {
			if (miracastActivated) {
				miracastActivated = false;
				Log.d(TAG, "结束投屏");
				if (eventListener != null) {
					eventListener.onMiracastEnd();
				}
			}
		}

		private boolean raceActivated;

		/**
		 * 是否显示抢答界面
		 */
		public boolean isRaceActivated() {
			return raceActivated;
		}

		/**
		 * 抢答开始
		 */
		@Override
		public void onRaceBegin() {
			if (!raceActivated) {
				raceActivated = true;
				Log.d(TAG, "开始抢答");
				if (eventListener != null) {
					eventListener.onRaceBegin();
				}
			}
		}

		/**
		 * 抢答结束
		 */
		@Override
		public void onRaceEnd() {
			if (raceActivated) {
				raceActivated = false;
				Log.d(TAG, "结束抢答");
				if (eventListener != null) {
					eventListener.onRaceEnd();
				}
			}
		}

		private boolean testActivated;

		/**
		 * 是否显示测验界面
		 */
		public boolean isTestActivated() {
			return testActivated;
		}

		/**
		 * 测验开始事件
		 */
		@Override
		public void onTestBegin() {
			if (!testActivated) {
				testActivated = true;
				Log.d(TAG, "开始测试");
				if (eventListener != null) {
					eventListener.onTestBegin();
				}
			}
		}

		/**
		 * 测验结束事件
		 */
		@Override
		public void onTestEnd() {
			if (testActivated) {
				testActivated = false;
				Log.d(TAG, "结束测试");
				if (eventListener != null) {
					eventListener.onTestEnd();
				}
			}
		}

		/**
		 * While this is true, a second onDrawingBegin is dropped even if it carries a different
		 * background path.
		 */
		private boolean drawingActivated;

		/**
		 * 是否显示绘图界面
		 */
		public boolean isDrawingActivated() {
			return drawingActivated;
		}


		/**
		 * 开始快速绘图窗口
		 *
		 * @param bg 【可能为空】背景图本地地址
		 */
		@Override
		public void onDrawingBegin(String bg) {
			// bg may be null; it is passed to the listener unchanged.
			if (!drawingActivated) {
				drawingActivated = true;
				Log.d(TAG, "开始绘画");
				if (eventListener != null) {
					eventListener.onDrawingBegin(bg);
				}
			}
		}

		/**
		 * 结束绘图窗口
		 */
		@Override
		public void onDrawingEnd() {
			if (drawingActivated) {
				drawingActivated = false;
				Log.d(TAG, "结束绘画");
				if (eventListener != null) {
					eventListener.onDrawingEnd();
				}
			}
		}

		private boolean lockScreen;

		/**
		 * 是否显示锁屏界面
		 */
		public boolean isLockScreen() {
			return lockScreen;
		}

		/**
		 * 显示锁屏界面
		 */
		@Override
		public void onLockScreen() {
			if (!lockScreen) {
				lockScreen = true;
				Log.d(TAG, "显示锁屏页面");
				if (eventListener != null) {
					eventListener.onLockScreen();
				}
			}
		}

		/**
		 * 取消锁屏界面
		 */
		@Override
		public void onUnlockScreen() {
			if (lockScreen) {
				lockScreen = false;
				Log.d(TAG, "隐藏锁屏页面");
				if (eventListener != null) {
					eventListener.onUnlockScreen();
				}
			}
		}

		/**
		 * 打开网页测验窗口
		 *
		 * @param url 目标Url
		 */
		@Override
		public void onWebTestBegin(String url) {
			// Unlike the paired events above, web tests have no flag, so every begin and end call
			// is forwarded.
			Log.d(TAG, "开始测试（网页版），url=" + url);
			if (eventListener != null) {
				eventListener.onWebTestBegin(url);
			}
		}

		/**
		 * 结束网页测验窗口
		 */
		@Override
		public void onWebTestEnd() {
			Log.d(TAG, "结束测试（网页版）");
			if (eventListener != null) {
				eventListener.onWebTestEnd();
			}
		}

		/**
		 * 打开url
		 *
		 * @param title 标题
		 * @param url   目标Url
		 */
		@Override
		public void onOpenUrl(final String title, final String url) {
			Log.d(TAG, "打开url=" + url + "\ntitle=" + title);
			if (eventListener != null) {
				eventListener.onOpenUrl(title, url);
			}
		}

		// =====================
		// 易课 api
		// =====================
		/**
		 * 是否集成了UCrop图片裁剪工具
		 */
		private static boolean SupportUCrop = false;

		static {
			// Class.forName either returns the class or throws, so the flag becomes true exactly
			// when UCropActivity can be loaded.
			try {
				SupportUCrop = Class.forName("com.yalantis.ucrop.UCropActivity") != null;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		public boolean isSupportUCrop() {
			return SupportUCrop;
		}

		/**
		 * 裁剪图片，跳转到Activity
		 */
		@Override
		public boolean onCropImageFromActivity(Activity activity, Uri input) {
			// An app-supplied cropper always takes priority; UCrop is used only when none is set.
			if (imageCropper != null) {
				Log.i(TAG, "调用外部图片裁剪工具, From activity");
				return imageCropper.onCropImageFromActivity(activity, input);
			}
			if (SupportUCrop) {
				Log.i(TAG, "调用UCrop图片裁剪工具, From activity");
				// Crops go into a ".temp" folder under Config's working directory, or under the
				// activity's files directory when Config has none; if the folder cannot be
				// created, the method returns false.
				File tempDir = new File(Config.getWorkingDirectory() == null ? activity.getFilesDir() : Config.getWorkingDirectory(), ".temp");
				if (tempDir.isDirectory() || tempDir.mkdirs()) {
					// nanoTime gives each crop its own output file name.
					File output = new File(tempDir, "crop_" + System.nanoTime() + ".jpg");
					UCrop.Options options = new UCrop.Options();
					// Each of the three gesture tabs is given the same SCALE setting.
					options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.SCALE, UCropActivity.SCALE);
					// UCrop reports its result to the activity's onActivityResult, which should
					// pass it to onCropImageResult.
					UCrop.of(input, Uri.fromFile(output))
							.withOptions(options)
							.start(activity);
					return true;
				} else {
					return false;
				}
			}
			return false;
		}

		/**
		 * 裁剪图片，跳转到Fragment
		 */
		@Override
		public boolean onCropImageFromFragment(Activity activity, Fragment fragment, Uri input) {
			if (imageCropper != null) {
				Log.i(TAG, "调用外部图片裁剪工具, From fragment");
				return imageCropper.onCropImageFromFragment(activity, fragment, input);
			}
			if (SupportUCrop) {
				Log.i(TAG, "调用UCrop图片裁剪工具, From fragment");
				File tempDir = new File(Config.getWorkingDirectory() == null ? activity.getFilesDir() : Config.getWorkingDirectory(), ".temp");
				if (tempDir.isDirectory() || tempDir.mkdirs()) {
					File output = new File(tempDir, "crop_" + System.nanoTime() + ".jpg");
					UCrop.Options options = new UCrop.Options();
					options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.SCALE, UCropActivity.SCALE);
					UCrop.of(input, Uri.fromFile(output))
							.withOptions(options)
							.start(activity, fragment);
					return true;
				} else {
					return false;
				}
			}
			return false;
		}

		/**
		 * 接收图片裁剪结果
		 * onActivityResult
		 */
		@Override
		public Uri onCropImageResult(int requestCode, int resultCode, Intent data) {
			if (imageCropper != null) {
				return imageCropper.onCropImageResult(requestCode, resultCode, data);
			}
			// Only UCrop's request code is handled. A cancel, an error or any other request code
			// returns null, and an error's Throwable is printed first.
			if (SupportUCrop && requestCode == UCrop.REQUEST_CROP) {
				if (resultCode == Activity.RESULT_OK && data != null) {
					return UCrop.getOutput(data);
				} else if (resultCode == UCrop.RESULT_ERROR && data != null) {
					Throwable ex = UCrop.getError(data);
					if (ex != null) {
						ex.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		public void onClassInfoChanged(String classId, String className, String teacherName) {
			// Dropped silently when the app has not set a listener.
			if (classInfoChangedListener != null) {
				classInfoChangedListener.onClassInfoChanged(classId, className, teacherName);
			}
		}

		@Override
		public void onCreditChanged(int credit, int level) {
			if (creditChangedListener != null) {
				creditChangedListener.onCreditChanged(credit, level);
			}
		}

		/**
		 * These are set by the outer class's setters; all of them start as null, which makes the
		 * matching events no-ops.
		 */
		private OnEventListener eventListener;
		private IImageCrop imageCropper;
		private OnCreditChangedListener creditChangedListener;
		private OnClassInfoChangedListener classInfoChangedListener;

		/**
		 * Private so that EVENT stays the only instance.
		 */
		private Event() {
		}
	}

	private boolean isUseInternalClassModel() {
		Context context = getContext();
		// False when no context is stored.
		return context != null && Prefs.getInstance(context).isUseInternalClassModel();
	}

	public String getClassId() {
		Context context = getContext();
		if (context != null) {
			return Prefs.getInstance(context).getClassId();
		}
		// With no stored context, the public id is returned, so the class-id checks elsewhere
		// accept any class.
		return ClassConfig.PUBLIC_CLASS_ID;
	}

	public String getUserId() {
		Context context = getContext();
		if (context != null) {
			return Prefs.getInstance(context).getUserId();
		}
		return null;
	}

	public String getStudentId() {
		Context context = getContext();
		if (context != null) {
			return Prefs.getInstance(context).getStudentId();
		}
		return null;
	}

	public boolean setStudentId(String studentId) {
		Context context = getContext();
		if (context != null) {
			// The new value is saved first; if the service is running, the class handler is then
			// asked to send the updated user info. The method returns false only when no context
			// is stored.
			Prefs.getInstance(context).setStudentId(studentId).save();
			IRemoteControl rc = getRemoteControl();
			if (rc != null) {
				ClassEventHandler handler = rc.findEventHandler(ClassEventHandler.class);
				handler.notifyUserInfoChanged();
			}
			return true;
		}
		return false;
	}

	public String getUserName() {
		Context context = getContext();
		if (context != null) {
			return Prefs.getInstance(context).getUserName();
		}
		return null;
	}

	public boolean setUserName(String userName) {
		Context context = getContext();
		if (context != null) {
			Prefs.getInstance(context).setUserName(userName).save();
			IRemoteControl rc = getRemoteControl();
			if (rc != null) {
				ClassEventHandler handler = rc.findEventHandler(ClassEventHandler.class);
				handler.notifyUserInfoChanged();
			}
			return true;
		}
		return false;
	}

	public String getUserPhoto() {
		Context context = getContext();
		if (context != null) {
			return Prefs.getInstance(context).getUserPhoto();
		}
		return null;
	}

	public boolean setUserPhoto(Uri photo) {
		Context context = getContext();
		if (context != null) {
			if (photo != null) {
				// A null photo clears the stored value instead of saving a text form of null.
				Prefs.getInstance(context).setUserPhoto(photo.toString()).save();
			} else {
				Prefs.getInstance(context).setUserPhoto(null).save();
			}
			IRemoteControl rc = getRemoteControl();
			if (rc != null) {
				ClassEventHandler handler = rc.findEventHandler(ClassEventHandler.class);
				handler.notifyUserInfoChanged();
			}
			return true;
		}
		return false;
	}

	public String getClassName() {
		IRemoteControl remoteControl = getRemoteControl();
		String className = remoteControl != null ? remoteControl.findEventHandler(ClassEventHandler.class).getClassName() : null;
		// Returns an empty string, not null, when the service is down or no class name is known
		// yet.
		return className != null ? className : "";
	}

	public String getTeacherName() {
		IRemoteControl remoteControl = getRemoteControl();
		String teacherName = remoteControl != null ? remoteControl.findEventHandler(ClassEventHandler.class).getTeacherName() : null;
		return teacherName != null ? teacherName : "";
	}

	public void setClassInfoChangedListener(OnClassInfoChangedListener listener) {
		// Takes effect at once on the shared Event, whether or not the service is running.
		getEvent().classInfoChangedListener = listener;
	}

	public int getScroe() {
		IRemoteControl remoteControl = getRemoteControl();
		// Returns 0 while the service is not connected.
		return remoteControl != null ? remoteControl.findEventHandler(ClassEventHandler.class).getScore() : 0;
	}

	public void setCreditChangedListener(OnCreditChangedListener listener) {
		getEvent().creditChangedListener = listener;
	}

	/**
	 * 连接互动课堂班级，会判断班级ID是否匹配
	 *
	 * @param config 配置信息
	 */
	public void connectFromQRCode(String config) {
		try {
			JSONObject json = new JSONObject(config);
			// Expects an object whose "action" ends with the classroom marker and whose "data"
			// holds "classId" plus either a "hosts" array or a single "host"; anything else shows
			// the scan-error toast.
			if (json.has("action") && json.has("data") && json.getString("action").endsWith(CLASSROOM_INFO)) {
				json = json.getJSONObject("data");
				// 修改班级ID
				String classId = String.valueOf(json.getString("classId"));
				String MyClassId = String.valueOf(getClassId());
				// Connection goes ahead when either side uses the public id, the ids match, or the
				// internal class model is on. For example, stored "A", QR "B" and the internal
				// model lead to a connect that also saves "B" as the class id.
				if (ClassConfig.PUBLIC_CLASS_ID.equals(MyClassId) || ClassConfig.PUBLIC_CLASS_ID.equals(classId)
						|| MyClassId.equals(classId) || isUseInternalClassModel()) {
					//优先使用多服务器地址的信息闪连
					if (json.has("hosts")) {
						// A hosts list is preferred; ServerTest probes every entry and the first
						// that answers is used, with its callback removing itself so only one
						// connection starts.
						JSONArray array = json.getJSONArray("hosts");
						String[] hosts = new String[array.length()];
						for (int i = 0; i < array.length(); i++) {
							hosts[i] = array.getString(i);
						}
						ServerTest task = new ServerTest(hosts, getScServerPort());
						task.setOnFindServerListener(ent -> {
							task.forceStop(false);
							task.setOnFindServerListener(null);
							// Only the responding IP is used; the port comes from getScServerPort
							// inside the private connectFromQRCode.
							connectFromQRCode(ent.ip, classId);
						});
						task.start();
					} else if (json.has("host")) {
						connectFromQRCode(json.getString("host"), classId);
					} else {
						toast(R.string.student__saoyisao_error);
					}
				} else {
					Log.w(TAG, "班级ID不匹配" + "\n我的班级ID=" + MyClassId + "\n当前教室班级ID=" + classId);
					toast(R.string.student__class_info_mismatch);
				}
			} else {
				toast(R.string.student__saoyisao_error);
			}
		} catch (Exception e) {
			// Any parsing error, such as bad JSON, a missing key or the wrong type, ends in the
			// same scan-error toast.
			e.printStackTrace();
			toast(R.string.student__saoyisao_error);
		}
	}

	/**
	 * 使用二维码中的班级ID和服务器地址连接教室服务
	 */
	private void connectFromQRCode(String host, String classId) {
		Context context = getContext();
		// Only the internal class model switches the stored class to the QR code's id; external
		// configs keep the class id they were started with.
		if (context != null && Prefs.getInstance(context).isUseInternalClassModel()) {
			Log.d(TAG, "切换班级，classId=" + classId);
			Prefs.getInstance(context).setClassId(classId).save();
		}
		IRemoteControl rc = Config.getRemoteControl();
		if (rc != null) {
			// The remote control's QR-specific connect call is used instead of connectFromUser.
			rc.connectFromQRCode(host, getScServerPort());
		}
	}

	/**
	 * 解码二维码，如果当前二维码是互动课堂的班级二维码，则自动连接教室服务
	 *
	 * @param code 解析结果
	 */
	public boolean decodeQRcode(String code) {
		// 处理互动课堂班级二维码
		if (code.contains(CLASSROOM_INFO)) {
			// Routing uses only a substring check on the raw text; full validation happens in
			// connectFromQRCode, and this branch returns true even if that validation then fails.
			Log.i(TAG, "互动课堂班级二维码");
			connectFromQRCode(code);
			return true;
		}
		// 处理易课二维码(目前只支持IP地址)
		else if (code.contains("connect")) {
			try {
				// Any other scheme, a host that is not an IPv4 address, or a parse error leaves
				// the method returning false.
				JSONObject json = new JSONObject(code);
				// {"action":"connect","data":"tcp://192.168.5.66"}
				if ("connect".equals(json.getString("action"))) {
					// tcp://192.168.5.66
					Uri uri = Uri.parse(json.getString("data"));
					// tcp  192.168.5.66
					if ("tcp".equals(uri.getScheme()) && IPv4Util.isIPAddress(uri.getHost())) {
						Log.i(TAG, "易课二维码");
						connect(uri.getHost());
						// Set only after the connect has been started for an accepted code.
						TOAST_CONNECT_ERROR = true;
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 其他二维码忽略
		return false;
	}

	/**
	 * 打开默认二维码扫描器
	 */
	public void openDefaultQRCodeScanner(Context context) {
		try {
			// Opens the bundled scanner activity only when the barcode library's CaptureActivity
			// can be loaded; otherwise the exception is printed and nothing opens.
			Class<?> cls = Class.forName("com.journeyapps.barcodescanner.CaptureActivity");
			if (cls != null) {
				Intent intent = new Intent(context, QRCodeScannerActivity.class);
				// CLEAR_TOP brings back an existing scanner activity in the task instead of
				// stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (!(context instanceof Activity))
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void toast(int resId) {
		Context context = getContext();
		// Does nothing when no context is stored, so errors before startService are not shown to
		// the user.
		if (context != null) {
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		}
	}

	public ClassConfig getClassConfig() {
		// Null before startService has stored a config, and again after stopService.
		return classConfig;
	}

	public interface ResultCallback {
		void onSuccess(String msg);

		void onError(String error);
	}

	/**
	 * 更新用户信息，不能更换classId和userId
	 *
	 * @param newClassConfig 新的班级配置
	 * @param resultCallback 结果回调
	 */
	public void updateClassConfig(ClassConfig newClassConfig, ResultCallback resultCallback) {
		// Updates are allowed only while a config is stored, and only when classId and userId stay
		// the same; in that case the name and photo are rewritten and the stored config is
		// replaced.
		if (classConfig == null) {
			Log.e(TAG, "出错了，互动服务未启动，无法更新配置");
			if (resultCallback != null) {
				resultCallback.onError("出错了，互动服务未启动，无法更新配置");
			}
			return;
		}
		// Equality covers all five fields, so a change that touches only the working directory
		// still goes down the update branch, although only the name and photo are pushed to Prefs.
		if (!classConfig.equals(newClassConfig)) {
			if (!classConfig.getClassId().equals(newClassConfig.getClassId())) {
				Log.e(TAG, "出错了，请在切换班级前先调用 YKStudent.getInstance().stopService(context) 方法停止互动服务");
				if (resultCallback != null) {
					resultCallback.onError("出错了，请在切换班级前先调用 YKStudent.getInstance().stopService(context) 方法停止互动服务");
				}
			} else if (!classConfig.getUserId().equals(newClassConfig.getUserId())) {
				Log.e(TAG, "出错了，请在切换用户前先调用 YKStudent.getInstance().stopService(context) 方法停止互动服务");
				if (resultCallback != null) {
					resultCallback.onError("出错了，请在切换用户前先调用 YKStudent.getInstance().stopService(context) 方法停止互动服务");
				}
			} else {
				Log.i(TAG, "更新用户信息");
				Log.i(TAG, newClassConfig.toString());
				setUserName(newClassConfig.userName);
				// A null or whitespace-only photo string clears the stored photo instead of
				// parsing an empty Uri.
				if (newClassConfig.userPhoto != null && newClassConfig.userPhoto.trim().length() > 0) {
					setUserPhoto(Uri.parse(newClassConfig.userPhoto));
				} else {
					setUserPhoto(null);
				}
				// Replaced only after Prefs has been updated, so getClassConfig matches the saved
				// user info.
				classConfig = newClassConfig;
				if (resultCallback != null) {
					resultCallback.onSuccess("已更新用户信息");
				}
			}
		} else {
			if (resultCallback != null) {
				resultCallback.onSuccess("配置信息保持不变");
			}
		}
	}

	/**
	 * 图片裁剪工具，提供从Activity及Fragment中打开
	 */
	public interface IImageCrop {
		/**
		 * 从Activity中裁剪图片
		 *
		 * @param activity 父级Activity
		 * @param uri      本地图片地址
		 * @see UCrop#start(Activity)
		 */
		boolean onCropImageFromActivity(Activity activity, Uri uri);

		/**
		 * 从Fragment中裁剪图片
		 *
		 * @param activity 父级Activity
		 * @param fragment 父级Fragment
		 * @param uri      本地图片地址
		 * @see UCrop#start(Activity, Fragment)
		 */
		boolean onCropImageFromFragment(Activity activity, Fragment fragment, Uri uri);

		/**
		 * 裁剪完成结果回调
		 *
		 * @return 裁剪结果图片地址
		 * @see UCrop#getOutput(Intent)
		 */
		Uri onCropImageResult(int requestCode, int resultCode, Intent data);
	}

	public void setEventListener(OnEventListener listener) {
		getEvent().eventListener = listener;
	}

	public void setImageCropper(IImageCrop imageCrop) {
		getEvent().imageCropper = imageCrop;
	}

	/**
	 * 获取易课客户端事件处理工具对象
	 *
	 * @return 事件处理工具对象
	 */
	public static Event getEvent() {
		// Returns the same object for every caller, whether or not the service has been started.
		return EVENT;
	}

	/**
	 * Default ports, used until config() replaces them.
	 */
	private static int ScServerPort = 39128;
	private static int ScQueryPort = 39127;

	private static int getScServerPort() {
		return ScServerPort;
	}

	public static int getScQueryPort() {
		return ScQueryPort;
	}

	/**
	 * 自定义服务端口和查询端口
	 */
	public static void config(int scServerPort, int scQueryPort) {
		// Only connections and probe tasks created after this call see the new ports; existing
		// ServerTestTasks keep the port they were built with.
		YKStudent.ScServerPort = scServerPort;
		YKStudent.ScQueryPort = scQueryPort;
	}
}
