/*
 * Bottom-sheet dialog shown on exit. Users with KEY_IS_COMMENTED set, or for whom the MyApp check
 * passes, see a single exit button and a banner ad from the listAdTwo slot. Everyone else sees a
 * rate-the-app button and an exit button, with the ad area hidden. The dismissed flag, set in
 * onDismiss, keeps a late ad callback from adding its view after the dialog has closed.
 */
package com.lordavia.common.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lordavia.common.MyApp;
import com.lordavia.common.admanager.BannerAdManager;
import com.lordavia.common.store.StoreLauncher;
import com.lordavia.core.ad.AdLoader;
import com.lordavia.core.log.Logger;
import com.lordavia.drum.R;
import com.lordavia.drum.audio.PadSoundPlayer;

public class ExitDialogFragment extends DialogFragment {
    LinearLayout adContainer;
    /**
     * Set once the dialog is dismissed and never cleared; read by the ad callback.
     */
    private boolean dismissed=false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_bottom_exit, container, false);
        Button btnSure = (Button) view.findViewById(R.id.btn_sure);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        adContainer = (LinearLayout) view.findViewById(R.id.lvAds);
        SharedPreferences prefs = getActivity().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        boolean isCommented = prefs.getBoolean("KEY_IS_COMMENTED", false);

        if (isCommented ||
                MyApp.isXiaomi()) {
            btnSure.setVisibility(View.GONE);
            // The cancel button becomes the exit button here, and the hidden sure button gets no
            // listener.
            btnCancel.setText(R.string.sure_exit_app);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    getActivity().finish();
                }
            });

            view.findViewById(R.id.rate_prompt_layout).setVisibility(View.GONE);
            //获取banner广告
            View adView = BannerAdManager.getInstance().loadView(BannerAdManager.listAdTwo, new AdLoader.AdListener() {
                @Override
                public boolean onAdViewReady(View adView) {
                    // The ad may arrive after the dialog closed or the fragment detached, so the
                    // callback returns false then without touching adContainer.
                    if (isDetached()||dismissed){
                        return false;
                    }else {
                        adContainer.addView(adView);
                        adContainer.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
                @Override
                public void onAdFailed() {
                }
            });
            // loadView can also return a ready view directly instead of through the callback; both
            // paths add it and make the container visible.
            if (adView!=null){
                adContainer.setVisibility(View.VISIBLE);
                adContainer.addView(adView);
            }
        }else{
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rating only closes the dialog and leaves the activity running.
                    StoreLauncher.rateApp(getActivity());
                    Logger.getInstance().logEvent("点击", "去评论-退出", "");
                    dismiss();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only this exit path releases the pad sound player before finishing the
                    // activity; the exit button in the other branch does not.
                    PadSoundPlayer.getInstance().release();
                    dismiss();
                    getActivity().finish();
                }
            });
            // No ad is loaded in this branch.
            adContainer.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dismissed=true;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null)
        {
            Window window = dialog.getWindow();
            // Pins the dialog to the bottom edge at full width, with its height fitting the
            // content; this is done in onStart, when getDialog can return the dialog.
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public int getTheme() {
        return R.style.ActionSheetDialogStyle;
    }
}
