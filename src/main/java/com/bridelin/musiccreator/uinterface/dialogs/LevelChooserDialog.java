/*
 * Shows a fixed-size, non-cancelable level chooser and reports the choice to an ActionListener.
 * show() builds the AlertDialog, finds the buttons, hides the cancel button unless showCancel is
 * set, and only then calls setupListeners, which needs both the views and the dialog. Each level
 * button has a touch listener that acts on press-down and a click listener, and every handler both
 * dismisses the dialog and calls its callback.
 */
package com.bridelin.musiccreator.uinterface.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.ActionListener;
import com.bridelin.musiccreator.uinterface.common.components.IntroOptionButton;

/**
 * Full-screen dialog offering three song-creation levels; each choice is forwarded through the
 * listener's onManual, onGuided and onInstant callbacks, and the optional cancel button through
 * onCancel.
 */
public class LevelChooserDialog {
    Context context;
    private IntroOptionButton instantButton;
    private IntroOptionButton manualButton;
    private IntroOptionButton guidedButton;
    ImageButton cancelButton;
    private ActionListener listener;
    /**
     * Decides both whether the cancel button is visible and whether it gets a click listener.
     */
    boolean showCancel;
    AlertDialog dialog;

    public LevelChooserDialog(Context context, boolean showCancel, ActionListener listener) {
        this.context = context;
        this.listener = listener;
        this.showCancel = showCancel;
    }

    /**
     * Requires show() to have created the dialog and found all buttons first.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        manualButton.setOnTouchListener(new View.OnTouchListener() {
            @Override

            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN acts, so the callback runs as soon as the finger presses; move
                // and up events pass through unchanged.
                if (motionEvent.getAction() != MotionEvent.ACTION_DOWN)
                    return false;
                // Returning false lets the click listener also fire on release, so a tap can reach
                // onManual twice: once here and once in onClick.
                listener.onManual();
                dialog.dismiss();
                return false;
            }
        });

        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onManual();
            }
        });

        // Same press-down handling as the manual button, but here the dialog is dismissed before
        // onGuided is called.
        guidedButton.setOnTouchListener(new View.OnTouchListener() {
            @Override

            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() != MotionEvent.ACTION_DOWN)
                    return false;
                dialog.dismiss();
                listener.onGuided();
                return false;
            }
        });

        guidedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onGuided();
            }
        });


        instantButton.setOnTouchListener(new View.OnTouchListener() {
            @Override

            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() != MotionEvent.ACTION_DOWN)
                    return false;
                dialog.dismiss();
                listener.onInstant();
                return false;
            }
        });

        instantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onInstant();
                dialog.dismiss();
            }
        });

        // Without showCancel the invisible button gets no listener, and an invisible view receives
        // no clicks anyway.
        if (showCancel) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override

                public void onClick(View view) {
                    listener.onCancel();
                    dialog.dismiss();
                }
            });
        }
    }

    public void show() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        dialog = builder.create();

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());

        float density = context.getResources().getDisplayMetrics().density;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Fixed size of 580 by 300 dp; at density 1.5 that is 870 by 450 pixels.
        int dialogWidth = (int) (580 * density);
        int dialogHeight =(int) (300 * density);
        layoutParams.width = dialogWidth;
        layoutParams.height = dialogHeight;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.windowAnimations = R.style.LeftRightDialogAnimation;

        //Inflate existing layout
        View view = View.inflate(context, R.layout.dialog_mu_ui_level_chooser,null);

        // The only ways out are the three level buttons and, when shown, the cancel button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.setView(view);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
            }
        });

        guidedButton = view.findViewById(R.id.guidedSong);
        cancelButton = view.findViewById(R.id.btncancel);
        // Visibility is reset to VISIBLE and then set to INVISIBLE when not wanted, which keeps
        // the button's space in the layout.
        cancelButton.setVisibility(View.VISIBLE);
        if (!showCancel)
            cancelButton.setVisibility(View.INVISIBLE);
        manualButton = view.findViewById(R.id.manualSong);
        instantButton = view.findViewById(R.id.instantSong);

        setupListeners();

        // Keeping the window non-focusable during show stops the system bars from reappearing; the
        // flag is cleared once the immersive flags are set so the buttons can take input.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();

        // keep the system bars hidden while the dialog is shown
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        dialog.getWindow().getDecorView().setSystemUiVisibility(flags);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

}
