/*
 * Runs the student's screen for one question-and-answer session, configured from intent extras
 * that carry a session id, a QAType ordinal, option and question counts and an optional content
 * URL. handleIntent either builds the answer sheet and drawing board through updateViews or, when
 * a later intent has no valid session extras while a session is active, forces the current answer
 * sheet to submit. Answers leave by one of two paths: the answer sheet fragment calls onSubmit
 * with key codes, or the board's submit tool takes a screenshot that submitScreenshot packs into
 * the result field and onUploadSuccessful sends. Both paths send through the TestEventHandler
 * found in onCreate. A camera photo, after a permission round trip and a rotation fix, can replace
 * the board's image, and a long-press reset restores the session content kept in dataSource.
 */
package com.rentevio.smartclass.student.test;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.rentevio.common.utils.BitmapUtil;
import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.utils.Util;
import com.rentevio.drawing.ScreenshotCallback;
import com.rentevio.smartclass.BaseActivity;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgHDQAAnswer;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.YKStudent;
import com.rentevio.smartclass.student.screenshot.DrawingFragment;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the answer sheet's submit listener and as a drawer listener, though only onDrawerClosed
 * does any work.
 */
public class QAActivity extends BaseActivity
        implements QAAnswerSheetFragment.OnSubmitListener, DrawerLayout.DrawerListener {
    /**
     * Folder where onActivityResult writes rotated copies of captured photos.
     */
    private File getTempDir() {
        return Config.getTempDirectory();
    }

    /**
     * Found in onCreate; shows the question content, takes the student's drawing and is screenshot
     * for subjective answers.
     */
    private DrawingFragment drawing;
    /**
     * answerSheetLayer hosts the answer sheet fragment and gets its width from updateViews;
     * without a DrawerLayout, contentLayer's right margin is set to that same width so the two sit
     * side by side.
     */
    private FrameLayout contentLayer, answerSheetLayer;
    /**
     * Shown only while the answer sheet has a non-zero width, so the student can reopen a closed
     * drawer.
     */
    private View drawerArrow;

    private DrawerLayout drawerLayout;
    private TestEventHandler eventHandler;

    /**
     * Type after updateViews' remapping, so a Vote with no choice limit is stored here as Photo.
     */
    private QAType qaType;
    /**
     * Stays 0 until a valid intent arrives; handleIntent treats a positive value as an active
     * session that a later bare intent should stop.
     */
    private long sessionID;

    /**
     * The type extra is an ordinal into QAType.values(), and handleIntent checks it against that
     * array's bounds.
     */
    static final String ARG_QA_SESSION_ID = "qa_session_id";
    static final String ARG_QA_TYPE_INDEX = "qa_type_index";
    static final String ARG_QA_OPTION_COUNT = "qa_option_count";    // 选项数量
    static final String ARG_QA_QUESTION_COUNT = "qa_question_count"; // 选择题状态下的题数
    static final String ARG_QA_MAX_CHOICE = "qa_max_vote_choice";       // 投票题状态下的最大选择数量
    static final String ARG_QA_CONTENT_URL = "content_url";

    /**
     * Tag under which updateViews adds the sheet and getAnswerSheet finds it again.
     */
    static final String TAG_ANSWER_SHEET = QAAnswerSheetFragment.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student__activity_qa);
        contentLayer = findViewById(R.id.contentLayer);
        answerSheetLayer = findViewById(R.id.answerSheetLayer);
        drawing = (DrawingFragment) getSupportFragmentManager().findFragmentById(R.id.drawingFragment);

        if (drawing != null) {
            // 禁用顺时针旋转和重做工具
            drawing.disableDrawingTools(DrawingFragment.DrawingTool.ROTATE_CW, DrawingFragment.DrawingTool.REDO);

            // 重置按钮变为长按
            View reset = drawing.getDrawingTool(DrawingFragment.DrawingTool.CLEAR);
            if (reset != null) {
                // A long press clears the board and, if it now shows a different URI object,
                // reloads dataSource with the same scale type rule that updateViews uses: FIT_XY
                // for Photo, FIT_CENTER otherwise.
                reset.setOnLongClickListener(v -> {
                    drawing.reset();
                    // 恢复原始内容
                    if (drawing.getImageURI() != dataSource) {
                        drawing.setImageURI(dataSource, QAType.Photo == qaType ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
                    }
                    return true;
                });
            }

            ImageView photo = drawing.getDrawingTool(DrawingFragment.DrawingTool.IMAGE);
            if (photo != null) {
                photo.setImageDrawable(Util.getTintDrawable(photo.getContext(), R.mipmap.core__drawing_tool_camera, R.color.student__drawing_tool));
                // The image tool is given a tinted camera icon and starts the capture flow in
                // takePhoto.
                photo.setOnClickListener(v -> takePhoto());
            }
            // 添加提交工具
            View submitView = drawing.addDrawingTool(R.layout.student__drawing_tool_submit);
            // The transform is reset before submitContent asks for the screenshot.
            submitView.findViewById(R.id.submit).setOnClickListener(v -> {
                drawing.resetTransform();
                submitContent();
            });
        }

        drawerLayout = findViewById(R.id.drawerLayout);
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(this);
            // Alpha 0x32 is 50 of 255, so the scrim behind an open drawer is black at about 20
            // percent opacity.
            drawerLayout.setScrimColor(Color.argb(0x32, 0, 0, 0));
            drawerArrow = findViewById(R.id.arrow);
            drawerArrow.setOnClickListener(v -> {
                drawerLayout.openDrawer(GravityCompat.END);
            });
        }
        // The starting intent goes through the same path as later intents delivered to
        // onNewIntent.
        handleIntent(getIntent());

        IRemoteControl remoteControl = YKStudent.getInstance().getRemoteControl();
        if (remoteControl != null) {
            eventHandler = remoteControl.findEventHandler(TestEventHandler.class);
            if (eventHandler != null) {
                // Content pushed by the teacher is applied only while the activity is in the
                // foreground; it clears the drawing and always uses FIT_XY.
                eventHandler.setOnUpdateContentListener(url -> {
                    // 更新推送的图片
                    this.handleTaskInForeground(() -> {
                        drawing.clear();
                        drawing.setImageURI(Uri.parse(url), ImageView.ScaleType.FIT_XY);
                    });
                });
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later calls to getIntent return it and not the starting
        // one.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        long sessionID = intent.getLongExtra(ARG_QA_SESSION_ID, 0);
        int typeIndex = intent.getIntExtra(ARG_QA_TYPE_INDEX, -1);
        QAType types[] = QAType.values();
        // Valid only with a positive session id and an in-range type; a missing type extra gives
        // -1 and falls through to the stop branch below.
        if (sessionID > 0 && typeIndex >= 0 && typeIndex < types.length) {
            int optionCount = intent.getIntExtra(ARG_QA_OPTION_COUNT, 0);
            int questionCount = intent.getIntExtra(ARG_QA_QUESTION_COUNT, 0);
            int maxChoiceCount = intent.getIntExtra(ARG_QA_MAX_CHOICE, 0);
            String contentUrl = intent.getStringExtra(ARG_QA_CONTENT_URL);
            updateViews(sessionID, types[typeIndex], optionCount, questionCount, maxChoiceCount, contentUrl);
        } else if (this.sessionID > 0) { // 提交答案
            // Stop signal: the board is locked, the sheet is forced to submit, and the snackbar
            // and drawer close happen only when forceSubmit returns true.
            this.handleTaskInForeground(() -> {
                drawing.setDrawingEnabled(false); // 禁用画板
                QAAnswerSheetFragment fragment = getAnswerSheet();
                if (fragment != null && fragment.forceSubmit()) {
                    Snackbar.make(contentLayer,
                            QAType.Vote == qaType ? R.string.student__qa_state_vote_stoped : R.string.student__qa_state_answer_stoped,
                            Snackbar.LENGTH_LONG
                    ).show();

                    // 关闭答题卡
                    if (drawerLayout != null) {
                        drawerLayout.closeDrawer(GravityCompat.END);
                    }
                }
            });
        }
    }

    /**
     * Sets the session state, sizes the sheet from the type, loads any content and replaces the
     * answer sheet with a fresh fragment.
     */
    private void updateViews(long sessionID, QAType qaType, int optionCount, int questionCount, int maxChoiceCount, String contentUrl) {
        // 投票不限制选项通常为主观题
        if (QAType.Vote == qaType && maxChoiceCount == 0) {
            qaType = QAType.Photo;
        }
        this.sessionID = sessionID;
        this.qaType = qaType;

        Resources res = getResources();
        int minWidth = res.getDimensionPixelSize(R.dimen.student__answer_sheet_min_width);
        int optionWidth = res.getDimensionPixelSize(R.dimen.student__answer_sheet_option_width);
        int drawerWidth = 0;
        // With minWidth M and optionWidth W, 4 choice options give M + 2W, while 1 or 2 options
        // give just M because of the max with 0.
        if (QAType.SingleChoice == qaType || QAType.MultipleChoice == qaType) {
            // 选择题窗口宽度通常根据选项计算
            drawerWidth = minWidth + Math.max(0, (optionCount - 2) * optionWidth);
        } else if (QAType.YesNo == qaType) {
            // 判断题窗口宽度通常固定
            drawerWidth = minWidth;
        } else if (QAType.Blank == qaType) {
            drawerWidth = minWidth + (2 * optionWidth);
        } else if (QAType.Vote == qaType) {
            // 投票题窗口宽度通常根据选项计算
            drawerWidth = optionCount * optionWidth;
        }
        // Photo leaves the width at 0, so its drawer is locked closed and its arrow hidden.
        if (drawerWidth > 0 && drawerLayout != null) {
            // 打开弹出窗
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerLayout.openDrawer(GravityCompat.END);
            drawerArrow.setVisibility(View.VISIBLE);
        } else if (drawerLayout != null) {
            // 关闭弹出窗
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerArrow.setVisibility(View.GONE);
        }
        if (drawerLayout != null) {
            // The cast must match the parent layout: a DrawerLayout parent uses drawer params,
            // otherwise FrameLayout params are used along with the content margin.
            DrawerLayout.LayoutParams ldl = (DrawerLayout.LayoutParams) answerSheetLayer.getLayoutParams();
            ldl.width = drawerWidth;
            answerSheetLayer.setLayoutParams(ldl);
        } else {
            FrameLayout.LayoutParams fdl = (FrameLayout.LayoutParams) answerSheetLayer.getLayoutParams();
            fdl.width = drawerWidth;
            answerSheetLayer.setLayoutParams(fdl);

            FrameLayout.LayoutParams fcl = (FrameLayout.LayoutParams) contentLayer.getLayoutParams();
            fcl.rightMargin = drawerWidth;
            contentLayer.setLayoutParams(fcl);
        }

        // 载入答题卡
        QAAnswerSheetFragment answerFragment = new QAAnswerSheetFragment();
        Bundle args = new Bundle();
        args.putString("qa_type", qaType.name());
        args.putInt(ARG_QA_OPTION_COUNT, optionCount);
        args.putInt(ARG_QA_QUESTION_COUNT, questionCount);
        args.putInt(ARG_QA_MAX_CHOICE, maxChoiceCount);
        answerFragment.setArguments(args);

        // 选择题不允许画板操作
        drawing.setDrawingEnabled(QAType.Photo == qaType);
        // With no URL, the board keeps its current image and dataSource keeps its old value.
        if (contentUrl != null) {// 有内容时显示内容
            dataSource = Uri.parse(contentUrl);
            drawing.setImageURI(dataSource, QAType.Photo == this.qaType ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
        }
        // commit() only schedules the replace, so getAnswerSheet may not find this fragment until
        // the transaction runs.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(answerSheetLayer.getId(), answerFragment, TAG_ANSWER_SHEET)
                .commit();
    }

    private QAAnswerSheetFragment getAnswerSheet() {
        // Returns null before the first updateViews transaction has run.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ANSWER_SHEET);
        return fragment != null ? (QAAnswerSheetFragment) fragment : null;
    }

    /**
     * 上传失败
     *
     * @param resId 错误提示的资源 id
     */
    private void onUploadFailure(@StringRes int resId) {
        result = null;
        drawing.setDrawingEnabled(true);
        if (resId != 0) {
            Toast.makeText(QAActivity.this, resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 上传成功
     */
    private void onUploadSuccessful() {
        // 发送主观题信息
        QAAnswerSheetFragment sheet = getAnswerSheet();
        if (sheet != null) {
            sheet.setEnabled(false);
        }
        // result is set only in submitScreenshot and cleared afterwards, so a single screenshot
        // answer is sent at most once.
        if (eventHandler != null && result != null) {
            eventHandler.submit(result);
        }
        result = null;
    }

    /**
     * Pending screenshot answer; it is non-null only between submitScreenshot and the end of
     * onUploadSuccessful or onUploadFailure.
     */
    private MsgHDQAAnswer result;

    private void submitContent() {
        // The board stays locked after a successful capture; only the failure path unlocks it.
        drawing.setDrawingEnabled(false);
        drawing.screenshot(70, new ScreenshotCallback() {
            @Override
            public void onScreenshotSuccessful(File file) {
                submitScreenshot(file);
            }

            @Override
            public void onScreenshotFailure() {
                onUploadFailure(R.string.student__qa_submit_failure);
            }
        });
    }

    /**
     * Makes sure a cache folder named after the class exists and empties it, then sends the
     * screenshot's bytes under the current session id.
     */
    private void submitScreenshot(File file) {
        final String TAG = getClass().getSimpleName();
        // 清理缓存
        File cacheDir = new File(getCacheDir(), TAG);
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            onUploadFailure(R.string.student__toast_write_permission_denied);
            return;
        }
        File[] children = cacheDir.listFiles();
        if (children != null && children.length > 0) {
            for (File child : children) {
                // A file that fails to delete is only logged and does not stop the submit.
                if (!child.delete()) {
                    Log.w(TAG, "删除缓存失败");
                }
            }
        }
        result = new MsgHDQAAnswer();
        result.id = sessionID;
        result.setData(FileUtil.file2Bytes(file));
        onUploadSuccessful();
    }

    /**
     * A null array is ignored; otherwise the sheet is locked even when no event handler exists, so
     * the answer is not sent anywhere.
     */
    @Override
    public void onSubmit(QAAnswerSheetFragment fragment, String[] answerArray) {
        if (answerArray != null) {
            fragment.setEnabled(false);
            if (eventHandler != null) {
                MsgHDQAAnswer result = new MsgHDQAAnswer();
                result.id = sessionID;
                result.keyCodes = answerArray;
                eventHandler.submit(result);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they have no effect on this screen.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Empty body: the back key does nothing, so the student cannot leave the session that way.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener that was added in onCreate.
        if (drawerLayout != null) {
            drawerLayout.removeDrawerListener(this);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    /**
     * Closing the drawer hides any soft keyboard that is still open over the sheet.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        // 关闭虚拟键盘
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    /**
     * Request codes that tell the permission callback and the activity result callback apart.
     */
    private static final int REQUEST_PERMISSION_AND_CAPTURE_IMAGE = 5;
    private static final int REQUEST_CODE_TAKE_PHOTO = 7;
    /**
     * Session content URI from the intent; a camera photo replaces the board's image but not this
     * value, so a long-press reset goes back to the session content.
     */
    private Uri dataSource;

    /**
     * Asks for any missing permissions first and retries from onRequestPermissionsResult; only
     * when none are missing does it start the capture and keep the returned target URI in
     * photoUri.
     */
    private void takePhoto() {/*打开相机*/
        List<String> permissions = new ArrayList<>();
        // 相机授权
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        // 存储授权
        String packageName = getApplicationContext().getPackageName();
        File workingDirectory = Config.getWorkingDirectory();
        // Storage permission is needed only when the working directory is missing or its path does
        // not contain the package name.
        if ((workingDirectory == null || !workingDirectory.getAbsolutePath().contains(packageName)) &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // 有未获得授权的权限
        if (permissions.size() > 0) {
            String[] permissionArray = new String[permissions.size()];
            permissions.toArray(permissionArray);
            permissions.clear();
            ActivityCompat.requestPermissions(this, permissionArray, REQUEST_PERMISSION_AND_CAPTURE_IMAGE);
        } else {
            photoUri = startCaptureActivityForResult(REQUEST_CODE_TAKE_PHOTO);
        }
    }

    private Uri photoUri;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQUEST_PERMISSION_AND_CAPTURE_IMAGE == requestCode) {
            // Any single denial ends the flow silently; an empty results array skips the loop and
            // takePhoto runs again.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            takePhoto();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE_TAKE_PHOTO == requestCode) {
            // The URI returned with the result wins; photoUri is used only when the capture
            // reports RESULT_OK without returning one.
            Uri imageUri = data != null ? data.getData() : null;
            if (imageUri == null && resultCode == RESULT_OK) {
                imageUri = photoUri;
            }
            if (imageUri != null) {
                // 拍照返回 file 协议URI时，尝试获取图片旋转角度
                if ("file".equals(imageUri.getScheme()) && imageUri.getPath() != null) {
                    File file = new File(imageUri.getPath());
                    if (file.exists()) {
                        int angle = BitmapUtil.getBitmapDegree(file.getAbsolutePath());
                        if (angle != 0) {
                            Log.e("图片旋转了", angle + "度");
                            // 旋转图片并保存图片
                            Bitmap bitmap = BitmapUtil.decodeFile(this, file);
                            if (bitmap != null) {
                                Bitmap newBitmap = BitmapUtil.rotateBitmapByDegree(bitmap, angle);
                                // A rotated copy is saved as a JPEG named from System.nanoTime()
                                // in the temp folder, and the URI switches to it only if that file
                                // was written.
                                if (newBitmap != null && bitmap != newBitmap) {
                                    File newFile = BitmapUtil.saveBitmap(newBitmap, getTempDir(), String.valueOf(System.nanoTime()), Bitmap.CompressFormat.JPEG);
                                    if (newFile != null && newFile.exists())
                                        imageUri = Uri.fromFile(newFile);
                                }
                                BitmapUtil.recycle(newBitmap);
                                BitmapUtil.recycle(bitmap);
                            }
                        }
                    }
                }
                // Media scan runs right away, but the board is updated only once the activity is
                // in the foreground, always with FIT_CENTER.
                FileUtil.fileScan(QAActivity.this, imageUri);
                Uri finalImageUri = imageUri;
                this.handleTaskInForeground(() -> {
                    if (drawing != null)
                        drawing.setImageURI(finalImageUri, ImageView.ScaleType.FIT_CENTER);
                });
            }
        }
    }
}
