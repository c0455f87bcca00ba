/*
 * Builds a text input dialog in builder style: the setters store a title, hint, preset text, OK
 * label, input type and maximum length, and onCreate applies them to the layout, so they take
 * effect only if called before the dialog is first shown. Defaults are non-cancelable, plain text
 * and at most 15 characters. OK passes the current text to Listener.ok without dismissing, while
 * cancel dismisses and then calls Listener.cancel. Subclasses can use mEditText and mTextWatcher
 * once super.onCreate has run.
 */
package com.telvitor.ble_light.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.utils.MyTextWatcher;

/**
 * 修改对话框
 */
public class InputDialog extends Dialog implements View.OnClickListener {

    private Listener mListener;
    private String mTitle;
    private String mHint;
    protected EditText mEditText;
    protected TextWatcher mTextWatcher;
    private int mMaxLen;
    private int mInputType;
    private String mOkBtnText;
    private String mMessage;

    public InputDialog(Context context) {
        super(context);
        setCancelable(false);
        mInputType = InputType.TYPE_CLASS_TEXT;
        mMaxLen = 15;
    }

    public InputDialog setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    /**
     * The int-taking setters treat their argument as a string resource id and resolve it at once
     * through the dialog's context.
     */
    public InputDialog setCustomTitle(int title) {
        mTitle = getContext().getString(title);
        return this;
    }

    public InputDialog setHintText(int text) {
        mHint = getContext().getString(text);
        return this;
    }

    public InputDialog setMaxLength(int maxLen) {
        this.mMaxLen = maxLen;
        return this;
    }

    public InputDialog setInputType(int inputType) {
        this.mInputType = inputType;
        return this;
    }

    public InputDialog setOkBtnText(int text) {
        this.mOkBtnText = getContext().getString(text);
        return this;
    }

    public InputDialog setMessage(int message) {
        this.mMessage = getContext().getString(message);
        return this;
    }

    public InputDialog setMessage(String message) {
        this.mMessage = message;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除标题栏
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input);
        TextView tvOk = findViewById(R.id.tv_ok);
        tvOk.setOnClickListener(this);
        if (mOkBtnText != null) {
            tvOk.setText(mOkBtnText);
        }

        findViewById(R.id.tv_cancel).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(mTitle);
        mEditText = findViewById(R.id.edt_input);
        mEditText.setHint(mHint);
        mEditText.setInputType(mInputType);
        // Setting the filter array replaces any filters from the layout. Because it is set before
        // the preset message, a message longer than mMaxLen is cut to mMaxLen characters.
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLen)});
        // The watcher is attached before the preset text is set, so it also sees that initial
        // text.
        mTextWatcher = new MyTextWatcher(mEditText);
        mEditText.addTextChangedListener(mTextWatcher);
        if (mMessage != null) {
            mEditText.setText(mMessage);
        }
    }

    @Override
    public void onClick(View v) {
        // OK never dismisses the dialog itself. The listener receives the dialog so it can
        // validate the text and dismiss when it chooses.
        if (v.getId() == R.id.tv_ok) {
            if (mListener != null) {
                mListener.ok(this, mEditText.getText().toString());
            }
        }
        if (v.getId() == R.id.tv_cancel) {
            dismiss();
            if (mListener != null) {
                mListener.cancel(this);
            }
        }
    }

    public interface Listener {
        void ok(InputDialog dialog, String txt);
        void cancel(InputDialog dialog);
    }
}
