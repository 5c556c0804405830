// Stand-in for KProgressHUD (com.kaopiz:kprogresshud), which no registry here serves: a small
// dialog with a spinner or a progress bar and a label, holding only the members the app calls.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE, PIE_DETERMINATE
    }

    private final Dialog mDialog;
    private final LinearLayout mLayout;
    private final TextView mLabel;
    private ProgressBar mProgressBar;
    private int mMaxProgress = 100;

    private KProgressHUD(Context context) {
        mDialog = new Dialog(context);
        mDialog.setCancelable(false);
        mLayout = new LinearLayout(context);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setGravity(Gravity.CENTER);
        mLayout.setPadding(48, 48, 48, 48);
        mLayout.setBackgroundColor(0xCC000000);
        mLabel = new TextView(context);
        mLabel.setTextColor(Color.WHITE);
        mLayout.addView(mLabel);
        mDialog.setContentView(mLayout);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setStyle(Style.SPIN_INDETERMINATE);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        if (mProgressBar != null) {
            mLayout.removeView(mProgressBar);
        }
        if (style == Style.PIE_DETERMINATE) {
            // PIE_DETERMINATE shows a horizontal progress bar in this stub, unlike KProgressHUD,
            // which draws a circular pie that fills as progress grows.
            mProgressBar = new ProgressBar(mLayout.getContext(), null, android.R.attr.progressBarStyleHorizontal);
            mProgressBar.setMax(mMaxProgress);
        } else {
            mProgressBar = new ProgressBar(mLayout.getContext());
            mProgressBar.setIndeterminate(true);
        }
        mLayout.addView(mProgressBar, 0, new LinearLayout.LayoutParams(240, LinearLayout.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public KProgressHUD setLabel(String label) {
        mLabel.setText(label);
        return this;
    }

    public KProgressHUD setCancellable(DialogInterface.OnCancelListener listener) {
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnCancelListener(listener);
        return this;
    }

    /**
     * The spinner is the platform's own, which keeps its own speed.
     */
    public KProgressHUD setAnimationSpeed(int scale) {
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        mDialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    public KProgressHUD setMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
        mProgressBar.setMax(maxProgress);
        return this;
    }

    public KProgressHUD show() {
        mDialog.show();
        return this;
    }

    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
