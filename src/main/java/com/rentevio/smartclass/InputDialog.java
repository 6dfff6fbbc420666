package com.rentevio.smartclass;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A dialog with a title, one line of text to edit and up to two buttons. A button runs its
 * listener and then closes the dialog.
 */
public class InputDialog extends Dialog {
    private final EditText editText;
    private final Button negativeButton;
    private final Button positiveButton;

    public InputDialog(Context context) {
        super(context);
        editText = new EditText(context);
        editText.setSingleLine(true);
        negativeButton = new Button(context, null, android.R.attr.buttonBarButtonStyle);
        positiveButton = new Button(context, null, android.R.attr.buttonBarButtonStyle);
        negativeButton.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = Math.round(16 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setGravity(Gravity.END);
        buttons.addView(negativeButton);
        buttons.addView(positiveButton);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, 0);
        content.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(content);
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setText(CharSequence text) {
        editText.setText(text);
        editText.setSelection(editText.getText().length());
    }

    public CharSequence getText() {
        return editText.getText();
    }

    public void setNegativeButton(int textRes, View.OnClickListener listener) {
        negativeButton.setText(textRes);
        negativeButton.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
        negativeButton.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(int textRes, View.OnClickListener listener) {
        positiveButton.setText(textRes);
        positiveButton.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
        positiveButton.setVisibility(View.VISIBLE);
    }
}
