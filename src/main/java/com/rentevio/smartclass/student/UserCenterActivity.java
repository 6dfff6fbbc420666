/*
 * Shows the student's account, alias and photo, and the remaining trial time on a trial install,
 * and lets the user rename the alias, change the password, pick a new photo or log out. A photo
 * change runs as a chain of activity results: the picked image is cropped to a square, and the
 * cropped file is handed to the shared DrawingController for upload. The activity listens to that
 * controller only between onPostResume and onPause. While listening, it redraws the alias and
 * photo whenever the controller reports a connection or profile change. A successful password
 * change and a logout both end the activity with a result whose flag callers test through hasFlag.
 */
package com.rentevio.smartclass.student;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.common.image.MaskTransformation;
import com.rentevio.common.util.ImageUtils;
import com.rentevio.reg.Reg;
import com.rentevio.smartclass.student.album.ImagePicker;
import com.rentevio.smartclass.student.core.AccountManager;
import com.rentevio.smartclass.student.core.FileOpener;
import com.sddkt.smartclass.student.R;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.Locale;

/**
 * <pre>
 *  用户中心窗口
 * </pre>
 */
public class UserCenterActivity extends BaseActivity
        implements View.OnClickListener, IPositiveButtonDialogListener, AccountManager.CloudMediaListener, ClientListener {

    /**
     * Both views are set in onCreate and also act as click targets: tapping the alias opens the
     * rename dialog, and tapping the photo starts the image picker.
     */
    private TextView aliasView;
    private ImageView photoView;

    /**
     * 裁剪图片
     */
    private void cropPhoto(Uri sourceImage) {
        File dir = FileOpener.photoDir;
        // If the photo folder is missing and cannot be created, the method returns without
        // cropping, so no upload follows.
        if (!dir.isDirectory()) {
            if (!dir.mkdirs()) return;
        }

        // Naming the output by System.nanoTime() gives successive crops distinct file names in the
        // photo folder.
        final Uri output = Uri.fromFile(new File(dir, System.nanoTime() + ".jpg"));
        // The crop is forced square and limited to at most 200 by 200 pixels.
        Crop crop = Crop.of(sourceImage, output).asSquare().withMaxSize(200, 200);
        crop.a().a(this);
    }

    /**
     * The online flag picks the default icon. That icon serves as the Glide placeholder and error
     * image, and when photoUrl is null it is shown as the photo itself.
     */
    private void showUserInfo(String alias, String photoUrl, boolean online) {
        // 头像资源
        final int res = online ? R.mipmap.ic_user_photo_online : R.mipmap.ic_user_photo_offline;

        aliasView.setText(alias);

        if (photoUrl != null) {
            RequestOptions options = new RequestOptions().centerCrop().placeholder(res).error(res);
            options = options.transform(new MaskTransformation(photoView.getContext(), R.mipmap.ic_user_photo_mask, false));
            Glide.with(this).load(photoUrl).apply(options).into(photoView);
        } else {
            photoView.setImageResource(res);
        }
    }

    /**
     * Tests the result Intent's int extra "flags", which must contain every bit of flag. After
     * finishWithFlag, hasFlag(data, 0x10000000) is true. A null Intent, or a missing extra read as
     * 0, gives false for any nonzero flag. A flag of 0 is true for any non-null Intent.
     */
    public static boolean hasFlag(Intent data, int flag) {
        if (data != null) return (data.getIntExtra("flags", 0) & flag) == flag;
        return false;
    }

    /**
     * Called after a successful password change and on logout. It returns RESULT_OK with flags set
     * to 0x10000000 and then closes the activity.
     */
    private void finishWithFlag() {
        Intent data = new Intent();
        data.putExtra("flags", 0x10000000);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void a_(int what) {
        // NOP
    }

    @Override
    public void onError(int what, String reason) {
        // NOP
    }

    @Override
    public void onStart(int what) {
        // NOP
    }

    /**
     * Only completion code 1012 refreshes the screen, and only for an account whose
     * getErrorMessage is null. The redraw is posted to the main thread and reads alias, photo and
     * connection state fresh from the current controller; it is skipped when there is none.
     */
    @Override
    public void onComplete(int what, String account) {
        if (what == 1012 && account != null && AccountManager.getInstance().getErrorMessage(account) == null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    DrawingController ctrl = App.getController();
                    if (ctrl != null) showUserInfo(ctrl.getAlias(), ctrl.getPhotoUrl(), ctrl.isConnected());
                }
            });
        }
    }

    @Override
    public void onConnected(DrawingController ctx) {
        // Unlike the disconnect and profile callbacks, this one redraws without checking
        // isActive().
        showUserInfo(ctx.getAlias(), ctx.getPhotoUrl(), true);
    }

    @Override
    public void onDisconnected(DrawingController ctx) {
        if (isActive()) {
            showUserInfo(ctx.getAlias(), ctx.getPhotoUrl(), false);
        }
    }

    @Override
    public void onUserInfoChanged(String roomCode, String coursewareCode, String alias, String photoUrl) {
        if (isActive()) {
            showUserInfo(alias, photoUrl, true);
        }
    }

    /**
     * Handles results of the three screens started from onClick. Password change is code 1011; a
     * gallery pick is code 1001 and leads into cropPhoto; a crop result's output file is uploaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1011) { // 修改密码
            if (resultCode == RESULT_OK) {
                finishWithFlag();
            }
        } else if (requestCode == 1001) { // 从相册中选择图片
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) cropPhoto(uri);
            }
        } else if (requestCode == Crop.REQUEST_CROP) { // 裁剪图片
            if (resultCode == RESULT_OK) {
                // The cropped file's Uri is read from the MediaStore.EXTRA_OUTPUT extra. Without a
                // Uri or a controller, nothing is uploaded.
                final Uri uri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (uri != null) {
                    DrawingController ctrl = App.getController();
                    if (ctrl != null) ctrl.uploadPhoto(new File(uri.getPath()));
                }
            } else if (resultCode == Crop.RESULT_ERROR) { // 裁剪出错
                Log.e("Crop photo", data.toString());
            }
        }
    }

    /**
     * Only request code 1000, the rename dialog, is handled. The dialog is found again by the tag
     * set in onClick, and its input text goes to the controller as the new alias when a controller
     * exists.
     */
    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (requestCode == 1000) { // 修改昵称
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(AliasDialogFragment.class.getSimpleName());
            if ((fragment != null) && (fragment instanceof AliasDialogFragment)) {
                final String newAlias = ((AliasDialogFragment) fragment).getInputText();

                DrawingController ctrl = App.getController();
                if (ctrl != null) ctrl.setAlias(newAlias);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alias:
                SimpleDialogFragment.SimpleDialogBuilder builder = AliasDialogFragment
                        .create(v.getContext(), getSupportFragmentManager())
                        .b(aliasView.getText().toString())
                        .setTitle(R.string.change_alias)
                        .setPositiveButtonText(android.R.string.ok)
                        .setNegativeButtonText(android.R.string.cancel)
                        .setRequestCode(1000);
                // The simple-name tag is what onPositiveButtonClicked searches for, and request
                // code 1000 identifies this dialog's OK press there.
                builder.setTag(AliasDialogFragment.class.getSimpleName()).show();
                break;
            case R.id.passwd:
                startActivityForResult(new Intent(this, PasswdActivity.class), 1011);
                break;
            case R.id.userPhoto:
                startActivityForResult(new Intent(v.getContext(), ImagePicker.class), 1001);
                break;
            case R.id.logout:
                DrawingController ctrl = App.getController();
                // Logout is refused with a toast while the controller is connected. Otherwise
                // auto-login is switched off and saved before the activity closes with the flag.
                if (ctrl != null && ctrl.isConnected()) {
                    Toast.makeText(this, R.string.main_extra_info, Toast.LENGTH_SHORT).show();
                    return;
                }

                AccountManager.getInstance().setAutoLogin(false).save();
                finishWithFlag();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_user_center);

        Toolbar toolbar;
        TextView title;

        toolbar = findViewById(R.id.toolbar);
        title = toolbar.findViewById(com.stfalcon.chatkit.R.id.title);
        title.setText(getTitle());
        toolbar.setNavigationIcon(R.mipmap.ic_navigation_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView tv;

        tv = findViewById(R.id.versionInfo);
        if (tv != null) tv.setText(getString(R.string.version_info) + "5.6.12");

        tv = findViewById(R.id.account);
        // String.valueOf turns a null account into the text "null" rather than throwing.
        if (tv != null) tv.setText(String.valueOf(AccountManager.getInstance().getAccount()));

        aliasView = findViewById(R.id.alias);
        aliasView.setOnClickListener(this);

        photoView = findViewById(R.id.userPhoto);
        photoView.setOnClickListener(this);
        
        TextView tvPassword = findViewById(R.id.passwd);
        tvPassword.setOnClickListener(this);

        TextView tvLogOut = findViewById(R.id.logout);
        tvLogOut.setOnClickListener(this);



        Drawable drawablePassword = ImageUtils.tintDrawable(this, R.mipmap.ic_login_password,
                android.R.color.white);
        Drawable drawableArrow = ImageUtils.tintDrawable(this, R.mipmap.ic_list_arrow,
                android.R.color.white);
        tvPassword.setCompoundDrawablesWithIntrinsicBounds(drawablePassword, null, drawableArrow, null);

        Drawable drawableLogOut = ImageUtils.tintDrawable(this, R.mipmap.ic_logout,
                android.R.color.white);
        tvLogOut.setCompoundDrawablesWithIntrinsicBounds(drawableLogOut, null, null, null);

        //隐藏原有个人项
        tvPassword.setVisibility(View.GONE);
        // Both rows are hidden after their icons are tinted, and UserCenterCustomizer runs after
        // that, so any visibility it sets for them takes effect.
        tvLogOut.setVisibility(View.GONE);
        UserCenterCustomizer.customize(this);

        if (Reg.isTrialVersion()) {
            TextView leftTimeView = (TextView) findViewById(R.id.leftTime);
            int[] times = Reg.getTimeLeft();
            // The array is read as days, hours and minutes; any other length leaves the label as
            // it is. Days are shown with hours when days are positive, then hours alone, then
            // minutes. For example, {0, 5, 30} shows only the 5 hours.
            if (times.length == 3) {
                if (times[0] > 0) {
                    leftTimeView.setText(String.format(Locale.US, "%d天%d小时后试用到期", times[0], times[1]));
                } else if (times[1] > 0){
                    leftTimeView.setText(String.format(Locale.US, "%d小时后试用到期", times[1]));
                } else {
                    leftTimeView.setText(String.format(Locale.US, "%d分钟后试用到期", times[2]));
                }
            }
        }

        Reg.checkEnvironmentOnline();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onPostResume: controller callbacks reach this screen only while it is
        // resumed, so views are not redrawn after the activity has paused.
        DrawingController ctrl = App.getController();
        if (ctrl != null) ctrl.removeListener(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        DrawingController ctrl = App.getController();
        if (ctrl != null) ctrl.addListener(this);
    }
}
