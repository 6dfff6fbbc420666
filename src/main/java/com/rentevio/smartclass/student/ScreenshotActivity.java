/*
 * Asks the user for screen-capture permission without showing a UI of its own, then hands the
 * resulting MediaProjection to the remote-control object from Config. On Android 10 and later, the
 * capture service is started before the request. A refusal is retried until three requests have
 * been made, and every other outcome finishes the activity.
 */
package com.rentevio.smartclass.student;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.core.ScreenCaptureService;

/**
 * 此Activity用于在Android 5.0以上版本上进行屏幕录制的权限申请
 * */
public class ScreenshotActivity extends AppCompatActivity
{
	private static final int REQ_MEDIA_PROJECTION = 1;

	private MediaProjectionManager projectionManager;

	private int retryCount;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
		if (projectionManager != null)
		{
			// Since Android 10 the projection is handed out only while this service runs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				ScreenCaptureService.start(this);
			}
			startActivityForResult(projectionManager.createScreenCaptureIntent(), REQ_MEDIA_PROJECTION);
			// Counts the requests made so far; together with the check in onActivityResult, this
			// allows three in total.
			retryCount = 1;
		}
		else
		{
			finish();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (REQ_MEDIA_PROJECTION == requestCode)
		{
			final IRemoteControl controller = Config.getRemoteControl();
			// A projection that is already set is kept; the new result is then dropped and the
			// activity finishes.
			if (controller != null && controller.getMediaProjection() == null)
			{
				// A null projection leads to the retry branch. After the first refusal, retryCount
				// goes from 1 to 2 and a second request is made; after the second, it goes from 2
				// to 3 and a third is made. After the third, 3 is not below 3, so the activity
				// finishes.
				final MediaProjection projection = projectionManager.getMediaProjection(resultCode, data);
				if (projection != null)
				{
					controller.setMediaProjection(projection);
				}
				else if (retryCount++ < 3)// 最多申请三次
				{
					// 重试
					startActivityForResult(projectionManager.createScreenCaptureIntent(), REQ_MEDIA_PROJECTION);
					return;
				}
			}
		}
		finish();
	}
}
