/*
 * Shows a centred dialog that cannot be cancelled, with a close button and a buy button carrying
 * the given label. It reports which button was pressed through a ToggleListener, then dismisses
 * itself. The window is set up like the other dialogs: a dp size scaled by density, hidden system
 * bars and a transparent background.
 */
package com.bridelin.musiccreator.uinterface.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.ToggleListener;

public class VipFeaturesDialog {
    Context context;
    AlertDialog dialog;
    Button buyButton;
    ImageButton closeButton;
    ToggleListener listener;
    String buyLabel;
    public VipFeaturesDialog(Context context, ToggleListener listener, String buyLabel) {
        this.context = context;
        this.listener = listener;
        this.buyLabel = buyLabel;
    }


    public void show()
    {

        dialog = new AlertDialog.Builder(context).create();
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(dialog.getWindow().getAttributes());
        float scale = context.getResources().getDisplayMetrics().density;
        DisplayMetrics metrics = new DisplayMetrics();
        dialog.setCanceledOnTouchOutside(false);
        // Touches outside and the back key are ignored, so one of the two buttons is the only way
        // out, and each reports to the listener.
        dialog.setCancelable(false);
        // The context must be an Activity, since it is cast here.
        Activity activity = (Activity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // 520 by 350 dp; at density 2.0 this is 1040 by 700 pixels.
        wlp.width = (int) (520.0F * scale);
        wlp.height = (int) (350.0F * scale);
        wlp.gravity = Gravity.CENTER;

        wlp.windowAnimations = R.style.LeftRightDialogAnimation;
        View view = View.inflate(context, R.layout.dialog_mu_ui_vip_features, null);

        dialog.setView(view);

        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        buyButton = view.findViewById(R.id.btnbuymusic);
        buyButton.setText(buyLabel);
        closeButton = view.findViewById(R.id.btncancel);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing reports onOn and buying reports onOff, so callers must read the two
                // callbacks this way round.
                listener.onOn();
                dialog.dismiss();
            }
        });
        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onOff();
                dialog.dismiss();
            }
        });

        // Shown unfocusable so the immersive flags are set on the decor view before the window
        // takes focus; the flag is cleared after show.
        this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        this.dialog.show();
        this.dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        this.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        this.dialog.getWindow().setAttributes(wlp);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
