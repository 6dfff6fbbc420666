/*
 * Shows the vote candidates carried in the launching intent as a grid of tiles and sends the
 * student's single choice back through VoteEventHandler. Each new intent rebuilds the grid and
 * forgets the current selection. Tapping a tile withdraws the ticket for any earlier choice and
 * adds one for the new choice. Tapping the chosen tile again withdraws its ticket and leaves
 * nothing chosen. The back and volume keys are swallowed while the page is shown.
 */
package com.rentevio.smartclass.student.vote;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.common.glide.MaskTransformation;
import com.rentevio.smartclass.BaseActivity;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.msg.MsgVote;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.YKStudent;

/**
 * 投票
 */
public class VoteActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra holding a Parcelable array of MsgVote.Candidate.
     */
    static final String ARG_CANDIDATES = "candidates";
    private GridLayout gridLayout;
    private VoteEventHandler eventHandler;
    /**
     * The tile currently voted for, or null; at most one ticket is outstanding at a time.
     */
    private View selectedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student__activity_vote);
        gridLayout = findViewById(R.id.gridLayout);
        handleIntent(getIntent());

        String country = getResources().getConfiguration().locale.getCountry();
        // A country code of "cn" in any case keeps the image title and hides the text title; every
        // other country does the reverse.
        if(country.equalsIgnoreCase("cn")){//中文 图片文本
            findViewById(R.id.textTitle).setVisibility(View.GONE);
        }else{
            findViewById(R.id.imageTitle).setVisibility(View.GONE);
        }

        IRemoteControl remoteControl = YKStudent.getInstance().getRemoteControl();
        if (remoteControl != null) {
            // Stays null when there is no remote control, so taps then change only the highlight
            // and send no tickets.
            eventHandler = remoteControl.findEventHandler(VoteEventHandler.class);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Clearing the selection here sends no minusTicket for a choice made on the previous grid.
        gridLayout.removeAllViews();
        selectedItem = null;

        Parcelable[] candidates = intent.getParcelableArrayExtra(ARG_CANDIDATES);
        if (candidates != null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int itemMargin = getResources().getDimensionPixelSize(R.dimen.student__vote_item_margin);
            int gridWidth = dm.widthPixels;
            int gridHeight = dm.heightPixels - getResources().getDimensionPixelSize(R.dimen.student__vote_title_height);
            // Tiles are sized two across and two down. With a 1080×1920 screen, a 20 px margin and
            // a 120 px title: width is (1080 − 40) / 2 = 520 and height is (1800 − 40) / 2 = 880.
            int itemWidth = (gridWidth - itemMargin - itemMargin) / 2;
            int itemHeight = (gridHeight - itemMargin - itemMargin) / 2;

            final int placeholderResId = R.mipmap.student__ic_user_circle_photo_online;
            LayoutInflater inflater = getLayoutInflater();

            for (Parcelable p : candidates) {
                MsgVote.Candidate candidate = (MsgVote.Candidate) p;
                View view = inflater.inflate(R.layout.student__item_vote, gridLayout, false);
                // add to parent
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.width = itemWidth;
                lp.height = itemHeight;
                gridLayout.addView(view, lp);
                // set tag
                view.setTag(candidate);
                view.setOnClickListener(this);
                // set name
                ((TextView) view.findViewById(R.id.name)).setText(candidate.name);
                // set icon
                ImageView icon = view.findViewById(R.id.icon);
                // Remote icons are cropped and masked, and the placeholder is used both while
                // loading and on error.
                if (candidate.icon != null) {
                    RequestOptions options = new RequestOptions().centerCrop()
                            .placeholder(placeholderResId)
                            .error(placeholderResId)
                            .transform(new MaskTransformation(this, R.mipmap.student__ic_user_circle_photo_mask));
                    Glide.with(this).load(candidate.icon).apply(options).into(icon);
                } else {
                    icon.setImageResource(placeholderResId);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes both volume keys so they don't change the volume.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // back key is ignored while voting
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Ignores any view whose tag is not a candidate.
        if (tag == null || !(tag instanceof MsgVote.Candidate)) {
            return;
        }
        // reset
        if (selectedItem != null) {
            // Trace: tap A adds A; tap B removes A and adds B; tap B again removes B and leaves
            // nothing chosen.
            selectedItem.setActivated(false);
            if (eventHandler != null) {
                eventHandler.minusTicket(((MsgVote.Candidate) selectedItem.getTag()).uniqueId);
            }
        }
        // check
        if (selectedItem != v) {
            selectedItem = v;
            selectedItem.setActivated(true);
            if (eventHandler != null) {
                eventHandler.addTicket(((MsgVote.Candidate) selectedItem.getTag()).uniqueId);
            }
        } else {
            selectedItem = null;
        }

    }
}
