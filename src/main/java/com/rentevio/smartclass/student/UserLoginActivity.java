/*
 * Collects an account and password, hands them to AccountManager for login, and closes once a
 * login completes without an error message. AccountManager reports through onStart, onError and
 * onComplete. onStart shows a progress dialog that cannot be cancelled, and the other two dismiss
 * it. The settings view opens ServerDialog, which lists AccountManager's servers sorted, reloads
 * them every second while resumed, and makes the tapped entry the current server. ServerAdapter
 * draws that list and marks the selected server with a check icon.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.rentevio.common.util.ImageUtils;
import com.rentevio.smartclass.student.core.AccountManager;
import com.rentevio.smartclass.student.core.Server;
import com.sddkt.smartclass.student.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserLoginActivity extends BaseActivity
        implements TextWatcher, AccountManager.CloudMediaListener {
    private EditText accountInput;
    private EditText passwordInput;
    private View loginButton;

    private void openServerDialog() {
        ServerDialog.create(this, getSupportFragmentManager()).show();
    }

    /**
     * Non-null exactly while this activity shows a progress dialog. showProgress uses it to avoid
     * opening a second dialog, and hideProgress clears it so the next login attempt shows a fresh
     * one.
     */
    private DialogFragment progressDialog;

    private void showProgress() {
        if (progressDialog == null) {
            // Back and outside touches cannot cancel the dialog, so it stays up until onError or
            // onComplete hides it.
            progressDialog = ProgressDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .b(R.string.logining)
                    .setCancelableOnTouchOutside(false)
                    .setCancelable(false)
                    .show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Both fields are trimmed and checked in order; the first empty one gets an inline error and
     * no request is sent. This activity is passed as the listener, so the outcome arrives in the
     * callbacks below.
     */
    private void attemptLogin() {
        final String account = accountInput.getText().toString().trim();
        if (account.length() == 0) {
            accountInput.setError(getString(R.string.hint_enter_account));
            return;
        }

        final String password = passwordInput.getText().toString().trim();
        if (password.length() == 0) {
            passwordInput.setError(getString(R.string.hint_enter_password));
            return;
        }

        AccountManager.getInstance().login(1, account, password, this);
    }

    @Override
    public void onError(int what, String reason) {
        // Dialog and toast work is posted to the main thread because this callback may not arrive
        // on it.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                Toast.makeText(UserLoginActivity.this, R.string.toast_login_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onComplete(int what, String account) {
        // The progress dialog is hidden first. Then getErrorMessage decides the outcome: a
        // non-null message is shown as a toast and the screen stays open, while null counts as
        // success and the activity finishes.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        });

        final String tip = AccountManager.getInstance().getErrorMessage(account);
        if (tip != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UserLoginActivity.this, tip, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onStart(int what) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                showProgress();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // NOP
    }

    /**
     * Both fields share this watcher, so every edit of either one recomputes the button's
     * activated look from both trimmed values. Activation only changes appearance; attemptLogin
     * still validates on click.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        final String account = accountInput.getText().toString().trim();
        final String password = passwordInput.getText().toString().trim();

        loginButton.setActivated(account.length() > 0 && password.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // NOP
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_user_login);

        accountInput = findViewById(R.id.account);
        passwordInput = findViewById(R.id.password);

        loginButton = findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        Drawable drawableAccount = ImageUtils.tintDrawable(this, R.mipmap.ic_login_account, R.color.login_edit);
        accountInput.setCompoundDrawablesWithIntrinsicBounds(drawableAccount, null, null, null);

        Drawable drawablePassword = ImageUtils.tintDrawable(this, R.mipmap.ic_login_password, R.color.login_edit);
        passwordInput.setCompoundDrawablesWithIntrinsicBounds(drawablePassword, null, null, null);

        AccountManager acctMgr = AccountManager.getInstance();

        // Stored credentials are prefilled. When both exist, the password field ends up focused
        // because it requests focus last, and each cursor is placed at the end of its text.
        final String account = acctMgr.getAccount();
        if (account != null) {
            accountInput.setText(account);
            accountInput.requestFocus();
            accountInput.setSelection(account.length());
        }

        final String password = acctMgr.getPassword();
        if (password != null) {
            passwordInput.setText(password);
            passwordInput.requestFocus();
            passwordInput.setSelection(password.length());
        }

        // Opening the login screen always turns auto-login off and saves that setting.
        acctMgr.setAutoLogin(false).save();

        // Needed because the text watchers are attached only further down, so the setText calls
        // above do not update the button. The initial state is based on the stored values being
        // non-null, not on their trimmed length.
        loginButton.setActivated(account != null && password != null);

        // Any editor action on the password field, not only Done, starts a login and is reported
        // as consumed.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                attemptLogin();
                return true;
            }
        });

        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openServerDialog();
            }
        });

        accountInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);

        final int res = ImageUtils.getResourceId(this, "", "string");
        if (res > 0) ((TextView) findViewById(R.id.copyright)).setText(res);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the watchers registered in onCreate so the fields stop calling back into this
        // activity.
        accountInput.removeTextChangedListener(this);
        passwordInput.removeTextChangedListener(this);
    }

    /**
     * Server picker built on SimpleDialogFragment. build supplies a custom list view, and a
     * main-looper Handler reloads the list once a second between onResume and onPause, so changes
     * to AccountManager.servers appear while the dialog is open.
     */
    public static class ServerDialog
            extends SimpleDialogFragment {
        /**
         * Copies the list before sorting, so AccountManager.servers keeps its own order; the sort
         * uses Server's natural ordering.
         */
        private static List<Server> loadServers() {
            List<Server> list = new ArrayList<Server>(AccountManager.servers);
            Collections.sort(list);
            return list;
        }

        public static ServerDialogBuilder create(Context context, FragmentManager fragmentManager) {
            return new ServerDialogBuilder(context, fragmentManager, ServerDialog.class);
        }

        static class ServerDialogBuilder
                extends SimpleDialogFragment.SimpleDialogBuilder {
            ServerDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends SimpleDialogFragment> clazz) {
                super(context, fragmentManager, clazz);
            }

            protected ServerDialogBuilder asBuilder() {
                return this;
            }

            @Override
            protected SimpleDialogFragment.SimpleDialogBuilder self() {
                return asBuilder();
            }
        }

        private ServerAdapter serverAdapter;

        @Override
        protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
            builder = super.build(builder);

            View root = getActivity().getLayoutInflater().inflate(R.layout.user_login_dialog_servers, null);
            builder.setView(root).a(R.string.select_server);

            ListView listView = root.findViewById(R.id.listView);
            serverAdapter = new ServerAdapter(getActivity().getLayoutInflater());
            // The adapter starts from a fresh sorted copy and checks whichever server
            // AccountManager reports as current.
            serverAdapter.servers.addAll(loadServers());
            serverAdapter.setSelectedServer(AccountManager.getCurrentServer());
            listView.setAdapter(serverAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    if (position == -1) {
                        return;
                    }

                    Server server = serverAdapter.servers.get(position);

                    // 如果选中的学校不一样
                    if (serverAdapter.getSelectedServer() != server) {
                        serverAdapter.setSelectedServer(server);
                        AccountManager.setCurrentServer(server);
                    }

                    dismiss();
                }
            });

            return builder;
        }

        /**
         * Each message reposts itself after 1000 ms with the same what, so the single message sent
         * in onResume starts a one-second loop that runs until onPause removes what 1. The list is
         * reloaded only while the fragment is resumed and added and the adapter exists.
         */
        private final Handler refreshHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (isResumed() && isAdded()) {
                    if (serverAdapter != null) {
                        serverAdapter.servers.clear();
                        serverAdapter.servers.addAll(loadServers());
                        serverAdapter.notifyDataSetChanged();
                    }
                }
                sendEmptyMessageDelayed(msg.what, 1000);
            }
        };

        @Override
        public void onPause() {
            super.onPause();
            // Stops the loop; without this the reposting would continue after the dialog is
            // paused.
            refreshHandler.removeMessages(1);
        }

        @Override
        public void onResume() {
            super.onResume();
            refreshHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Adapter for ServerDialog. Rows are recycled, and each keeps its TextView in the view tag, so
     * findViewById runs only when a row is first inflated.
     */
    private static class ServerAdapter
            extends BaseAdapter {
        /**
         * Package-visible so ServerDialog can clear and refill it directly before calling
         * notifyDataSetChanged.
         */
        List<Server> servers; // 所有服务器
        private LayoutInflater inflater;
        private Server selectedServer;

        ServerAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            this.servers = new ArrayList<Server>(4);
        }

        Server getSelectedServer() {
            return selectedServer;
        }

        public Server getServerAt(int position) {
            return this.servers.get(position);
        }

        /**
         * Redraws the list because every row's check mark depends on the selection.
         */
        void setSelectedServer(Server selectedServer) {
            this.selectedServer = selectedServer;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.servers.size();
        }

        @Override
        public Object getItem(int position) {
            return getServerAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.rentevio__list_item_text1, null);
                rowView.setTag(rowView.findViewById(com.stfalcon.chatkit.R.id.text));
            }

            Server server = getServerAt(position);
            TextView text = (TextView) rowView.getTag();
            text.setText(server.toString());

            // Only the row equal to the selection gets the check icon on the right. Every other
            // row clears its drawables, so a recycled row cannot keep an old check mark.
            if (selectedServer != null && selectedServer.equals(server)) {
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.rentevio__ic_list_check, 0);
            } else {
                text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            return rowView;
        }
    }
}
