/*
 * A two-button confirm dialog whose title, star image and button labels are set by callers after
 * construction. Each button dismisses the dialog first and then runs its listener, if one was set.
 * The setters also make their views visible, so parts that are never set keep the layout's default
 * visibility.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.drum.R;

/**
 * 确认对话框
 */

public class ConfirmDialog extends Dialog implements View.OnClickListener {
    private View.OnClickListener okListener, cancelListener;
    private TextView titleView;
    private Button okButton, cancelButton;
    private ImageView fiveStarView;

    public ConfirmDialog(Context context) {
        this(context, R.style.default_dialog);
    }

    /**
     * Both buttons send clicks to onClick, which tells them apart by view id.
     */
    public ConfirmDialog(Context context, @StyleRes int style) {
        super(context, style);
        setContentView(R.layout.dialog_default_layout);
        titleView = (TextView) findViewById(R.id.tvTitle);
        okButton = (Button) findViewById(R.id.butOK);
        cancelButton = (Button) findViewById(R.id.butCancel);
        fiveStarView = (ImageView) findViewById(R.id.dlgIvFiveStar);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Both setTitle overloads write to the layout's own title view, not the window title, and make
     * it visible.
     */
    @Override
    public void setTitle(@StringRes int titleRes) {
        titleView.setText(titleRes);
        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void showFiveStar() {
        fiveStarView.setVisibility(View.VISIBLE);
    }

    /**
     * The listener may be null; the button still dismisses the dialog.
     */
    public void setOkButton(@StringRes int textId, View.OnClickListener listener) {
        okButton.setText(textId);
        okButton.setVisibility(View.VISIBLE);
        this.okListener = listener;
    }

    public void setCancelButton(@StringRes int textId, View.OnClickListener listener) {
        cancelButton.setText(textId);
        cancelButton.setVisibility(View.VISIBLE);
        this.cancelListener = listener;
    }

    @Override
    public void onClick(View v) {
        // dismiss() comes before the listener, so the dialog is already closed when the listener
        // runs.
        if (v.getId() == R.id.butOK) {
            dismiss();
            if (okListener != null)
                okListener.onClick(v);
        } else if (v.getId() == R.id.butCancel) {
            dismiss();
            if (cancelListener != null)
                cancelListener.onClick(v);
        }
    }
}
