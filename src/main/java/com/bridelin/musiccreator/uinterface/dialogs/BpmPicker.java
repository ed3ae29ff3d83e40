/*
 * Shows a small tempo dialog near a given screen point, with a wheel from 30 to 180 and a label
 * showing the current tempo. While the wheel turns, onValueChange only records the newest value.
 * When scrolling stops, the listener gets onStart with that value and the label is updated.
 * Cancelling the dialog sends the final choice through onStop.
 */
package com.bridelin.musiccreator.uinterface.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bridelin.musiccreator.R;

import com.bridelin.musiccreator.uinterface.callbacks.SeekListener;

public class BpmPicker {
    private SeekListener listener;
    Context context;
    NumberPicker picker;
    TextView bpmText;
    /**
     * Stays 0 until the user turns the wheel; 0 lies outside 30 to 180, so it marks that nothing
     * has been picked yet.
     */
    int selectedValue = 0;
    AlertDialog dialog;
    int initialValue;
    int posX;
    int posY;
    int bpm;

    public BpmPicker(Context context, SeekListener listener, final int width,
                     final int height, int initialValue, int x, int y, int bpm) {
        this.context = context;
        this.listener = listener;
        this.initialValue = initialValue;
        this.posX = x;
        this.posY = y;
        this.bpm = bpm;
    }

    private void onPickerCancel(DialogInterface dialog) {
        // With no user change, this falls back to the wheel's own value, which is the clamped
        // initial value.
        if(selectedValue!=0)
            listener.onStop(selectedValue);
        else
            listener.onStop(picker.getValue());
        this.dialog.dismiss();
    }

    public void show() {
        View view = View.inflate(this.context, R.layout.dialog_mu_ui_numberpicker, null);
        dialog = new AlertDialog.Builder(context).create();



        dialog.setView(view);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener((d) -> {
            onPickerCancel(d);
        });


        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(this.dialog.getWindow().getAttributes());
        float scale = this.context.getResources().getDisplayMetrics().density;
        // Sizes are in dp, turned into pixels by the screen density; at density 2.0 the window is
        // 224 by 364 pixels.
        wlp.width = (int) (112.0F * scale);
        wlp.height = (int) (182.0F * scale);
        wlp.gravity = Gravity.TOP| Gravity.LEFT;
        // Places the window's top-left corner 15 px left of and 18 px below the given point.
        wlp.x=posX-15;
        wlp.y=posY+18;
        wlp.windowAnimations = R.style.FadeInFadeOutDialogAnimation;
        this.bpmText = (TextView) view.findViewById(R.id.tvbpmvaluedg);
        this.bpmText.setText("" + this.bpm);
        this.picker = (NumberPicker) view.findViewById(R.id.picker);
        this.picker.setMaxValue(180);
        this.picker.setMinValue(30);
        this.picker.setWrapSelectorWheel(false);
        PickerListener pickerListener = new PickerListener();
        this.picker.setOnScrollListener(pickerListener);
        this.picker.setOnValueChangedListener(pickerListener);
        // Called after the range is set and wrapping is turned off, so an out-of-range initial
        // value is clamped to 30 or 180; a value set from code does not reach onValueChange.
        this.picker.setValue(this.initialValue);
        // The window is shown unfocusable so the immersive flags are on its decor view before it
        // takes focus; the flag is cleared right after.
        this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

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

    private class PickerListener implements NumberPicker.OnScrollListener, NumberPicker.OnValueChangeListener {
        private PickerListener() {
        }

        public void onScrollStateChange(NumberPicker view, int scrollState) {
            // Scroll state 0 is idle, so this runs once the wheel has stopped, and only after the
            // user has changed the value at least once.
            if (scrollState == 0 && BpmPicker.this.selectedValue != 0) {
                BpmPicker.this.listener.onStart(BpmPicker.this.selectedValue);
                BpmPicker.this.bpmText.setText(""+BpmPicker.this.selectedValue);
            }

        }

        public void onValueChange(NumberPicker numberPicker, int i, int i1) {
            BpmPicker.this.selectedValue = i1;
        }
    }
}
