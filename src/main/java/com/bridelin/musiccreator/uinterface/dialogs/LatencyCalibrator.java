/*
 * Measures audio round-trip latency by playing a short tone while recording and finding where the
 * tone starts in the recording. It averages eleven runs and puts the result in a picker that the
 * user can adjust and save into the settings. The start button begins a chain: startMeasurement
 * opens a recording and plays the tone, and onPlaybackStarted marks the recorder's start.
 * onPlaybackEnded waits 400 ms on the main thread, stops the recorder and calls processRecording.
 * That either starts the next run or, after the eleventh, computes the average. show must run
 * first, because it creates every view these methods touch.
 */
package com.bridelin.musiccreator.uinterface.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bridelin.musiccreator.R;

import app.AppSettings;
import app.audio.AudioPlayer;
import app.audio.AudioRecorder;
import app.audio.AudioUtil;
import app.audio.PositionListener;

import java.io.File;
import java.util.Objects;

public class LatencyCalibrator  implements PositionListener {

    private static final String TAG = "d";
    private Context context;
    private AlertDialog dialog;
    private ImageButton backButton;
    private  Button startButton, saveButton;
    private LinearLayout parentLayout;
    private AudioPlayer player;
    /**
     * Interleaved stereo tone: 8000 shorts hold 4000 left and right frame pairs.
     */
    private short[] toneBuffer;
    private  ImageView waitAnim;
    AnimatedVectorDrawable animatedDrawable;
    Drawable drawable;
    private TextView latencyText;
    /**
     * One slot per run; index 0 is filled but averageLatency reads only indices 1 to 10.
     */
    private float[] measures;
    /**
     * Index of the current run, 0 to 10; it goes back to 0 after the eleventh run.
     */
    private int tryCount;
    private AudioRecorder recorder;
    private  File recordFile;
    private AppSettings settings;
    private  NumberPicker picker;


    public LatencyCalibrator(Context context, AppSettings settings)
    {
        this.context = context;
        player = new AudioPlayer(context);
        recorder = new AudioRecorder(context,settings);
        player.addListener(this);
        toneBuffer = new short[8000];
        measures = new float[11];
        this.settings = settings;
        int volterciomedio = 1000;
        int volultimotercio = 1000;
        tryCount = 0;

        for (int i = 0; i < toneBuffer.length/2; i++) {
            // A 392.63 Hz sine at 95 percent of full scale, with the phase step computed for 48000
            // Hz; at that rate the 4000 frames last about 83 ms.
            double value = 0.95d * Short.MAX_VALUE * Math.sin((2 * Math.PI * i * 392.63f) / 48000);

            // fade out the last samples of the tone
            if (i > (toneBuffer.length/2) - volterciomedio) {
                // With 4000 frames and a 1000-frame fade, frames 3001 to 3999 are scaled by a
                // factor that starts at 1000/1000 and drops one thousandth per frame, reaching
                // 2/1000 on the last frame.
                value = (value *volultimotercio) / volterciomedio;
                volultimotercio--;
            }
             toneBuffer[2 * i] = (short) value;                   // left channel
             toneBuffer[2 * i + 1] = (short) value;                   // right channel

        }
    }
    private void bindListeners()
    {

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops any earlier playback or capture before a new series of eleven runs begins.
                releaseAudio();
                 latencyText.setText(context.getString(R.string.measuring_latency));
                setWaiting(true);
                // Buttons stay disabled until processRecording finishes the eleventh run, so a
                // series cannot be restarted, left or saved halfway.
                setButtonsEnabled(false);
                startMeasurement();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseAudio();
                dialog.dismiss();
                parentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.transparente));
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseAudio();
                // Saves the picker value, which is either the measured average or a value the user
                // set by hand.
                settings.setLatencyValue(picker.getValue());
                settings.setLatencyMeasured(true);
                dialog.dismiss();
                parentLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.transparente));
            }
        });

    }


    private void onDialogShown(DialogInterface dialog) {
        View decor = this.dialog.getWindow().getDecorView();
    }

    public void setWaiting(boolean on) {
        if (on) {
            waitAnim.setVisibility(View.VISIBLE);

            if (drawable instanceof AnimatedVectorDrawable) {
                animatedDrawable.start();
            }
        } else {
            waitAnim.setVisibility(View.GONE);

            // animatedDrawable is assigned in show, so this needs show to have run first.
            if (animatedDrawable.isRunning()) {
                animatedDrawable.stop();
            }
        }
    }

    /**
     * Averages runs 1 to 10. Run 1 always counts; each later run counts only if it lies within 50
     * ms of the last counted run, which then becomes the new reference. For example, with runs 1
     * to 4 at 100, 105, 300 and 110 ms, 300 is dropped for being 195 from 105, and 110 counts. If
     * fewer than 5 of the 10 runs count, 1.0 is returned.
     */
    public float averageLatency() {
        float sum = 0;

        int numfiable = measures.length-1;
        int trustMeasured = 1;
        for (int i = 1; i < measures.length; i++) {
            if(i>1 && Math.abs(measures[i] - measures[trustMeasured]) < 50) {
                Log.d(TAG,"Measure["+i+"]: "+measures[i]);
                //ignora error muy grande en primera medicion, pero cuenta para el potomedio a partir de la segunda
                sum += measures[i];
                trustMeasured=i;
            } else if (i==1){
                Log.d(TAG,"Measure["+i+"]: "+measures[i]);

                sum += measures[i];
            }else{//ignora error muy grande en primera medicion, pero no cuenta para el potomedio a partir de la segunda
                Log.d(TAG,"Measure not included["+i+"]: "+measures[i]);
                numfiable--;
            }
        }
        if(numfiable<5)//no hay suficientes medidas: devuelev valor por defecto
            return 1.0f;
        return sum / (numfiable);
    }

    /**
     * Each call stores one measure at index tryCount and then starts the next run. The eleven runs
     * therefore form a chain: onPlaybackEnded, then processRecording, then startMeasurement.
     */
    public synchronized void processRecording()
    {
        // Used only in the log line; the stored measure comes from the recording alone.
        long outlatency = player.getDuration();

        short[] samples2=AudioUtil.readSamples(recordFile,true);//leo desde inicio a fin a short

        int i = 0;

        // Looks for the first sample above 100 that starts six samples of one sign with strictly
        // growing magnitude, taken as the tone's onset.
        for(i=0;i<samples2.length-6;i++) {
            short value = (short) Math.abs(samples2[i]);
            short value2 = (short) Math.abs(samples2[i+1]);
            short value3 = (short) Math.abs(samples2[i+2]);
            short value4 = (short) Math.abs(samples2[i+3]);
            short value5 = (short) Math.abs(samples2[i+4]);
            short value6 = (short) Math.abs(samples2[i+5]);

            boolean gradualIncrement = value < value2 && samples2[i]*samples2[i+1]>0;
            gradualIncrement =   gradualIncrement && value2 < value3 && samples2[i+1]*samples2[i+2]>0;
            gradualIncrement =   gradualIncrement && value3 < value4 && samples2[i+2]*samples2[i+3]>0;
            gradualIncrement =   gradualIncrement && value4 < value5 && samples2[i+3]*samples2[i+4]>0;
            gradualIncrement =   gradualIncrement && value5 < value6 && samples2[i+4]*samples2[i+5]>0;

            // The test is on the signed value, so only a positive-going onset can match.
            if (samples2[i] > 100) {
                Log.d(TAG,"Threshold pass Sample i="+i+ " data: "+samples2[i]);

                if (gradualIncrement) {
                    // Some sample is loud enough
                    Log.d(TAG, "NOn Zerothreshold found in i=" + i + " data: "+samples2[i]);
                    break;
                }
            }
        }
        // no rising sample found: count as zero
        if (i >= samples2.length - 6) {
            // i also ends up 0 when the recording holds fewer than seven samples, since the loop
            // then never runs.
            i = 0;
        }
         // Converts a sample index to milliseconds at 48000 samples per second: an onset at sample
         // 4800 gives 100 ms.
         float samplelatency = (i*1000f)/48000f;

        Log.d(TAG, "Round trip latency_ms=" + samplelatency + "ms,  outLatency=" + outlatency + "ms sum="+(outlatency+samplelatency));
        measures[tryCount]=samplelatency;
        // Each run records into a fresh file from recorder.prepare, so the file is deleted once it
        // has been measured.
        recordFile.delete();
        recordFile=null;
        tryCount++;
        Log.d(TAG, "try number "+tryCount);

        if(tryCount<11)
        {
                    Log.d(TAG, "record andplay call");
                    // The next run starts from inside this callback, so the chain goes on without
                    // user input until the eleventh run.
                    startMeasurement();
        }
        else
        {
            tryCount = 0;
            Log.d(TAG, "reset trynumber: "+tryCount);

            float lat = averageLatency();
            setWaiting(false);
            Log.d(TAG, "All latency measures completed: "+lat);
            // Only averages strictly between 20 and 400 are accepted, matching the picker's range;
            // the 1.0 fallback from averageLatency always lands in the failure branch.
            if(lat>20 && lat<400)
            {
                // Truncates toward zero, so 123.9 ms becomes 123.
                picker.setValue((int)lat);
                Log.d(TAG, "Latency make sense: "+lat);

                latencyText.setText(context.getString(R.string.latency_measure_success)+" "+lat+"ms");

            }
            else
            {
                latencyText.setText(context.getString(R.string.latency_measure_fail));

            }
            setButtonsEnabled(true);
         }

    }

    public synchronized void startMeasurement()
    {
        try {
            recordFile = recorder.prepare();
            recorder.setTrimStart(false);
            recorder.startCapture();
            // Capture is started before playback, so the tone's onset falls inside the recording.
            player.playSamples(toneBuffer);

        } catch (Exception e) {
            // Errors are only logged here.
            Log.e(TAG, "Error al iniciar medida de latencia. " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onPlaybackEnded(final long offset) {
        // The delayed task runs on the main thread, which processRecording needs because it
        // updates views; the 400 ms delay lets capture go on after playback has ended.
        final Handler handler = new Handler(Looper.getMainLooper());
         handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recorder.stopAndJoin();
                processRecording();

            }
        }, 400);
    }

    public void setButtonsEnabled(boolean enabled)
    {
        startButton.setEnabled(enabled);
        backButton.setEnabled(enabled);
        saveButton.setEnabled(enabled);
    }

    /**
     * The recorder's start is marked when playback reports that it has started.
     */
    @Override
    public void onPlaybackStarted() {
        recorder.markStart();
    }

    public void show(LinearLayout parentLayout)
    {
        this.parentLayout = parentLayout;
        dialog = new AlertDialog.Builder(context).create();
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
        float scale = context.getResources().getDisplayMetrics().density;
        wlp.width = (int) (520.0F * scale);
        wlp.height = (int) (320.0F * scale);
        wlp.gravity = Gravity.CENTER;
        wlp.windowAnimations = R.style.LeftRightDialogAnimation;
        View view = View.inflate(context, R.layout.dialog_sr_ui_latency_calibrator, null);
        // Touches outside and the back key are ignored, so the dialog closes only through its back
        // and save buttons, each of which stops audio first.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setView(view);
        dialog.setOnShowListener((dialog) -> {
            onDialogShown(dialog);
        });

         startButton = view.findViewById(R.id.btnstart);
        backButton = view.findViewById(R.id.btnback);
        saveButton = view.findViewById(R.id.btnsave);
        waitAnim = (ImageView) view.findViewById(R.id.waitanim);
        picker = (NumberPicker) view.findViewById(R.id.numberPicker);

        // The same 20 to 400 ms range that processRecording accepts for a measured average.
        picker.setMinValue(20);
        picker.setMaxValue(400);
        int latencyValue = settings.latencyValue;
        picker.setValue(latencyValue);

        this.drawable = waitAnim.getDrawable();
        // The wait image's drawable must be an AnimatedVectorDrawable, because it is cast here and
        // setWaiting relies on it.
        this.animatedDrawable = (AnimatedVectorDrawable)this.drawable;
        setWaiting(false);

        latencyText = view.findViewById(R.id.latency_result_text);
        bindListeners();

        // Shown unfocusable so the immersive flags are set before the window takes focus; the flag
        // is cleared after show.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // 520 by 320 dp scaled by density; at density 2.0 this is 1040 by 640 pixels.
        Objects.requireNonNull(dialog.getWindow()).setAttributes(wlp);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Stops playback and capture; used before a new series and before the dialog closes.
     */
    public void releaseAudio() {
        if (player != null) {
            player.stopPlayback();
        }
        if (recorder != null) {
           recorder.stopAndJoin();
        }
    }

    /**
     * The remaining position callbacks play no part in the measurement and are left empty.
     */
    @Override
    public void onStartAt(final long offset) {
    }

    @Override
    public void onChunk(long totalFrames, int chunkSizeFrames, final float leftPeak) {
    }

    @Override
    public void onPlaybackStopped(final long offset) {
    }

    @Override
    public void onLoop(long totalBytes, int chunkSizeBytes) {

    }
}
