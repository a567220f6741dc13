/*
 * A dialog that explains a permission request with HTML text from string resources and sends the
 * user to this app's system settings page. OK opens that page and notifies the listener but leaves
 * the dialog showing. Only Cancel dismisses it, before notifying. Back presses and outside touches
 * do not close it.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.StyleRes;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lordavia.drum.R;

/**
 * 权限请求提示对话框
 */
public class PermissionDialog extends Dialog implements View.OnClickListener {
    private PermissionTipListener listener;
    private Button okButton, cancelButton;
    private TextView descView;

    public void setListener(PermissionTipListener listener) {
        this.listener = listener;
    }

    public PermissionDialog(Context context) {
        this(context, R.style.default_dialog);
    }

    public PermissionDialog(Context context, @StyleRes int style) {
        super(context, style);
        setContentView(R.layout.dialog_permission_tip);
        TextView tipView = (TextView) findViewById(R.id.tip_request_permission);
        // Html.fromHtml turns markup in the strings into styled text. LinkMovementMethod on the
        // tip view makes its links tappable, while the description gets no such handler.
        tipView.setText(Html.fromHtml(getContext().getString(R.string.tip_request_permission)));
        descView = (TextView) findViewById(R.id.desc_read_phone_state);
        descView.setText(Html.fromHtml(getContext().getString(R.string.desc_read_phone_state)));
        tipView.setMovementMethod(LinkMovementMethod.getInstance());
        okButton = (Button) findViewById(R.id.butOK);
        cancelButton = (Button) findViewById(R.id.butCancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Replaces the HTML description set in the constructor with the caller's text.
     */
    public void setDescription(CharSequence desc) {
        descView.setText(desc);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.butOK) {
            openAppSettings();
            if (listener != null) {
                listener.onOkClicked();
            }
        } else if (v.getId() == R.id.butCancel) {
            dismiss();
            if (listener != null) {
                listener.onCancelClicked();
            }
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 9 the standard application-details action is used with a package URI. On API 8
        // and below, the settings app's details activity is named directly and the package goes in
        // an extra. Together the two branches cover every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", getContext().getPackageName());
        }
        getContext().startActivity(intent);
    }

    public interface PermissionTipListener {
        /**
         * 用户点击确认时调用
         */
        void onOkClicked();

        /**
         * 点击取消时调用
         */
        void onCancelClicked();
    }
}
