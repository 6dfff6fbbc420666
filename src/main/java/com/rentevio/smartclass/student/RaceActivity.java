/*
 * Runs the student's quick-answer race screen, with its state set by intents. There are three
 * states: a prepare state, a started state where the pulsing start button can be tapped once to
 * send an answer message, and a result state that lays a result layout over the content frame.
 * handleIntent chooses the state for each intent, from onCreate and from onNewIntent, so one
 * instance serves many rounds. The sessionId from the latest intent is sent with the answer, and
 * resultId is kept for the praise button. initAnimation must run before handleIntent, because
 * every state change starts or cancels the shared animatorSet.
 */
package com.rentevio.smartclass.student;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.common.image.MaskTransformation;
import com.rentevio.common.widget.ViewSizeWrapper;
import com.rentevio.smartclass.msg.MsgHDRaceAnswer;
import com.rentevio.smartclass.student.account.AccountManager;
import com.stfalcon.chatkit.R;

public class RaceActivity extends BaseActivity
{
	private View prepareView;

	private View startView;

	private View animLayer;

	/**
	 * Built once in initAnimation and reused; each round starts or cancels the same set, and
	 * onDestroy cancels it.
	 */
	private AnimatorSet animatorSet;

	private View resultView;

	private ImageView resultIcon;

	private TextView resultName;

	private TextView resultDetails;

	private ProgressBar scoreBar;

	/**
	 * Overwritten by every intent, result intents included, and becomes 0 when the intent has no
	 * session_id.
	 */
	private long sessionId;

	/**
	 * Id of the user whose result is shown; it is compared with the account's user id to pick the
	 * layout, and it is passed to praise.
	 */
	private String resultId;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(com.sddkt.smartclass.student.R.layout.student_activity_race);
		prepareView = findViewById(com.sddkt.smartclass.student.R.id.racePrepare);
		startView = findViewById(com.sddkt.smartclass.student.R.id.raceStart);
		startView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				submitAnswer();
			}
		});
		initAnimation();
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Inflates only when no result view exists; if one is already shown, the new layoutResId is
	 * ignored and the earlier layout stays, so hideResultView must run before switching layouts.
	 * The icon is found with the chat library's R.id.icon, and the other views use the app's ids.
	 */
	private void showResultView(final int layoutResId)
	{
		if (resultView == null)
		{
			final FrameLayout frameLayout = findViewById(android.R.id.content);
			// Passing the frame as parent with attachToRoot false gives the view the frame's
			// layout params; addView below puts it on top of the race views.
			resultView = getLayoutInflater().inflate(layoutResId, frameLayout, false);
			resultView.setTag(layoutResId);
			resultIcon = resultView.findViewById(R.id.icon);
			resultName = resultView.findViewById(com.sddkt.smartclass.student.R.id.name);
			resultDetails = resultView.findViewById(com.sddkt.smartclass.student.R.id.details);
			scoreBar = resultView.findViewById(com.sddkt.smartclass.student.R.id.score);
			frameLayout.addView(resultView);
			// 设置点赞按钮的点击后的行为
			final View praiseView = resultView.findViewById(com.sddkt.smartclass.student.R.id.praise);
			// Only result layouts that contain a praise view get this handler.
			if (praiseView != null)
			{
				praiseView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						final StudentClient client = App.getClient();
						if (client != null && resultId != null)
						{
							// The button is disabled only when praise reports success, so a failed
							// attempt can be tapped again.
							if (client.praise(resultId))
							{
								v.setEnabled(false);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Must run after showResultView, because it writes to the result views. The bar is scaled to
	 * total: for example, score 3 and total 5 fill three fifths. The format string receives score
	 * first, then total.
	 */
	private void showScore(final int score, final int total)
	{
		final String detailsFormat = getString(com.sddkt.smartclass.student.R.string.praise_details);
		resultDetails.setText(String.format(detailsFormat, score, total));
		scoreBar.setMax(total);
		scoreBar.setProgress(score);
	}

	private void handleIntent(final Intent intent)
	{
		sessionId = intent.getLongExtra("session_id", 0);
		final String resultId = intent.getStringExtra("result_id");
		// A result_id takes priority over the start flag: this branch returns before the prepare
		// and start handling and never hides the result view.
		if (resultId != null)
		{
			this.resultId = resultId;
			// 显示结果
			prepareView.setVisibility(View.GONE);
			startView.setEnabled(false);
			stopAnimation();
			// 根据是否本人显示不同界面
			final boolean isMine = AccountManager.getInstance().getUserId().equals(resultId);
			showResultView(isMine ? com.sddkt.smartclass.student.R.layout.race_result_1
					: com.sddkt.smartclass.student.R.layout.race_result_2);
			// 显示用户数据
			if (intent.hasExtra("result_name") || intent.hasExtra("result_icon"))
			{
				final String name = intent.getStringExtra("result_name");
				final String icon = intent.getStringExtra("result_icon");
				showResultUser(name, icon);
			}
			// 显示分数
			if (intent.hasExtra("result_score") && intent.hasExtra("result_total"))
			{
				showScore(intent.getIntExtra("result_score", 0), intent.getIntExtra("result_total", 0));
			}
			return;
		}
		if (intent.getBooleanExtra("start", false))
		{
			// 开始抢答
			prepareView.setVisibility(View.GONE);
			startView.setEnabled(true);
			startView.setActivated(true);
			startAnimation();
		}
		else
		{
			// 准备抢答
			prepareView.setVisibility(View.VISIBLE);
			startView.setEnabled(false);
			stopAnimation();
		}
		// Any intent without result_id removes a result overlay that is still shown.
		hideResultView();
	}

	private void showResultUser(final String name, final String url)
	{
		resultName.setText(name);
		// 下载用户头像
		RequestOptions options = new RequestOptions().centerCrop()
				.placeholder(com.sddkt.smartclass.student.R.mipmap.ic_user_photo_online)
				.error(com.sddkt.smartclass.student.R.mipmap.ic_user_photo_online)
				.transform(new MaskTransformation(this, com.sddkt.smartclass.student.R.mipmap.ic_user_photo_mask));
		// Glide ties the load to this activity's lifecycle. The mask transformation shapes the
		// avatar, and the online photo is shown while loading and on error.
		Glide.with(this)
				.load(url)
				.apply(options)
				.into(resultIcon);
	}

	private void submitAnswer()
	{
		// Disabling the button first keeps a second tap from sending a second answer.
		startView.setEnabled(false);
		stopAnimation();
		final MsgHDRaceAnswer msg = new MsgHDRaceAnswer();
		msg.action = 2;
		msg.id = sessionId;
		sendMessage(msg);
	}

	private void initAnimation()
	{
		animLayer = findViewById(com.sddkt.smartclass.student.R.id.animLayer);
		final ViewGroup.LayoutParams lp = startView.getLayoutParams();
		// The pulse resizes the anim layer between 91% and 109% of the start button's layout size;
		// for example, a width of 200 px swings between 182 and 218. This needs a fixed width and
		// height in the start button's layout params.
		final int minWidth = lp.width - Math.round(lp.width * 0.09f);
		final int maxWidth = lp.width + Math.round(lp.width * 0.09f);
		final int minHeight = lp.height - Math.round(lp.height * 0.09f);
		final int maxHeight = lp.height + Math.round(lp.height * 0.09f);
		final ViewSizeWrapper wrapper = new ViewSizeWrapper(animLayer);
		final ObjectAnimator animWidth = ObjectAnimator.ofInt(wrapper, "width", minWidth, maxWidth);
		// REVERSE with INFINITE makes each axis grow and shrink without end, until stopAnimation
		// or onDestroy cancels the set.
		animWidth.setRepeatMode(ValueAnimator.REVERSE);
		animWidth.setRepeatCount(ValueAnimator.INFINITE);
		animWidth.setAutoCancel(false);
		final ObjectAnimator animHeight = ObjectAnimator.ofInt(wrapper, "height", minHeight, maxHeight);
		animHeight.setRepeatMode(ValueAnimator.REVERSE);
		animHeight.setRepeatCount(ValueAnimator.INFINITE);
		animHeight.setAutoCancel(false);
		final AnimatorSet animatorSet = new AnimatorSet();
		// The 800 ms duration applies to each child animator, so one grow or one shrink pass takes
		// 800 ms.
		animatorSet.setDuration(800);
		animatorSet.playTogether(animWidth, animHeight);
		this.animatorSet = animatorSet;
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling here stops the infinite animators from running on after the activity is gone.
		animatorSet.cancel();
		super.onDestroy();
	}

	private void startAnimation()
	{
		animLayer.setVisibility(View.VISIBLE);
		animatorSet.start();
	}

	private void stopAnimation()
	{
		// INVISIBLE rather than GONE keeps the layer's space in the layout.
		animLayer.setVisibility(View.INVISIBLE);
		animatorSet.cancel();
	}

	@Override
	public void onBackPressed()
	{
		// 屏蔽返回键
	}

	/**
	 * Also clears the cached child views, so the next showResultView inflates a fresh layout,
	 * which can be either of the two.
	 */
	private void hideResultView()
	{
		if (resultView != null)
		{
			final FrameLayout frameLayout = findViewById(android.R.id.content);
			frameLayout.removeView(resultView);
			resultView = null;
			resultIcon = null;
			resultName = null;
			resultDetails = null;
			scoreBar = null;
		}
	}
}
