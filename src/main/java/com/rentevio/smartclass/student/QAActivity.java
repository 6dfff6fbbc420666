/*
 * A question-answering screen with two parts: an answer sheet fragment and a drawing surface that
 * shows the question image. An intent carrying a valid session id and question type sizes and
 * shows the sheet, while an intent without valid question data during a running session ends
 * answering for that session. An answer goes out either from the sheet as key codes in a
 * MsgHDQAAnswer, or as the exported drawing, compressed with Luban and sent as image bytes. The
 * activity also listens on the app's DrawingController for MsgHDQAUpdate messages, which replace
 * the question image. sessionId, set by showAnswerSheet, tags every outgoing answer.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.rentevio.common.utils.MediaUtils;
import com.rentevio.drawing.ScreenshotCallback;
import com.rentevio.smartclass.msg.MsgHDQAAnswer;
import com.rentevio.smartclass.msg.MsgHDQAUpdate;
import com.link.remote.Connection;
import com.link.remote.handler.CloudMediaListener;
import com.link.remote.message.BaseMessage;
import com.sddkt.smartclass.student.R;

import java.io.File;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 问答页面
 */
public class QAActivity extends BaseActivity implements
        DrawerLayout.DrawerListener,
        CloudMediaListener,
        AnswerSheetFragment.OnAnswerSubmitListener {

    /**
     * findAnswerFragment looks the sheet up by this tag, and each showAnswerSheet call adds the
     * new sheet under it.
     */
    private static final String FRAGMENT_TAG = AnswerSheetFragment.class.getName();
    private FrameLayout contentLayer, answerSheetLayer;
    private DrawingFragment drawingFragment;
    private DrawerLayout drawerLayout;
    /**
     * Stays 0 until the first valid intent arrives; handleIntent treats a positive value as a
     * session in progress.
     */
    private long sessionId;
    private View arrowView;
    /**
     * The image answer waiting to be sent. It is cleared once sent and also on any submit failure.
     */
    private MsgHDQAAnswer pendingAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_qa);
        contentLayer = findViewById(R.id.contentLayer);
        answerSheetLayer = findViewById(R.id.answerSheetLayer);
        drawingFragment = (DrawingFragment) getSupportFragmentManager()
                .findFragmentById(R.id.drawingFragment);
        // Adds a submit tool, shown as activated, that exports the drawing as the answer. The
        // rotate and redo tools are hidden on this screen.
        drawingFragment.addTool(R.mipmap.ic_qa_submit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAnswerSheet();
            }
        }).setActivated(true);
        drawingFragment.hideTools(
                DrawingFragment.Tool.ROTATE_CW,
                DrawingFragment.Tool.ROTATE_CCW,
                DrawingFragment.Tool.REDO
        );

        drawerLayout = findViewById(R.id.drawerLayout);
        // The layout may have no DrawerLayout. In that case arrowView is never looked up, and
        // showAnswerSheet places the sheet with a right margin on the content instead of in a
        // drawer.
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(this);
            // A scrim alpha of 50 out of 255 dims the content lightly while the drawer is open.
            drawerLayout.setScrimColor(Color.argb(50, 0, 0, 0));

            arrowView = findViewById(R.id.arrow);
            arrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(Gravity.END);
                }
            });
        }

        final DrawingController controller = App.getController();
        // Registration is skipped when App.getController returns null; onDestroy makes the same
        // check before removing the listener.
        if (controller != null) {
            controller.addListener(this);
        }

        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (drawerLayout != null) {
            drawerLayout.removeDrawerListener(this);
        }
        final DrawingController controller = App.getController();
        if (controller != null) {
            controller.removeListener(this);
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // setIntent keeps getIntent in step with the latest session before it is handled.
        setIntent(newIntent);
        handleIntent(newIntent);
    }

    @Override
    public void onBackPressed() {
        // 答题时屏蔽返回键
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // hide soft input when drawer closed
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    private void handleIntent(Intent intent) {
        // The default values make a missing extra invalid: a sessionId of 0 and a typeIndex of -1
        // both fail the check below. For example, typeIndex 3 is accepted only if QuestionType has
        // at least four constants.
        final long sessionId = intent.getLongExtra("qa_session_id", 0);
        final int typeIndex = intent.getIntExtra("qa_type_index", -1);
        final QuestionType[] questionTypes = QuestionType.values();
        if (sessionId > 0 && typeIndex >= 0 && typeIndex < questionTypes.length) {
            final int optionCount = intent.getIntExtra("qa_option_count", 0);
            final int questionCount = intent.getIntExtra("qa_question_count", 0);
            final String imageUrl = intent.getStringExtra("content_url");
            showAnswerSheet(
                    sessionId,
                    questionTypes[typeIndex],
                    optionCount,
                    questionCount,
                    imageUrl);
        } else if (this.sessionId > 0) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    drawingFragment.setEditable(false);
                    final AnswerSheetFragment answerSheet = findAnswerFragment();
                    if (answerSheet != null && answerSheet.isTouchable()) {
                        Snackbar.make(contentLayer, R.string.qa_submit_stoped, Snackbar.LENGTH_LONG).show();
                        if (drawerLayout != null) {
                            drawerLayout.closeDrawer(Gravity.END);
                        }
                    }
                }
            });
        }
    }

    private void showAnswerSheet(final long sessionId,
                                 final QuestionType type,
                                 final int optionCount,
                                 final int questionCount,
                                 final String imageUrl) {
        this.sessionId = sessionId;
        final Resources res = getResources();
        int width = res.getDimensionPixelSize(R.dimen.answer_sheet_min_width);
        int itemWidth = res.getDimensionPixelSize(R.dimen.answer_sheet_option_width);
        if (QuestionType.SingleChoice == type
                || QuestionType.MultipleChoice == type) {
            // Choice questions start at the minimum width and add one option width for each option
            // beyond two. For example, 5 options add 3 × itemWidth, while 1 or 2 options add
            // nothing because of the max.
            width += Math.max(0, (optionCount - 2) * itemWidth);
        } else if (QuestionType.Blank == type) {
            // Blank questions always get two extra option widths. YesNo keeps the minimum width.
            width += 2 * itemWidth;
        } else if (QuestionType.YesNo != type) {
            // Any other type gets no sheet at all: the width is 0.
            width = 0;
        }
        boolean editable = true;
        // A positive width unlocks and opens the end-side drawer and shows the arrow. A width of 0
        // locks the drawer closed and hides the arrow.
        if (width > 0) {
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                drawerLayout.openDrawer(Gravity.END);
                arrowView.setVisibility(View.VISIBLE);
            }
        } else {
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                arrowView.setVisibility(View.GONE);
            }
        }
        final ViewGroup.MarginLayoutParams lp;
        final View target;
        // With a drawer, only the sheet layer's width changes. Without one, the sheet width is set
        // and the content layer's right margin is set to the same value, so the content does not
        // extend under the sheet.
        if (drawerLayout != null) {
            // layout answer sheet layer
            lp = (DrawerLayout.LayoutParams) answerSheetLayer.getLayoutParams();
            lp.width = width;
            target = answerSheetLayer;
        } else {
            // layout answer sheet layer
            final FrameLayout.LayoutParams sheetLp = (FrameLayout.LayoutParams) answerSheetLayer.getLayoutParams();
            sheetLp.width = width;
            answerSheetLayer.setLayoutParams(sheetLp);
            // layout content layer
            lp = (FrameLayout.LayoutParams) contentLayer.getLayoutParams();
            lp.rightMargin = width;
            target = contentLayer;
        }
        target.setLayoutParams(lp);

        // add answer sheet fragment
        final AnswerSheetFragment answerSheetFragment = new AnswerSheetFragment();
        final Bundle arg = new Bundle();
        arg.putString("qa_type", type.name());
        arg.putInt("qa_option_count", optionCount);
        arg.putInt("qa_question_count", questionCount);
        answerSheetFragment.setArguments(arg);

        // show content image
        editable = QuestionType.LongBlank == type || QuestionType.Photo == type;
        drawingFragment.setEditable(editable);
        if (imageUrl != null) {
            drawingFragment.showImage(Uri.parse(imageUrl));
        }

        // show answer sheet
        getSupportFragmentManager().beginTransaction()
                .replace(answerSheetLayer.getId(), answerSheetFragment, FRAGMENT_TAG)
                .commit();
    }

    @Override
    public boolean onQAUpdate(Connection connection, String permCode, BaseMessage payload) {
        // A MsgHDQAUpdate is reported as handled by returning true even when it carries no image;
        // any other payload returns false.
        if (payload instanceof MsgHDQAUpdate) {
            final String imageUrl = ((MsgHDQAUpdate) payload).imageUrl;
            if (imageUrl != null) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Existing strokes are cleared before the new image is shown, so they do
                        // not lie over the new question. The image is stretched with FIT_XY.
                        drawingFragment.clearDrawing();
                        drawingFragment.showImage(Uri.parse(imageUrl), ImageView.ScaleType.FIT_XY);
                    }
                });
            }
            return true;
        }
        return false;
    }

    @Override
    public void onAnswerSubmitted(AnswerSheetFragment fragment, String[] keyCodes) {
        // A null keyCodes array sends nothing and leaves the sheet touchable.
        if (keyCodes != null) {
            // 禁止触碰
            fragment.setTouchable(false);

            final MsgHDQAAnswer answer = new MsgHDQAAnswer();
            // The sheet is locked before sending so it cannot be submitted twice, and the answer
            // is tagged with the current sessionId.
            answer.id = this.sessionId;
            answer.keyCodes = keyCodes;
            sendMessage(answer);
        }
    }

    private AnswerSheetFragment findAnswerFragment() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null) {
            return (AnswerSheetFragment) fragment;
        }
        return null;
    }

    private void submitAnswerSheet() {
        // 禁止使用所有工具
        drawingFragment.setEditable(false);

        // 将当前解答图片导出，再进行压缩，再提交
        drawingFragment.exportDrawing(70, new ScreenshotCallback() {
            @Override
            public void onSuccess(File file) {
                uploadAnswerImage(file);
            }

            @Override
            public void onFailure() {
                onSubmitFailed(R.string.qa_submit_failure);
            }
        });
    }

    private void uploadAnswerImage(File sourceFile) {
        final String _tag = getClass().getSimpleName();

        // 缓存路径
        final File cacheDir = new File(getCacheDir(), _tag);
        // A missing cache folder that cannot be created aborts the submit with the
        // write-permission message.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            onSubmitFailed(R.string.toast_write_permission_denied);
            return;
        }
        // The folder is emptied so that only the newest compressed file stays in it; a file that
        // fails to delete is only logged.
        final File[] files = cacheDir.listFiles();
        if (files != null && files.length > 0) {
            for (File f : files) {
                if (!f.delete()) {
                    Log.w(_tag, "删除缓存失败");
                }
            }
        }

        // Compresses the exported image into cacheDir. ignoreBy(128) tells Luban not to compress
        // sources smaller than 128 KB.
        Luban.with(getApplicationContext())
                .load(sourceFile)
                .ignoreBy(128)
                .setTargetDir(cacheDir.getAbsolutePath()/* 压缩后文件保存目录 */)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File compressedFile) {
                        // The compressed bytes become the pending answer, tagged with sessionId,
                        // and are sent right away by submitPendingAnswer.
                        pendingAnswer = new MsgHDQAAnswer();
                        pendingAnswer.id = sessionId;
                        pendingAnswer.setData(MediaUtils.readBytes(compressedFile));
                        submitPendingAnswer();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        onSubmitFailed(R.string.qa_submit_failure);
                    }
                }).launch();
    }

    private void onSubmitFailed(int messageResId) {
        // A failure drops any pending answer and makes drawing editable again so the student can
        // retry. Passing 0 suppresses the toast.
        pendingAnswer = null;
        drawingFragment.setEditable(true);
        if (messageResId != 0) {
            Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
        }
    }

    private void submitPendingAnswer() {
        final AnswerSheetFragment answerFragment = findAnswerFragment();
        // 禁止触碰
        if (answerFragment != null) {
            // The sheet is locked if it exists, so after an image answer the key-code path cannot
            // send a second answer.
            answerFragment.setTouchable(false);
        }
        if (pendingAnswer != null) {
            sendMessage(pendingAnswer);
            // Clearing pendingAnswer after sending means a repeated call sends nothing.
            pendingAnswer = null;
        }
    }
}
