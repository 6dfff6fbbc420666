/*
 * Collects an authorization code, runs registration on a background thread, and reports the
 * outcome with toasts posted through the app's main handler. On success, the registration
 * library's auth-code file is copied to a hidden file in app storage. onCreate reads that file
 * back to prefill the field on the next visit. The registering flag blocks a second attempt while
 * one is running. The static checkEnvironment can be called without opening this screen.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.common.util.FileUtils;
import com.rentevio.reg.Reg;
import com.network.util.NetworkUtils;
import com.sddkt.smartclass.student.R;

import java.io.File;

public class Register extends com.rentevio.ik.IkActivity
{
	/**
	 * Hidden copy of the auth-code file kept in the app storage dir; it is read back to prefill
	 * the edit box.
	 */
	private final File authFile = new File(App.getStorageDir(), ".ac.dat");

	/**
	 * Set on the UI thread and cleared on the worker thread.
	 */
	private boolean registering;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.student_activity_reg);
		final EditText editText = (EditText) findViewById(R.id.editText);
		// 将已保存的授权码填入授权码编辑框
		final String saved = FileUtils.readText(authFile);
		if (saved != null)
		{
			editText.setText(saved);
			editText.requestFocus();
			// Selecting all lets a newly typed code replace the saved one at once.
			editText.selectAll();
		}
		// 校验输入的授权码并注册
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				final String authCode = editText.getText().toString().trim();
				if (TextUtils.isEmpty(authCode))
				{
					editText.setError(getString(R.string.toast_invalid_auth_code));
					return;
				}
				register(authCode);
			}
		});
		// Any editor action, Enter included, validates and registers just as the login button
		// does; returning true consumes the event.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
			{
				final String authCode = editText.getText().toString().trim();
				if (TextUtils.isEmpty(authCode))
				{
					editText.setError(getString(R.string.toast_invalid_auth_code));
				}
				else
				{
					register(authCode);
				}
				return true;
			}
		});
		// 返回按钮的点击事件
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				Register.this.finish();
			}
		});
	}

	private void register(final String authCode)
	{
		if (registering)
		{
			return;
		}
		registering = true;
		// The application context and handler are captured so the posted toasts do not depend on
		// this activity still being open.
		final Context appContext = App.getAppContext();
		final Handler uiHandler = App.getHandler();
		new Thread()
		{
			@Override
			public void run()
			{
				// Runs on the worker thread. A code of 0 means success, -10 and -11 each choose
				// their own toast, and any other code is explained from the network state.
				final int code = Reg.runRegister(authCode);
				if (code == 0)
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							final File src = Reg.getAuthCodeFile(appContext);
							// If the library's file is missing, nothing is shown or saved, but the
							// screen still closes.
							if (src.exists())
							{
								// 弹出注册成功提示框
								Toast.makeText(appContext, R.string.toast_register_successfully, Toast.LENGTH_LONG).show();
								// 保存注册信息
								final File dir = authFile.getParentFile();
								// Creates the storage dir if it is missing; the copy is skipped if
								// the dir cannot be made.
								if (dir.exists() || dir.mkdirs())
								{
									FileUtils.copy(src, authFile);
								}
							}
							Register.this.finish();
						}
					});
				}
				else if (code == -10)
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(appContext, R.string.toast_have_tried, Toast.LENGTH_LONG).show();
						}
					});
				}
				else if (code == -11)
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(appContext, R.string.toast_trial_period_end, Toast.LENGTH_LONG).show();
						}
					});
				}
				else
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Wi-Fi being off is reported first, then a lack of connection; only
							// with a working network is the code itself reported as invalid.
							if (!NetworkUtils.isWifiEnabled(appContext))
							{
								Toast.makeText(appContext, R.string.toast_open_the_wifi, Toast.LENGTH_SHORT).show();
							}
							else if (!NetworkUtils.isNetworkConnected(appContext))
							{
								Toast.makeText(appContext, R.string.toast_check_the_network, Toast.LENGTH_SHORT).show();
							}
							else
							{
								Toast.makeText(appContext, R.string.toast_invalid_auth_code, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
				// Cleared right after the result is posted, so a new attempt can start before the
				// toast appears.
				registering = false;
			}
		}.start();
	}

	/**
	 * True only when the registration library returns 0.
	 */
	public static boolean checkEnvironment()
	{
		final int code = Reg.checkEnvironment();
		return code == 0;
	}
}
