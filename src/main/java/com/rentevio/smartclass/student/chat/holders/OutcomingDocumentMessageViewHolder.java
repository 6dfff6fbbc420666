/*
 * Binds an outgoing chat message that carries a file attachment, on top of the library's outgoing
 * text bubble. The constructor looks up the progress bar, file icon, name label and size label
 * once for each item view. onBind fills them from the message's attachment, with the size
 * formatted by FileSizes. The message's progress value drives both the bar and the error marker
 * beside the time label.
 */
package com.rentevio.smartclass.student.chat.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentevio.ik.fm.FileSizes;
import com.rentevio.smartclass.student.chat.model.ChatMessage;
import com.sddkt.smartclass.student.R;
import com.stfalcon.chatkit.messages.MessageHolders;

/**
 * 输出文档消息
 */
public class OutcomingDocumentMessageViewHolder extends MessageHolders.OutcomingTextMessageViewHolder<ChatMessage> {

    private ProgressBar progress;
    private ImageView ivIcon;
    private TextView tvName;
    private TextView tvSize;

    public OutcomingDocumentMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        progress = itemView.findViewById(R.id.progress);
        // The icon view is looked up with the chat library's id, while the other three use the
        // app's own ids. The item layout must match both.
        ivIcon = itemView.findViewById(com.stfalcon.chatkit.R.id.icon);
        tvName = itemView.findViewById(R.id.name);
        tvSize = itemView.findViewById(R.id.size);
    }

    @Override
    public void onBind(ChatMessage message) {
        // The base bind comes first so that its text and time setup is in place before the time
        // drawables are replaced below.
        super.onBind(message);
        ChatMessage.Attachment attachment = message.getAttachment();
        ivIcon.setImageResource(attachment.getIconRes());
        tvName.setText(attachment.getName());
        tvSize.setText(FileSizes.format(attachment.getSize()));
        int status = message.getProgress();
        // The value -1 stands for a failed send: the bar drops to 0 and the error icon appears at
        // the right of the time label. Other values, for example 80, go straight to the bar.
        if (-1 == status) {
            progress.setProgress(0);
            time.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_chat_message_error, 0);
        } else {
            progress.setProgress(status);
            // This reset keeps a recycled holder from showing an error icon left over from an
            // earlier failed message.
            time.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
}
