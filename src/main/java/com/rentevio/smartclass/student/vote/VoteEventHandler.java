/*
 * Handles MsgVote messages on the UI thread and carries the student's tickets back out. Action 1
 * rewrites each candidate icon through getRealUrl and opens VoteActivity with the candidates.
 * Action 0 closes the page, and other actions are ignored. Any MsgVote returns true, and every
 * other message returns false.
 */
package com.rentevio.smartclass.student.vote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rentevio.net.msg.Msg;
import com.rentevio.smartclass.core.EventHandlerCompat;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgVote;

public class VoteEventHandler extends EventHandlerCompat {

    @Override
    public boolean onHandleMessage(Context context, IRemoteControl remoteControl, Msg msg) {
        if (msg instanceof MsgVote) {
            final MsgVote vote = (MsgVote) msg;
            runOnUiThread(() -> {
                switch (vote.action) {
                    case 1: // open
                        MsgVote.Candidate[] canditatesWithRealUrl = vote.candidates;
                        for (MsgVote.Candidate candidate : canditatesWithRealUrl) {
                            // Rewrites the icon in place inside the received message's array.
                            candidate.icon = getRealUrl(candidate.icon);
                        }
                        openVote(canditatesWithRealUrl);
                        break;
                    case 0: // close
                        closeVote();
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
    }

    @Override
    protected void onPageClosed() {
        super.onPageClosed();
    }

    private void openVote(MsgVote.Candidate[] candidates) {
        Bundle extras = new Bundle();
        extras.putParcelableArray(VoteActivity.ARG_CANDIDATES, candidates);
        // If the page is already showing, the new candidates reach it through onNewIntent or a
        // fresh onCreate; both rebuild the grid through handleIntent.
        openPage(VoteActivity.class, null, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, extras);
    }

    private void closeVote() {
        closePage();
    }

    /**
     * Sends action 3 to withdraw tickets and action 2 to add them; each call carries the given
     * candidate ids as the message's tickets.
     */
    void minusTicket(String... candidateId) {
        MsgVote msg = new MsgVote();
        msg.action = 3;
        msg.tickets = candidateId;
        sendMsg(msg);
    }

    void addTicket(String... candidateId) {
        MsgVote msg = new MsgVote();
        msg.action = 2;
        msg.tickets = candidateId;
        sendMsg(msg);
    }
}
