/*
 * Shows a two-button message dialog on a borderless, transparent window built from the
 * popup_alert_message layout. SHOW_DIALOG replaces the static dialog and handler references with
 * the new ones, then fills the message and the two button labels and hides the title, OK row and
 * button icons. Clicking either button dismisses that dialog and calls the matching left or right
 * method on the handler passed in, along with the boolean given for that side.
 */
package me.renvozo.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.renvozo.R;
import me.renvozo.interfaces.CustomDialogHandlers;

public class CustomDialog {

    /**
     * Hold the most recently shown dialog and its handler; each SHOW_DIALOG call overwrites both.
     */
    private static Dialog mDialog = null;
    private static CustomDialogHandlers mCstDiaHnd;


    private CustomDialog() {
    }

    public static void SHOW_DIALOG(Context paramCon, CustomDialogHandlers paramHand, String paramMsg, String paramLftBtn, String paramRhtBtn, final boolean paramLftFinish, final boolean paramRightFinish) {
        // Clearing the reference does not dismiss a dialog still on screen; it only drops this
        // class's hold on it.
        if (mDialog != null) {
            mDialog = null;
        }
        if (mCstDiaHnd != null) {
            mCstDiaHnd = null;
        }
        mCstDiaHnd = paramHand;

        final Dialog dialog = new Dialog(paramCon); // each dialog's buttons close it and call its own handler
        // Listeners capture these locals rather than the static fields, so a later SHOW_DIALOG
        // cannot redirect this dialog's clicks to another handler.
        final CustomDialogHandlers handler = paramHand;
        mDialog = dialog;
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setContentView(R.layout.popup_alert_message);
        mDialog.show();

        Window window = mDialog.getWindow();

        TextView mTvAlertTitle = (TextView) window.findViewById(R.id.xTvAlertTitle);
        TextView mTvAlertMessage = (TextView) window.findViewById(R.id.xTvAlertMessage);

        LinearLayout mLinLaySettings = (LinearLayout) window.findViewById(R.id.xLinLaySettings);
        LinearLayout mLinLayRetry = (LinearLayout) window.findViewById(R.id.xLinLayRetry);
        LinearLayout mLinLayOk = (LinearLayout) window.findViewById(R.id.xLinLayOk);

        TextView mTvSettings = (TextView) window.findViewById(R.id.xTvSettings);
        TextView mTvRetry = (TextView) window.findViewById(R.id.xTvRetry);

        ImageView mIvSettings = (ImageView) window.findViewById(R.id.xIvSettings);
        ImageView mIvRetry = (ImageView) window.findViewById(R.id.xIvRetry);

        mTvAlertTitle.setTypeface(StaticUtils.setAppBoldFont(paramCon));
        mTvAlertMessage.setTypeface(StaticUtils.setAppCustomFont(paramCon));
        mTvSettings.setTypeface(StaticUtils.setAppBoldFont(paramCon));
        mTvRetry.setTypeface(StaticUtils.setAppBoldFont(paramCon));


        // Only the message and the two buttons stay visible; the Settings and Retry rows serve as
        // the left and right buttons.
        mTvAlertTitle.setVisibility(View.GONE);
        mLinLayOk.setVisibility(View.GONE);
        mIvSettings.setVisibility(View.GONE);
        mIvRetry.setVisibility(View.GONE);


        mTvAlertMessage.setText(paramMsg);
        mTvSettings.setText(paramLftBtn);
        mLinLaySettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the handler runs, then the left flag is passed through
                // unchanged.
                dialog.dismiss();
                handler.onCustomDiaLeft(paramLftFinish);
            }
        });

        mTvRetry.setText(paramRhtBtn);
        mLinLayRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                handler.onCustomDiaRight(paramRightFinish);
            }
        });

    }
}
