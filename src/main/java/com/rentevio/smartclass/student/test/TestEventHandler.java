/*
 * Turns remote QA messages into student pages: a start saves any embedded image to a temp file and
 * opens QAActivity with the session's counts and a content URL, a stop reopens it with empty
 * values, a close closes the page, and an update passes a new image URL to the registered
 * listener. Page work is posted through runOnUiThread. Opening and closing the page also raise the
 * test begin and end events, and submit sends an answer message back.
 */
package com.rentevio.smartclass.student.test;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgHDQAAnswer;
import com.rentevio.smartclass.msg.MsgHDQAClose;
import com.rentevio.smartclass.msg.MsgHDQAStart;
import com.rentevio.smartclass.msg.MsgHDQAStop;
import com.rentevio.smartclass.msg.MsgHDQAUpdate;
import com.rentevio.smartclass.student.YKStudent;
import com.rentevio.smartclass.student.utils.FileManager;

import java.io.File;

public class TestEventHandler extends EventHandlerCompat {
    private OnUpdateContentListener listener;

    static interface OnUpdateContentListener {
        void onUpdateContent(String url);
    }

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl rc, Msg msg) {
        if (msg instanceof MsgHDQAStart) {
            MsgHDQAStart start = (MsgHDQAStart) msg;
            // Named by nanoTime so successive starts write to distinct files.
            final File img = new File(FileManager.DIR_TEMP, System.nanoTime() + ".jpg");
            if (start.data != null) {
                FileUtil.bytes2File(img, start.data);
            }
            // Prefers the saved file as a file URI and falls back to getRealUrl(imageUrl) when no
            // file exists at that path, as when data was null.
            runOnUiThread(() -> openQA(start.id, start.type, start.choiceCount, start.questionCount, start.maxChoice,
                    img.isFile() ? Uri.fromFile(img).toString() : getRealUrl(start.imageUrl)));
            return true;
        } else if (msg instanceof MsgHDQAStop) {
            // A stop reuses the open path with session id and type -1, zero counts and no content
            // URL.
            runOnUiThread(() -> openQA(-1, -1, 0, 0, 0, null));
            return true;
        } else if (msg instanceof MsgHDQAClose) {
            runOnUiThread(this::closeQA);
            return true;
        } else if (msg instanceof MsgHDQAUpdate) {
            String imageUrl = ((MsgHDQAUpdate) msg).imageUrl;
            runOnUiThread(() -> notifyUpdateContent(getRealUrl(imageUrl)));
            return true;
        }
        return false;
    }

    @Override
    protected void onPageOpened() {
        super.onPageOpened();
        YKStudent.getEvent().onTestBegin();
    }

    @Override
    protected void onPageClosed() {
        super.onPageClosed();
        YKStudent.getEvent().onTestEnd();
    }

    private void openQA(long id, int type, int choiceCount, int questionCount, int maxChoice, String contentUrl) {
        Bundle args = new Bundle();
        args.putLong("qa_session_id", id);
        args.putInt("qa_type_index", type);
        args.putInt("qa_option_count", choiceCount);
        args.putInt("qa_question_count", questionCount);
        args.putInt("qa_max_vote_choice", maxChoice);
        args.putString("content_url", contentUrl);
        // CLEAR_TOP delivers the start to a QAActivity already in the task by clearing the pages
        // above it, instead of stacking another one.
        openPage(QAActivity.class, null, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, args);
    }

    private void closeQA() {
        closePage();
    }

    void submit(MsgHDQAAnswer msg) {
        sendMsg(msg);
    }

    private void notifyUpdateContent(String url) {
        // Updates that arrive with no listener registered or with no URL are dropped, not kept for
        // later.
        if (listener != null && url != null) {
            listener.onUpdateContent(url);
        }
    }

    void setOnUpdateContentListener(OnUpdateContentListener l) {
        listener = l;
    }
}
