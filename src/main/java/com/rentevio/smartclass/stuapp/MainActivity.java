package com.rentevio.smartclass.stuapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.common.glide.MaskTransformation;
import com.rentevio.reg.Reg;
import com.rentevio.smartclass.BaseActivity;
import com.rentevio.smartclass.CFileProvider;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.lock.LockEventHandler;
import com.rentevio.smartclass.show.ShowEventHandler;
import com.rentevio.smartclass.student.YKStudent;
import com.rentevio.smartclass.student.utils.HatControlClient;
import com.rentevio.smartclass.visitor.DemonstrateEventHandler;

/**
 * Launcher: asks for registration until this device is registered, then starts the classroom
 * service and shows the class, the teacher, the credit and the connection.
 */
public class MainActivity extends BaseActivity implements RegisterFragment.RegisterResultCallback {

    private TextView className, teacherName, credit, connectState, userName;
    private ImageView userPhoto;
    // The device's control service carries out shutdown and the key locks, where it is installed.
    private final HatControlClient hatControl = new HatControlClient(null);

    private final YKStudent.ClientStateListener clientStateListener = new YKStudent.ClientStateListener() {
        @Override
        public void onClientConnected(String serverIp, String serverDeviceId) {
            runOnUiThread(() -> connectState.setText(R.string.main_connected));
        }

        @Override
        public void onClientDisconnected(String serverIp) {
            runOnUiThread(() -> connectState.setText(R.string.main_connect_state));
        }
    };

    private final YKStudent.OnEventListener eventListener = new YKStudent.BaseEventHandler() {
        @Override
        public void onOpenUrl(String title, String url) {
            openUrl(url);
        }

        @Override
        public void onWebTestBegin(String url) {
            openUrl(url);
        }

        @Override
        public void onShutdown() {
            hatControl.shutdown();
        }

        @Override
        public void onLockScreen() {
            hatControl.setLockApp(true);
        }

        @Override
        public void onUnlockScreen() {
            hatControl.setLockApp(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_main_sddkt);
        className = findViewById(R.id.className);
        teacherName = findViewById(R.id.teacherName);
        credit = findViewById(R.id.credit);
        connectState = findViewById(R.id.connectState);
        userName = findViewById(R.id.userName);
        userPhoto = findViewById(R.id.userPhoto);
        userPhoto.setOnClickListener(v -> openUserCenter());
        userName.setOnClickListener(v -> openUserCenter());
        findViewById(R.id.scanQR).setOnClickListener(v -> YKStudent.getInstance().openDefaultQRCodeScanner(this));
        findViewById(R.id.myFiles).setOnClickListener(v -> YKStudent.getInstance().showMyFiles(this));
        findViewById(R.id.downloads).setOnClickListener(v -> YKStudent.getInstance().showDownloader(this));
        TextView eschoolbag = findViewById(R.id.eschoolbag);
        eschoolbag.setText(getResources().getIdentifier(BuildConfig.ESCHOOLBAG_TITLE, "string", getPackageName()));
        eschoolbag.setVisibility(ESchoolbag.existsApk(this) || ESchoolbag.existsResource(this) ? View.VISIBLE : View.GONE);
        eschoolbag.setOnClickListener(v -> openESchoolbag());
        hatControl.bindService(this);
        if (Reg.isRegistered(this)) {
            startClassroom();
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new RegisterFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user center may have changed the name or the photo.
        User user = User.getInstance(this);
        userName.setText(user.getUserName());
        String photo = user.getUserPhoto();
        if (!TextUtils.isEmpty(photo)) {
            int maskResId = "circle".equals(userPhoto.getTag()) ? R.mipmap.student__ic_user_circle_photo_mask : R.mipmap.student__ic_user_photo_mask;
            Glide.with(this).load(photo).apply(new RequestOptions().transform(new MaskTransformation(this, maskResId))).into(userPhoto);
        }
    }

    @Override
    protected void onDestroy() {
        YKStudent.getInstance().removeClientStateListener(clientStateListener);
        hatControl.unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onRegisterSuccess() {
        getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).commit();
        startClassroom();
    }

    private void startClassroom() {
        User user = User.getInstance(this);
        YKStudent student = YKStudent.getInstance();
        YKStudent.DesktopLiveScreenshotEnabled = BuildConfig.DESKTOP_LIVE_SCREENSHOT_ENABLED;
        student.setEventListener(eventListener);
        student.setClassInfoChangedListener((classId, name, teacher) -> showClassInfo(name, teacher));
        student.setCreditChangedListener((score, level) -> showCredit(score));
        student.addClientStateListener(clientStateListener);
        YKStudent.ClassConfig config = new YKStudent.ClassConfig(User.getWorkingDirectory(this), YKStudent.ClassConfig.PUBLIC_CLASS_ID,
                user.getUserId(), user.getUserName(), user.getUserPhoto());
        student.startService(this, config, new YKStudent.ServiceStateListener() {
            @Override
            public void onServiceStarted(YKStudent manager) {
                // This flavour's own handlers.
                IRemoteControl rc = manager.getRemoteControl();
                rc.registerEventHandler(new LockEventHandler());
                rc.registerEventHandler(new ShowEventHandler());
                rc.registerEventHandler(new DemonstrateEventHandler());
                showClassInfo(manager.getClassName(), manager.getTeacherName());
                showCredit(manager.getScroe());
            }

            @Override
            public void onServiceStoped(YKStudent manager) {
            }
        }, true);
    }

    /**
     * The names are null while offline.
     */
    private void showClassInfo(String name, String teacher) {
        className.setText(getString(R.string.main_class_name) + ": " + (name != null ? name : ""));
        teacherName.setText(getString(R.string.main_teacher_name) + ": " + (teacher != null ? teacher : ""));
    }

    private void showCredit(int score) {
        credit.setText(getString(R.string.main_credit) + ": " + score);
    }

    private void openUserCenter() {
        Intent intent = new Intent(this, UserCenterActivity.class);
        intent.putExtra(UserCenterActivity.ARG_USER_PHOTO_TAG, (String) userPhoto.getTag());
        startActivity(intent);
    }

    private void openUrl(String url) {
        CFileProvider.openUri(getApplicationContext(), Uri.parse(url), null);
    }

    /**
     * Unpacks the bundled resource pack and opens the e-schoolbag app, installing the bundled APK
     * when it is missing or older.
     */
    private void openESchoolbag() {
        if (ESchoolbag.existsResource(this) && !ESchoolbag.isEschoolbagResourceInstalled()) {
            new Thread(() -> ESchoolbag.installEschoolbagResource(getApplicationContext())).start();
        }
        for (String packageName : BuildConfig.ESCHOOLBAG_PACKAGE_NAME.split(",")) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
            if (launch != null) {
                startActivity(launch);
                return;
            }
        }
        ESchoolbag.install(getApplicationContext());
    }
}
