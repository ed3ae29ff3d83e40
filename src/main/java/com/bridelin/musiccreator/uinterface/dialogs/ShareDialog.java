/*
 * Shows an export dialog for a PlayableItem offering MP3, WAV and MIDI output, runs the chosen
 * export on a worker thread through AudioExporter, and shares the finished file. showDialog must
 * run first, since it inflates the view and assigns the buttons, progress bar and status text that
 * the click listeners and export callbacks use. Free users need a connection; when a rewarded ad
 * is ready it is shown and the export starts from the ad callbacks using the remembered
 * exportFormat, otherwise the export starts at once. The exporter reports back through
 * onSizeChanged and onExport, which restore the buttons and clear the exporting flag that keeps to
 * one export at a time. The context is cast to Activity_mc_ui_manual_mode in several places.
 */
package com.bridelin.musiccreator.uinterface.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.AppSettings;
import app.ads.AdProvider;
import ads.callbacks.AdLoadListener;
import app.audio.AudioExporter;
import app.audio.MetronomeRenderer;
import app.music.model.PlayableItem;
import app.net.ApiUrls;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.Activity_mc_ui_manual_mode;
import com.bridelin.musiccreator.uinterface.callbacks.ExportListener;
import com.bridelin.musiccreator.uinterface.common.components.ToastHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ShareDialog implements ExportListener {
  /**
   * Format codes that buttons and ad callbacks pass to startExport, which picks the exporter call
   * by them.
   */
  public static int mp3Format = 0;
  public static int wavFormat = 1;
  public static int midiFormat = 2;
  public static int compositionFormat = 3;
  AlertDialog dialog;
  Context context;
  /**
   * Item being exported; its name and author are passed to the exporter calls.
   */
  private PlayableItem project;
  private ImageButton wavButton;
  private ImageView proImage;
  private ImageButton midiButton;
  /**
   * Caller's layout whose background is reset to transparent when the dialog is dismissed.
   */
  private LinearLayout dialogLayout;
  private AdProvider mediaManager;
  private ImageButton mp3Button;
  private ImageButton cancelButton;
  private ProgressBar progressBar;
  private TextView statusText;
  private MetronomeRenderer callback;
  /**
   * True from the start of startExport until onExport; it blocks new exports and makes the cancel
   * button cancel instead of dismiss.
   */
  private boolean exporting;
  /**
   * Format chosen by the last free-user click, read later by the ad callbacks to start that
   * export.
   */
  private int exportFormat;
  /**
   * One exporter serves every export from this dialog and is also what the cancel button cancels.
   */
  private AudioExporter compositionTask;
  private AppSettings userAccount;
  /**
   * Set in showDialog for free users; it stays false if the online check throws.
   */
  private boolean hasInternet;

  public ShareDialog(
      Context context,
      PlayableItem project,
      MetronomeRenderer callback,
      LinearLayout compositionName,
      AdProvider ad) {
    this.context = context;
    this.callback = callback;
    mediaManager = ad;
    this.dialogLayout = compositionName;
    this.project = project;
    exporting = false;
    this.compositionTask = new AudioExporter(context);
    this.userAccount = new AppSettings(context);
    hasInternet = false;
  }

  /**
   * Called only from showDialog for free users who are online, so the reward listener is attached
   * only then.
   */
  private void setupConnectionListener() {
    if (mediaManager != null) {
      mediaManager.setRewardListener(
          new AdLoadListener() {
            @Override
            public void onLoaded() {}

            @Override
            public void onOpened() {
              // Opening the ad starts the export in the remembered format; the exporting check in
              // startExport ignores a second start from onRewardGranted while the first export is
              // still running.
              if (exportFormat == mp3Format) {
                startExport(mp3Format);
              } else if (exportFormat == wavFormat) {
                startExport(wavFormat);
              } else if (exportFormat == midiFormat) {
                startExport(midiFormat);
              }
            }

            @Override
            public void onClosed() {}

            @Override
            public void onFailed() {}

            @Override
            public void onRewardGranted(int amount) {
              if (context != null) {
                // Reward amounts 2 and -10 show the internet-error toast, -1979 starts the
                // remembered export, and any other value shows the no-internet toast.
                if (amount == 2) {
                  ToastHelper.show(
                      (Activity_mc_ui_manual_mode) context,
                      context.getString(R.string.internetError),
                      Toast.LENGTH_SHORT,
                      true);
                } else {
                  if (amount == -10) {
                    ToastHelper.show(
                        (Activity_mc_ui_manual_mode) context,
                        context.getString(R.string.internetError),
                        Toast.LENGTH_SHORT,
                        true);
                  } else if (amount == -1979) {
                    if (exportFormat == mp3Format) {
                      startExport(mp3Format);
                    } else if (exportFormat == wavFormat) {
                      startExport(wavFormat);
                    } else if (exportFormat == midiFormat) {
                      startExport(midiFormat);
                    }
                  } else {
                    ToastHelper.show(
                        (Activity_mc_ui_manual_mode) context,
                        context.getString(R.string.nointernet),
                        Toast.LENGTH_SHORT,
                        true);
                  }
                }
              }
            }
          });
    }
  }

  private void setClickListeners() {
    mp3Button.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The storage check comes first; if it fails the click does nothing and logs no event.
            if (((Activity_mc_ui_manual_mode) context).checkStorageWritable()) {
              // Free users with no connection get only a toast; with one, a ready ad is shown and
              // the export waits for its callbacks, otherwise it starts directly. Pro users export
              // directly.
              if (!userAccount.isPro) {
                if (hasInternet) {
                  exportFormat = mp3Format;
                  if (mediaManager != null && mediaManager.isReady(context))
                    mediaManager.showRewarded((Activity_mc_ui_manual_mode) context);
                  else startExport(mp3Format);
                } else {
                  ToastHelper.show(
                      (Activity_mc_ui_manual_mode) context,
                      context.getString(R.string.internetError),
                      Toast.LENGTH_SHORT,
                      true);
                }
                // Preloads the next rewarded ad after every free-user click, online or not, when
                // an ad provider was given.
                if (mediaManager != null) mediaManager.loadRewarded(context);

              } else {
                startExport(mp3Format);
              }
              // Logged for every click that passed the storage check, for free and pro users
              // alike.
              if (mediaManager != null)
                mediaManager.logEvent(
                    "Manual_Download_Formatted_Song",
                    AdProvider.valueKey,
                    "MP3");
            }
          }
        });

    wavButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Same flow as the MP3 button, using wavFormat.
            if (((Activity_mc_ui_manual_mode) context).checkStorageWritable()) {
              if (!userAccount.isPro) {
                if (hasInternet) {
                  exportFormat = wavFormat;
                  if (mediaManager != null && mediaManager.isReady(context))
                    mediaManager.showRewarded((Activity_mc_ui_manual_mode) context);
                  else startExport(wavFormat);
                } else {
                  ToastHelper.show(
                      (Activity_mc_ui_manual_mode) context,
                      context.getString(R.string.internetError),
                      Toast.LENGTH_SHORT,
                      true);
                }
                if (mediaManager != null) mediaManager.loadRewarded(context);
              } else {
                startExport(wavFormat);
              }
              if (mediaManager != null)
                mediaManager.logEvent(
                    "Manual_Download_Formatted_Song",
                    AdProvider.valueKey,
                    "WAV");
            }
          }
        });

    midiButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // MIDI is pro only; unlike MP3 and WAV, the pro event is logged even when storage is
            // not writable, and free users get a MIDIPRO event plus a VIP-only toast.
            if (userAccount.isPro) {
              if (((Activity_mc_ui_manual_mode) context).checkStorageWritable()) {
                startExport(midiFormat);
              }
              if (mediaManager != null)
                mediaManager.logEvent(
                    "Manual_Download_Formatted_Song",
                    AdProvider.valueKey,
                    "MIDI");
            } else {
              if (mediaManager != null)
                mediaManager.logEvent(
                    "Manual_Download_Formatted_Song",
                    AdProvider.valueKey,
                    "MIDIPRO");
              ToastHelper.show(
                  (Activity_mc_ui_manual_mode) context,
                  context.getString(R.string.onlyvip),
                  Toast.LENGTH_SHORT,
                  false);
            }
          }
        });

    cancelButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // While exporting, the dialog stays open and the outcome comes back through onExport
            // with cancelled set; otherwise the dialog closes.
            if (exporting && compositionTask != null) {
              compositionTask.cancel();
            } else {
              dialog.dismiss();
              dialogLayout.setBackgroundColor(
                  ContextCompat.getColor(context, R.color.transparente));
            }
          }
        });
  }

  /**
   * Runs only when the context is the manual-mode activity, storage is writable and no export is
   * running; otherwise the call does nothing.
   */
  private void startExport(final int format) {
    // Prevents overlapping exports, including a second start from the ad callbacks.
    if (exporting) return;
    if (context instanceof Activity_mc_ui_manual_mode) {
      if (((Activity_mc_ui_manual_mode) context).checkStorageWritable()) {
        try {
          // The flag and the disabled buttons are set on the calling thread before the worker
          // starts, so further clicks are ignored at once.
          exporting = true;
          setButtonsEnabled(false);
          // An empty name is replaced with exportedAudioFile before it is handed to the exporter.
          if (project.getName().equals("")) project.setName("exportedAudioFile");
          // Progress bar and status text stay hidden from showDialog until an export starts.
          progressBar.setVisibility(View.VISIBLE);
          statusText.setVisibility(View.VISIBLE);
          statusText.setText(context.getResources().getString(R.string.exporting));
          Runnable myRunnable =
              new Runnable() {
                @Override
                public void run() {
                  // Each format maps to one exporter call, each given this dialog as the
                  // ExportListener; a value outside the four codes makes no call.
                  if (format == mp3Format) {
                    compositionTask.exportMp3(
                        callback,
                        ShareDialog.this,
                        project.getName(),
                        project.getAuthor(),
                        0);
                  } else if (format == wavFormat) {
                    compositionTask.exportWavWithTags(
                        callback,
                        ShareDialog.this,
                        project.getName(),
                        project.getAuthor(),
                        0);

                  } else if (format == midiFormat) {
                    compositionTask.exportMp3FromItem(
                        project, ShareDialog.this, project.getName(), project.getAuthor(), 0);

                  } else if (format == compositionFormat) {
                    compositionTask.exportWav(project, ShareDialog.this, project.getName());
                  }
                }
              };

          // A plain thread keeps the export off the UI thread; results come back through onExport
          // and onSizeChanged.
          Thread thread = new Thread(myRunnable);
          thread.start();
        } catch (Exception e) {
          FirebaseCrashlytics.getInstance().setCustomKey("ShareDialog", "Error 1");
          FirebaseCrashlytics.getInstance().recordException(e);
          Log.e("ShareDialog", "Error exporting wav. " + e.getMessage());
          e.printStackTrace();
          statusText.setText(context.getResources().getString(R.string.exportError));
        }
      }
    }
  }

  /**
   * Called by the exporter, so its UI work is posted to the UI thread. Every outcome clears
   * exporting and re-enables the buttons; cancelled is checked before success, so a cancelled
   * export never shares a file.
   */
  @Override
  public void onExport(
      final boolean cancelled,
      final boolean success,
      final Uri fileURI,
      final String title,
      final String type,
      final int progress) {
    ((Activity) context)
        .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                // Fills the bar just before it is hidden at the end of this runnable.
                progressBar.setProgress(100);
                exporting = false;
                setButtonsEnabled(true);
                if (cancelled) {
                  statusText.setText(context.getResources().getString(R.string.exportCancelled));
                } else if (success) {
                  statusText.setText(
                      context.getResources().getString(R.string.exportFinished) + " " + title);
                  // Only a successful export opens the share chooser, with the URI and MIME type
                  // the exporter reported.
                  shareFile(fileURI, type);
                } else {
                  statusText.setText(context.getResources().getString(R.string.exportError));
                }
                progressBar.setVisibility(View.INVISIBLE);
              }
            });
  }

  /**
   * Feeds newSize straight into the bar, whose max is 100 from showDialog; a larger value just
   * fills it.
   */
  @Override
  public void onSizeChanged(int newSize, int totalSize) {
    progressBar.setProgress(newSize);
  }

  public void shareFile(Uri uri, String fileType) {
    // ACTION_SEND with the file as EXTRA_STREAM, shown through a chooser so the user picks the
    // target app.
    Intent intentshare = new Intent(android.content.Intent.ACTION_SEND).setType(fileType);
    intentshare.putExtra(android.content.Intent.EXTRA_STREAM, uri);
    context.startActivity(
        Intent.createChooser(intentshare, context.getString(R.string.selectionmessage)));
  }

  public void setButtonsEnabled(boolean enabled) {
    // Cancel is left enabled so an export in progress can still be stopped.
    midiButton.setEnabled(enabled);
    wavButton.setEnabled(enabled);
    mp3Button.setEnabled(enabled);
  }

  /**
   * Must be called before any button, ad or export callback fires, since it assigns the views and
   * listeners they use.
   */
  public void showDialog() {
    dialog = new AlertDialog.Builder(context).create();
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    lp.copyFrom(dialog.getWindow().getAttributes());
    float d = context.getResources().getDisplayMetrics().density;
    // Size in dp scaled by screen density: density 2.0 gives 960 by 520 pixels.
    lp.width = (int) (480 * d);
    lp.height = (int) (260 * d);
    lp.gravity = Gravity.CENTER;
    lp.windowAnimations = R.style.LeftRightDialogAnimation;
    View musicSheet = View.inflate(context, R.layout.dialog_mu_ui_share, null);
    // With both disabled, only the cancel button closes the dialog.
    dialog.setCanceledOnTouchOutside(false);
    dialog.setCancelable(false);
    dialog.setView(musicSheet);
    wavButton = musicSheet.findViewById(R.id.btnWav);
    midiButton = musicSheet.findViewById(R.id.btnMidi);
    proImage = musicSheet.findViewById(R.id.imgpro2);
    // On hms the MIDI button and its pro badge are hidden and the button disabled.
    if (userAccount.mobileService.equals("hms")) {
      midiButton.setEnabled(false);
      midiButton.setVisibility(View.INVISIBLE);
      proImage.setVisibility(View.INVISIBLE);
    }
    mp3Button = musicSheet.findViewById(R.id.btnMp3);
    ImageButton musicButton = musicSheet.findViewById(R.id.btnMusic);//not implemented
    cancelButton = musicSheet.findViewById(R.id.btncancel);
    progressBar = musicSheet.findViewById(R.id.exportProgress);
    statusText = musicSheet.findViewById(R.id.exportText);
    progressBar.setVisibility(View.INVISIBLE);
    progressBar.setMax(100);
    statusText.setVisibility(View.INVISIBLE);
    // Only free users run the connection check; pro users keep hasInternet false, which their
    // click paths never read.
    if (!userAccount.isPro) {
      try {
        // An exception here is swallowed, leaving hasInternet false and no reward listener
        // attached.
        if (ApiUrls.isOnline()) {
          hasInternet = true;
          setupConnectionListener();
        } else {
          hasInternet = false;
          ToastHelper.show(
              (Activity_mc_ui_manual_mode) context,
              context.getString(R.string.nointernet),
              Toast.LENGTH_SHORT,
              false);
        }
      } catch (Exception e) {
      }
      statusText.setText(context.getResources().getString(R.string.exporting));
    }
    setClickListeners();
    // The window is shown while not focusable, the immersive flags are applied to its decor view,
    // and focus is restored afterwards, so showing the dialog does not bring back the hidden
    // system bars.
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    dialog.show();
    dialog.getWindow().setAttributes(lp);
    dialog.getWindow()
        .setBackgroundDrawable(
            new ColorDrawable(Color.TRANSPARENT));
    dialog
        .getWindow()
        .getDecorView()
        .setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
  }
}
