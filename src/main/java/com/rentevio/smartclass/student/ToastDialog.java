/*
 * Shows the message from the content extra as a dialog and finishes once the user answers it. When
 * server_ip holds a valid IP, the dialog offers reconnect and cancel under request code 103;
 * otherwise it offers a single OK under code 100. While resumed, it listens to the student client
 * and closes as soon as a connection is made. Each new intent replaces the stored one, and the
 * positive-button handler reads server_ip from that stored intent.
 */
package com.rentevio.smartclass.student;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.INegativeButtonDialogListener;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.rentevio.common.util.NetUtils;
import com.sddkt.smartclass.student.R;

public class ToastDialog extends AppCompatActivity implements INegativeButtonDialogListener,
		IPositiveButtonDialogListener, ISimpleDialogCancelListener, ClientListener
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		showToast(getIntent());
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		showToast(intent);
	}

	private void showToast(Intent intent)
	{
		final String serverIp = intent.getStringExtra("server_ip");
		final String message = intent.getStringExtra("content");
		// A missing or empty message closes the activity without showing a dialog.
		if (TextUtils.isEmpty(message))
		{
			finish();
			return;
		}
		final SimpleDialogFragment.SimpleDialogBuilder builder;
		final int reqCode;
		if (NetUtils.isValidIp(serverIp))
		{
			builder = SimpleDialogFragment
					.createBuilder(this, getSupportFragmentManager())
					.a((CharSequence) message)
					.setPositiveButtonText(R.string.reconnect)
					.setNegativeButtonText(android.R.string.cancel);
			reqCode = 103;
		}
		else
		{
			builder = SimpleDialogFragment
					.createBuilder(this, getSupportFragmentManager())
					.a((CharSequence) message)
					.setPositiveButtonText(android.R.string.ok);
			reqCode = 100;
		}
		builder.setRequestCode(reqCode).show();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		final StudentClient client = App.getClient();
		if (client != null)
		{
			// Added in onResume and removed in onPause, so only a visible dialog reacts to
			// connection events.
			client.addListener(this);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		final StudentClient client = App.getClient();
		if (client != null)
		{
			client.removeListener(this);
		}
	}

	@Override
	public void onPositiveButtonClicked(final int requestCode)
	{
		// Reconnect runs only for the 103 dialog, and only when a client exists and the stored IP
		// is valid; every path then finishes the activity.
		if (103 == requestCode)
		{
			final String serverIp = getIntent().getStringExtra("server_ip");
			final StudentClient client = App.getClient();
			if (client != null && NetUtils.isValidIp(serverIp))
			{
				client.reconnect(serverIp);
			}
		}
		finish();
	}

	@Override
	public void b(final int requestCode)
	{
		finish();
	}

	@Override
	public void c(int requestCode)
	{
		finish();
	}

	@Override
	public void a_(int requestCode)
	{
	}

	@Override
	public void onConnected(final StudentClient client)
	{
		finish();
	}

	@Override
	public void onDisconnected(final StudentClient client)
	{
	}

	@Override
	public void onUserEvent(String userId, String account, String authCode, String reason)
	{
	}
}
