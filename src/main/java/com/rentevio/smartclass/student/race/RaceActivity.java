/*
 * Student answer-race page drawn entirely from intent extras. Every intent, first or new, goes
 * through handleIntent, which picks one of three states: waiting, with the prepare view shown and
 * the button off; answering, with the button on and a pulsing ring; or result, with a result
 * layout laid over the content. A tap sends the answer through the RaceEventHandler found on the
 * remote control, and the result's praise button sends a praise for the shown user.
 */
package com.rentevio.smartclass.student.race;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.common.glide.MaskTransformation;
import com.rentevio.common.widget.ViewSizeWrapper;
import com.rentevio.smartclass.BaseActivity;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.YKStudent;

public class RaceActivity extends BaseActivity {
    /**
     * Extra keys filled by RaceEventHandler; the presence of RESULT_ID alone selects the result
     * state.
     */
    static final String ARG_RACE_START = "start";
    static final String ARG_RACE_SESSION_ID = "session_id";
    static final String ARG_RACE_RESULT_ID = "result_id";
    static final String ARG_RACE_RESULT_NAME = "result_name";
    static final String ARG_RACE_RESULT_ICON = "result_icon";
    static final String ARG_RACE_RESULT_SCORE = "result_score";
    static final String ARG_RACE_RESULT_TOTAL = "result_total";
    private View prepareView;
    private View raceStart;
    private View resultView;
    private View animLayer;
    private AnimatorSet animator;
    private long sessionID;
    private RaceEventHandler eventHandler;

    private ImageView userIcon;
    private TextView userName;
    private TextView details;
    private ProgressBar score;

    /**
     * User id of the last result shown, kept for the praise button; leaving the result state does
     * not clear it.
     */
    private String uniqueID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student__activity_race);

        prepareView = findViewById(R.id.racePrepare);
        raceStart = findViewById(R.id.raceStart);

        raceStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Must run before handleIntent, which starts or cancels the animator built here, and after
        // raceStart is found, because it reads raceStart's size.
        initAnimLayer();

        handleIntent(getIntent());

        // Looked up after the first state is drawn; without a remote control it stays null, and
        // then submit and praise send nothing.
        IRemoteControl control = YKStudent.getInstance().getRemoteControl();

        if (control != null) {
            eventHandler = control.findEventHandler(RaceEventHandler.class);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        sessionID = intent.getLongExtra(ARG_RACE_SESSION_ID, 0L);
        String uuid = intent.getStringExtra(ARG_RACE_RESULT_ID);
        // Result state; a score message also carries the result id, so it lands here with score
        // extras but no name or icon.
        if (uuid != null) {
            uniqueID = uuid;
            prepareView.setVisibility(View.GONE);
            raceStart.setEnabled(false);
            stopAnim();
            // The own-user layout is picked when the result id matches the logged-in user id, but
            // installResultView inflates only when no result view exists, so a later result keeps
            // the layout inflated first.
            final int _layout = uuid.equals(YKStudent.getInstance().getUserId()) ? R.layout.student__race_result_1 : R.layout.student__race_result_2;
            installResultView(_layout);
            // Either extra is enough, and a missing one is passed on as null.
            if (intent.hasExtra(ARG_RACE_RESULT_NAME) || intent.hasExtra(ARG_RACE_RESULT_ICON)) {
                String name = intent.getStringExtra(ARG_RACE_RESULT_NAME);
                String icon = intent.getStringExtra(ARG_RACE_RESULT_ICON);
                setUserInfo(name, icon);
            }
            // Both extras are required, and this must follow installResultView, which binds the
            // details and score views.
            if (intent.hasExtra(ARG_RACE_RESULT_SCORE) && intent.hasExtra(ARG_RACE_RESULT_TOTAL)) {
                setScore(intent.getIntExtra(ARG_RACE_RESULT_SCORE, 0), intent.getIntExtra(ARG_RACE_RESULT_TOTAL, 0));
            }

        } else if (intent.getBooleanExtra(ARG_RACE_START, false)) {
            prepareView.setVisibility(View.GONE);
            raceStart.setEnabled(true);
            raceStart.setActivated(true);
            startAnim();
            uninstallResultView();
        } else {
            prepareView.setVisibility(View.VISIBLE);
            raceStart.setEnabled(false);
            stopAnim();
            uninstallResultView();
        }
    }

    private void submit() {
        // Disabling first makes one tap send one answer; only a new start intent enables the
        // button again.
        raceStart.setEnabled(false);
        stopAnim();
        if (eventHandler != null) {
            eventHandler.submit(sessionID);
        }
    }

    private void initAnimLayer() {
        animLayer = findViewById(R.id.animLayer);
        ViewGroup.LayoutParams params = raceStart.getLayoutParams();

        // The ring swings 9% each way around raceStart's layout size, so raceStart needs explicit
        // pixel sizes; a width of 200 gives 200-18=182 up to 218.
        final int widthMin = params.width - Math.round(params.width * 0.09f);
        final int widthMax = params.width + Math.round(params.width * 0.09f);
        final int heightMin = params.height - Math.round(params.height * 0.09f);
        final int heightMax = params.height + Math.round(params.height * 0.09f);

        ViewSizeWrapper wrapper = new ViewSizeWrapper(animLayer);
        // Both animators repeat forever in reverse, and the set's 800 ms duration makes each grow
        // or shrink pass last 800 ms.
        ObjectAnimator animWidth = ObjectAnimator.ofInt(wrapper, "width", widthMin, widthMax);
        animWidth.setRepeatMode(ObjectAnimator.REVERSE);
        animWidth.setRepeatCount(ObjectAnimator.INFINITE);
        animWidth.setAutoCancel(false);
        ObjectAnimator animHeight = ObjectAnimator.ofInt(wrapper, "height", heightMin, heightMax);
        animHeight.setRepeatMode(ObjectAnimator.REVERSE);
        animHeight.setRepeatCount(ObjectAnimator.INFINITE);
        animHeight.setAutoCancel(false);

        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(800);
        animSet.playTogether(animWidth, animHeight);

        animator = animSet;
    }

    @Override
    protected void onDestroy() {
        // The animator repeats without end, so it is cancelled before the activity is destroyed.
        animator.cancel();
        super.onDestroy();
    }

    private void startAnim() {
        animLayer.setVisibility(View.VISIBLE);
        animator.start();
    }

    private void stopAnim() {
        animLayer.setVisibility(View.INVISIBLE);
        animator.cancel();
    }

    private void installResultView(final int _layout) {
        // Inflated once and added as the last child of the content frame, so it is drawn above the
        // race layout; the tag records which layout was used.
        if (resultView == null) {
            FrameLayout container = findViewById(android.R.id.content);
            resultView = getLayoutInflater().inflate(_layout, container, false);
            resultView.setTag(_layout);

            // 绑定控件
            userIcon = resultView.findViewById(R.id.icon);
            userName = resultView.findViewById(R.id.name);
            details = resultView.findViewById(R.id.details);
            score = resultView.findViewById(R.id.score);

            container.addView(resultView);

            // Country code cn keeps the image title and hides the text title; any other country
            // keeps the text title instead.
            if (getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("cn")) {
                resultView.findViewById(R.id.textTitle).setVisibility(View.GONE); // 隐藏文字标题
            } else {
                resultView.findViewById(R.id.imageTitle).setVisibility(View.GONE);
            }

            View praiseButton = resultView.findViewById(R.id.praise);
            if (praiseButton != null) {
                praiseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (eventHandler != null && uniqueID != null) {
                            // The button is disabled only when praise reports a successful send,
                            // so a failed send can be retried with another tap.
                            if (eventHandler.praise(uniqueID)) {
                                v.setEnabled(false);
                            }
                        }
                    }
                });
            }
        }
    }

    private void setScore(int current, int total) {
        String detailsFormat = getString(R.string.student__praise_details);
        // The format takes the current score and then the total, so 3 and 5 fill those two numbers
        // and the bar shows 3 of 5.
        details.setText(String.format(detailsFormat, current, total));
        score.setMax(total);
        score.setProgress(current);
    }

    private void setUserInfo(String name, String icon) {
        userName.setText(name);
        // The icon is centre-cropped and shaped by the mask image, with the default user photo
        // shown while loading and on failure.
        RequestOptions options = new RequestOptions().centerCrop()
                .placeholder(R.mipmap.student__ic_user_photo_online)
                .error(R.mipmap.student__ic_user_photo_online)
                .transform(new MaskTransformation(this, R.mipmap.student__ic_user_photo_mask));
        Glide.with(this).load(icon).apply(options).into(userIcon);
    }

    private void uninstallResultView() {
        // Drops every view bound from the overlay as well, so a later install inflates and binds
        // afresh.
        if (resultView != null) {
            FrameLayout container = findViewById(android.R.id.content);
            container.removeView(resultView);
            resultView = null;
            userIcon = null;
            userName = null;
            details = null;
            score = null;
        }
    }

    /**
     * 拦截音量控制键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode)
            return true;
        else return super.onKeyDown(keyCode, event);
    }

    /**
     * 禁止使用返回键来关闭抢答页面
     */
    @Override
    public void onBackPressed() {
    }
}
