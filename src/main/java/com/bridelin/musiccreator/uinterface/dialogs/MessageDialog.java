/*
 * Shows a message with up to two option buttons and a close button and reports the choice through
 * StateListener: the first button calls onResume, the second onPause and the close button onReady,
 * each after dismissing. An empty text hides its button, and colorScheme selects a palette for the
 * buttons, the message text and the close icon. show() finds the views before applying the colors,
 * since applyColorScheme uses them.
 */
package com.bridelin.musiccreator.uinterface.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.StateListener;
import app.MusicUtils;

public class MessageDialog {
  Context context;
  private StateListener listener;
  Button firstButton;
  Button secondButton;
  ImageButton closeButton;
  String firstButtonText;
  String secondButtonText;
  String message;
  TextView messageText;

  /**
   * Value 1 uses the blue colors, 2 purple, 3 red and 4 orange; any other value keeps the layout's
   * own colors.
   */
  int colorScheme;
  AlertDialog dialog;

  public MessageDialog(Context context, StateListener listener, String message, String firstButtonText, String secondButtonText, int colorScheme) {
    this.context = context;
    this.listener = listener;
    this.message = message;
    this.firstButtonText = firstButtonText;
    this.secondButtonText = secondButtonText;
    this.colorScheme = colorScheme;
  }

  /**
   * Each scheme uses its dark color for the text, the icon tint and the button fill, and its light
   * color as the second color given to createButtonDrawable.
   */
  private void applyColorScheme() {
    if (colorScheme == 1) {
      int color = context.getResources().getColor(R.color.bluedark, context.getTheme());
      int disabledColor = context.getResources().getColor(R.color.bluelight, context.getTheme());

      firstButton.setBackground(MusicUtils.createButtonDrawable(context, color, disabledColor, false));
      messageText.setTextColor(color);
      secondButton.setBackground(MusicUtils.createButtonDrawable(context, color, disabledColor, false));
      // SRC_ATOP tints only the icon's non-transparent pixels, so its shape is kept.
      closeButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    if (colorScheme == 2) {
      int color = context.getResources().getColor(R.color.purpledark, context.getTheme());
      int disabledColor = context.getResources().getColor(R.color.purplelight, context.getTheme());
      firstButton.setBackground(MusicUtils.createButtonDrawable(context, color, disabledColor, false));

      messageText.setTextColor(color);
      secondButton.setBackground(MusicUtils.createButtonDrawable(context, color, disabledColor, false));

      closeButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

    }
    if (colorScheme == 4) {

      int color = context.getResources().getColor(R.color.orangedark, context.getTheme());
      int disabledColor = context.getResources().getColor(R.color.orangelight, context.getTheme());

      firstButton.setBackground(MusicUtils.createButtonDrawable(context, color, disabledColor, false));
      messageText.setTextColor(color);
      secondButton.setBackground(MusicUtils.createButtonDrawable(context, color, disabledColor, false));
      closeButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

    }
    if (colorScheme == 3) {
      int color = context.getResources().getColor(R.color.red, context.getTheme());
      int disabledColor = context.getResources().getColor(R.color.redlight, context.getTheme());

      firstButton.setBackground(MusicUtils.createButtonDrawable(context, color, disabledColor, false));
      messageText.setTextColor(color);

      secondButton.setBackground(MusicUtils.createButtonDrawable(context, color, disabledColor, false));
      closeButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

    }
  }

  public void show() {
    View view = View.inflate(context, R.layout.dialog_mu_ui_message, null);

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    dialog = builder.create();
    dialog.setView(view);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // Back cannot dismiss it, so one of the three buttons has to be pressed.
    dialog.setCancelable(false);

    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    layoutParams.copyFrom(dialog.getWindow().getAttributes());

    float density = context.getResources().getDisplayMetrics().density;
    // Fixed size of 480 by 300 dp; at density 2 that is 960 by 600 pixels.
    int dialogWidth = (int) (480 * density);
    int dialogHeight = (int) (300 * density);
    layoutParams.width = dialogWidth;
    layoutParams.height = dialogHeight;

    layoutParams.gravity = Gravity.CENTER;
    layoutParams.windowAnimations = R.style.LeftRightDialogAnimation;

    messageText = view.findViewById(R.id.messagex);
    messageText.setText(message);

    firstButton = view.findViewById(R.id.btnoption1);
    firstButton.setText(firstButtonText);
    // Both button texts must be non-null because equals is called on them; an empty text hides the
    // button with INVISIBLE, which keeps its space.
    if (firstButtonText.equals(""))
      firstButton.setVisibility(View.INVISIBLE);

    secondButton = view.findViewById(R.id.btnoption2);
    secondButton.setText(secondButtonText);
    if (secondButtonText.equals(""))
      secondButton.setVisibility(View.INVISIBLE);

    closeButton = view.findViewById(R.id.btncancel);
    firstButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
        listener.onResume();
      }
    });

    secondButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
        listener.onPause();
      }
    });

    closeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
        listener.onReady();

      }
    });

    // Runs after every view has been found, since it styles all of them.
    applyColorScheme();

    // The window stays non-focusable while it is shown so the system bars stay hidden, and the
    // flag is cleared afterwards so the buttons can take input.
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
