/*
 * Binds an outgoing image message through the library's image bubble. When the message progress is
 * -1 it shows an error icon to the right of the time label, and otherwise it removes that icon.
 */
package com.rentevio.smartclass.student.chat.holders;

import android.view.View;

import com.rentevio.smartclass.student.chat.model.ChatMessage;
import com.sddkt.smartclass.student.R;
import com.stfalcon.chatkit.messages.MessageHolders;

/**
 * 输出图片消息
 */
public class OutcomingImageMessageViewHolder extends MessageHolders.OutcomingImageMessageViewHolder<ChatMessage> {


    public OutcomingImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(ChatMessage message) {
        super.onBind(message);
        if (-1 == message.getProgress()) {
            time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_chat_message_error, 0);
        } else {
            // Needed because holders are recycled and an error icon from a previous failed message
            // would otherwise remain.
            time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

}
