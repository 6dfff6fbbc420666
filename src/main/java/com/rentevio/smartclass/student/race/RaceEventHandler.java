/*
 * Translates race messages into opening, updating or closing RaceActivity, and sends the student's
 * answer and praise messages back. Each MsgHDRaceAnswer has its icon URL resolved and stamped
 * first. Then, on the UI thread, its action decides which extras go to RaceActivity. Every state
 * is opened with the same flags, so the activity's handleIntent works out what to draw from the
 * extras alone.
 */
package com.rentevio.smartclass.student.race;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgHDRaceAnswer;
import com.rentevio.smartclass.msg.MsgPraise;
import com.rentevio.smartclass.student.YKStudent;

public class RaceEventHandler extends EventHandlerCompat {

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl control, Msg msg) {
        if (msg instanceof MsgHDRaceAnswer) {

            final MsgHDRaceAnswer race = (MsgHDRaceAnswer) msg;

            // The icon is rewritten before the UI post, so the posted code reads the final URL.
            race.icon = getRealUrl(race.icon);

            // The time query makes each result's URL unique, so an image cache keyed by URL
            // fetches the icon again; an icon that already carries one is left as is.
            if (race.icon != null && !race.icon.contains("?time=")) {
                race.icon += "?time=" + System.currentTimeMillis();
            }

            runOnUiThread(() -> {
                // Action 2 is only sent by submit; it and any other unlisted value do nothing
                // here, yet the message still counts as handled.
                switch (race.action) {
                    case 0: // 开始抢答
                        openRace(race.id, false);
                        break;
                    case 1: // 允许作答
                        openRace(race.id, true);
                        break;
                    case 3: // 显示结果
                        notifyRaceResult(race.id, race.uniqueId, race.name, race.icon);
                        break;
                    case 4: // 关闭
                        closeRace();
                        break;
                    case 5: // 显示得分
                        notifyRaceScore(race.id, race.uniqueId, race.counter, race.total);
                        break;
                }
            });

            return true;
        }
        return false;
    }

    @Override
    protected void onPageOpened() {
        super.onPageOpened();
        YKStudent.getEvent().onRaceBegin();
    }

    @Override
    protected void onPageClosed() {
        super.onPageClosed();
        YKStudent.getEvent().onRaceEnd();
    }

    private void openRace(long sessionID, boolean start) {
        Bundle args = new Bundle();
        args.putLong(RaceActivity.ARG_RACE_SESSION_ID, sessionID);
        args.putBoolean(RaceActivity.ARG_RACE_START, start);
        openPage(RaceActivity.class, null, null
                , Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, args);
    }

    /**
     * Result extras carry the id, name and icon but no score, while score extras carry the id,
     * score and total but no name or icon, so each message fills only its own part of the result
     * view.
     */
    private void notifyRaceResult(long sessionID, String uniqueID, String name, String icon) {
        Bundle args = new Bundle();
        args.putLong(RaceActivity.ARG_RACE_SESSION_ID, sessionID);
        args.putString(RaceActivity.ARG_RACE_RESULT_ID, uniqueID);
        args.putString(RaceActivity.ARG_RACE_RESULT_NAME, name);
        args.putString(RaceActivity.ARG_RACE_RESULT_ICON, icon);
        openPage(RaceActivity.class, null, null
                , Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, args);
    }

    private void notifyRaceScore(long sessionID, String uniqueID, int score, int total) {
        Bundle args = new Bundle();
        args.putLong(RaceActivity.ARG_RACE_SESSION_ID, sessionID);
        args.putString(RaceActivity.ARG_RACE_RESULT_ID, uniqueID);
        args.putInt(RaceActivity.ARG_RACE_RESULT_SCORE, score);
        args.putInt(RaceActivity.ARG_RACE_RESULT_TOTAL, total);
        openPage(RaceActivity.class, null, null
                , Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, args);
    }

    private void closeRace() {
        closePage();
    }

    void submit(long sessionID) {
        MsgHDRaceAnswer msg = new MsgHDRaceAnswer();
        // Uses the same message type as incoming race messages, with action 2 marking an answer
        // for the given session.
        msg.action = 2; // 提交抢答
        msg.id = sessionID;
        sendMsg(msg);
    }

    boolean praise(String uniqueID) {
        MsgPraise msg = new MsgPraise();
        msg.uniqueId = uniqueID;
        // The send result is returned so that RaceActivity disables the praise button only on
        // success.
        return sendMsg(msg);
    }
}
