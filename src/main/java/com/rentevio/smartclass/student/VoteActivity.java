/*
 * Shows vote candidates from the launching Intent as a grid of named photo cells and lets the
 * student pick at most one. Each tap sends MsgVote messages through sendMessage: first deselecting
 * the previous pick, then selecting the tapped cell unless it was the one already selected. A new
 * Intent delivered to the running activity rebuilds the grid and drops the selection, and the back
 * key is ignored.
 */
package com.rentevio.smartclass.student;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.common.image.MaskTransformation;
import com.rentevio.smartclass.msg.MsgVote;
import com.sddkt.smartclass.student.R;

/**
 * <pre>
 *  投票窗口
 * </pre>
 */
public class VoteActivity extends BaseActivity implements View.OnClickListener {

    private GridLayout gridLayout;
    /**
     * The currently activated cell, or null. Its tag holds the candidate whose uniqueId is sent in
     * vote messages.
     */
    private View selectedView;

    /**
     * Each Parcelable under "candidates" is cast to MsgVote.Candidate. A missing array leaves the
     * grid empty, and the earlier selection is cleared in every case.
     */
    private void populateCandidates(Intent intent) {
        gridLayout.removeAllViews();

        selectedView = null;

        Parcelable[] ps = intent.getParcelableArrayExtra("candidates");

        if (ps != null) {
            ViewGroup rootView = findViewById(R.id.gridParent);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            int titleHeight = getResources().getDimensionPixelSize(R.dimen.vote_title_height);
            screenHeight -= titleHeight;

            int margin = getResources().getDimensionPixelSize(R.dimen.vote_item_margin);
            // Cells are sized so two columns and two rows fill the area below the title. For
            // example, a 1080x1920 screen with a 96 px title, 16 px margins and no padding gives
            // 524x896 px cells.
            int columnWidth = (screenWidth - margin - margin - rootView.getPaddingStart() - rootView.getPaddingEnd()) / 2;
            int rowHeight = (screenHeight - margin - margin - rootView.getPaddingBottom()) / 2;

            LayoutInflater inflater = getLayoutInflater();
            for (Parcelable p : ps) {
                MsgVote.Candidate c = (MsgVote.Candidate) p;
                View view = inflater.inflate(R.layout.vote_item, gridLayout, false);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = columnWidth;
                params.height = rowHeight;
                gridLayout.addView(view, params);

                view.setTag(c);
                view.setOnClickListener(this);

                TextView tv = view.findViewById(R.id.name);
                tv.setText(c.name);

                ImageView iv = view.findViewById(com.stfalcon.chatkit.R.id.icon);

                if (c.icon != null) {
                    RequestOptions options = new RequestOptions();
                    options = options.centerCrop().placeholder(R.mipmap.ic_user_photo_online).error(R.mipmap.ic_user_photo_online);
                    options = options.transform(new MaskTransformation(this, R.mipmap.ic_user_photo_mask, false));
                    Glide.with(this).load(c.icon).apply(options).into(iv);
                } else {
                    iv.setImageResource(R.mipmap.ic_user_photo_online);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // Tapping the selected cell sends only the cancel message and clears the selection.
        // Tapping another cell cancels the old choice first and then selects the new one.
        if (tag != null && (tag instanceof MsgVote.Candidate)) {
            if (selectedView != null) {
                selectedView.setActivated(false);
                MsgVote msg = new MsgVote();
                msg.action = 3; // 取消选择
                msg.tickets = new String[]{((MsgVote.Candidate) selectedView.getTag()).uniqueId};
                sendMessage(msg);
            }

            if (selectedView != view) {
                selectedView = view;
                selectedView.setActivated(true);
                MsgVote msg = new MsgVote();
                msg.action = 2; // 选择
                msg.tickets = new String[]{((MsgVote.Candidate) selectedView.getTag()).uniqueId};
                sendMessage(msg);
            } else {
                selectedView = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_vote);

        gridLayout = findViewById(R.id.gridLayout);
        populateCandidates(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return the newest candidate list.
        setIntent(intent);
        populateCandidates(intent);
    }

    @Override
    public void onBackPressed() {
        // 忽略返回键
    }
}
