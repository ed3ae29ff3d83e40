/*
 * Shows a small volume slider near a given screen point and streams its values to a
 * ScrollListener: each progress change goes to onScrollBy and updates the number label, while the
 * start and end of a drag go to onScrollStart and onScrollTo. show() sets the initial value before
 * attaching the listeners, so that first setProgress is never reported. Closing by back goes to
 * onScrollStop and closing by the button goes to onScrollEnd.
 */
package com.bridelin.musiccreator.uinterface.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.ScrollListener;

public class VolumeDialog {

  Context context;
  /**
   * Pixel offsets of the window's top-left corner; y is moved up by 22 dp in show().
   */
  int xPosition;
  int yPosition;
  int initialVolume;
  SeekBar volumeBar;
  TextView volumeLevelText;
  private ScrollListener listener;
  ImageButton cancelButton;
  AlertDialog dialog;

  public VolumeDialog(Context context, int xPosition, int yPosition, int initialVolume,
      ScrollListener listener) {
    this.context = context;
    this.xPosition = xPosition;
    this.yPosition = yPosition;
    this.initialVolume = initialVolume;
    this.listener = listener;
  }

  private void setupListeners() {
    volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      // onScrollBy receives the bar's current progress, the same number shown in the label.
      public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {

        listener.onScrollBy(progress);
        volumeLevelText.setText("" + progress);
      }

      // A drag reports its starting value here and its final value in onStopTrackingTouch, with
      // every step in between sent through onProgressChanged.
      public void onStartTrackingTouch(SeekBar arg0) {
        listener.onScrollStart(arg0.getProgress());
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
        listener.onScrollTo(seekBar.getProgress());
      }
    });

    // Back-button cancel goes to onScrollStop, while the close button goes to onScrollEnd, so callers can
    // tell the two apart.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

      public void onCancel(DialogInterface arg0) {
        listener.onScrollStop();
        dialog.dismiss();
      }
    });

    cancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        listener.onScrollEnd();
        dialog.dismiss();
      }
    });
  }

  public void show() {

    View view = View.inflate(context, R.layout.dialog_mc_ui_volume_note_seekbar, null);

    volumeBar = view.findViewById(R.id.volume);
    volumeLevelText = view.findViewById(R.id.volumelevel);
    // Set before any listener exists, so the listener does not hear about this initial value.
    volumeBar.setProgress(initialVolume);

    cancelButton = view.findViewById(R.id.btncancel);

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    dialog = builder.create();
    dialog.setView(view);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    // The label is filled directly because the initial setProgress produced no callback.
    volumeLevelText.setText("" + initialVolume);

    setupListeners();

    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    layoutParams.copyFrom(dialog.getWindow().getAttributes());

    float density = context.getResources().getDisplayMetrics().density;
    int dialogWidth = (int) (300 * density);
    int dialogHeight = (int) (140 * density);
    layoutParams.width = dialogWidth;
    layoutParams.height = dialogHeight;
    // With TOP and LEFT gravity, x and y are measured from the top-left corner; for example
    // yPosition 300 at density 2 gives y 300 minus 44, which is 256.
    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    layoutParams.x = xPosition;
    layoutParams.y = yPosition - (int)(22*density);
    layoutParams.windowAnimations = R.style.LeftRightDialogAnimation;

    // Non-focusable during show so the system bars stay hidden; the flag is cleared afterwards so
    // the slider can take touches.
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
