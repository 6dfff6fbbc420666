/*
 * Shows a screen where the user enters an authorization code, either by tapping the login view or
 * through the keyboard's editor action. Both paths trim the text, show an inline error when it is
 * empty, and otherwise pass it to RegisterManager. On creation the fragment asks for external
 * storage write permission and fills the field from a cached code file. If that permission is
 * denied, the host activity is finished. After a successful registration, the code file obtained
 * from Reg is copied into the cache, and the host activity is notified through
 * RegisterResultCallback when it implements that interface.
 */
package com.rentevio.smartclass.stuapp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.reg.Reg;
import com.rentevio.smartclass.BaseFragment;
import com.rentevio.smartclass.RegisterManager;

import java.io.File;

public class RegisterFragment extends BaseFragment {

    /**
     * Cache of the last successful code. It is read to fill the field and overwritten after
     * success, and its path is fixed when the fragment instance is constructed.
     */
    private final File acFile = new File(App.getWorkingDirectory(), ".ac.dat");

    private EditText editText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        editText = view.findViewById(R.id.editText);
        View loginView = view.findViewById(R.id.login);
        loginView.setOnClickListener(v -> {
            String code = editText.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                editText.setError(getString(R.string.toast_invalid_auth_code));
            } else {
                register(v, code);
            }
        });
        // Returns true for every action, so the event is consumed whether or not registration
        // starts.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            String code = editText.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                editText.setError(getString(R.string.toast_invalid_auth_code));
            } else {
                register(v, code);
            }
            return true;
        });
        View backView = view.findViewById(R.id.back);
        backView.setOnClickListener(v -> back());
        // Request code 5 must match the check in onRequestPermissionsResult. The field is filled
        // right away even while the request is pending, and again once the permission is granted.
        if (ContextCompat.checkSelfPermission(inflater.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
        }
        initEditTextContent();
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 5) {
            // Only a denial of WRITE_EXTERNAL_STORAGE aborts, and other permissions in the result
            // are ignored. An empty result (a cancelled request) skips the loop and fills the
            // field again.
            for (int i = 0; i < grantResults.length; i++) {
                String p = permissions[i];
                if (p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(editText.getContext(), R.string.controller__toast_write_permission_denied, Toast.LENGTH_SHORT).show();
                    back();
                    return;
                }
            }
            initEditTextContent();
        }
    }

    /**
     * Does nothing when reading the file yields null. The bytes are decoded with the platform
     * default charset. The work is posted to the view's queue, and select-all makes the first
     * keystroke replace the cached code.
     */
    private void initEditTextContent() {
        byte[] content = FileUtil.file2Bytes(acFile);
        if (content != null) {
            editText.post(() -> {
                editText.setText(new String(content));
                editText.requestFocus();
                editText.selectAll();
            });
        }
    }

    private void back() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void register(View v, String code) {
        // Both callbacks route their work through v.post, so the Toast and the file copy run on
        // the view's UI thread whatever thread the callback arrives on.
        RegisterManager.getInstance(null).register(code, new RegisterManager.Callback() {
            @Override
            public void onSuccess() {
                v.post(() -> {
                    Context context = v.getContext();
                    Toast.makeText(context, R.string.toast_register_successfully, Toast.LENGTH_LONG).show();

                    File file = Reg.getAuthCodeFile(context);
                    if (file.exists()) {
                        // The one-pass do/while lets each break skip only the copy, for example
                        // when the cache has no parent or its parent cannot be created.
                        // notifyRegisterSuccess still runs in every case.
                        do {
                            File parent = acFile.getParentFile();
                            if (parent == null) {
                                break;
                            }
                            if (!parent.exists() && !parent.mkdirs()) {
                                break;
                            }
                            FileUtil.copyFileTo(file, acFile);
                        } while (false);
                    }

                    notifyRegisterSuccess();
                });

            }

            @Override
            public void onFail(RegisterManager.Error error) {
                v.post(() -> Toast.makeText(v.getContext(), error.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Nothing happens when the fragment is detached (getActivity returns null) or when the
     * activity does not implement the callback.
     */
    private void notifyRegisterSuccess() {
        FragmentActivity activity = getActivity();
        if (activity instanceof RegisterResultCallback) {
            ((RegisterResultCallback) activity).onRegisterSuccess();
        }
    }

    interface RegisterResultCallback {
        void onRegisterSuccess();
    }
}
