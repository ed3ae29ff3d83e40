package com.bridelin.musiccreator;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridelin.musiccreator.uinterface.Activity_mc_ui_welcome;

import app.net.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part for the README's start command: Robolectric stands in for the device. It launches
 * the app's launcher, prints the texts on the screen and writes target/screen.png (open dialogs
 * included). Not a test: surefire runs it only when named, `-Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w820dp-h480dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The host's services: MediaStore's "media" provider, which Robolectric lacks.
        com.android.providers.media.MediaProvider.register();
        // The host's microphone: a quiet 440 Hz tone, 48 kHz mono 16-bit, delivered in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long n;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Two bytes per sample, low byte first. An odd trailing byte is left unwritten. n
                // lives across reads, so the tone stays continuous between buffers.
                for (int i = 0; i + 1 < sizeInBytes; i += 2, n++) {
                    // Amplitude 3000 out of a 16-bit range of 32767, under a tenth of full scale.
                    short v = (short) (3000 * Math.sin(2 * Math.PI * 440 * n / 48000.0));
                    audioData[offsetInBytes + i] = (byte) v;
                    audioData[offsetInBytes + i + 1] = (byte) (v >> 8);
                }
                // 48000 samples × 2 bytes is 96 bytes per millisecond, so a 9600-byte read sleeps
                // 100 ms and the data arrives at real-time speed.
                SystemClock.sleep(sizeInBytes / 96);
                return sizeInBytes;
            }
        });
        // The host's storage: Robolectric's StatFs reports no free space.
        File data = RuntimeEnvironment.getApplication().getFilesDir();
        // registerStats takes int counts, so the block count is capped at Integer.MAX_VALUE on
        // large disks.
        int blocks = (int) Math.min(Integer.MAX_VALUE, data.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(data, blocks, blocks, blocks);
        // The content server stand-in, on this machine; the app reads its address from the settings.
        ContentServer server = ContentServer.start();
        // Committed before the activity is built, so the app reads this address at startup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("contentServerUrl", server.getUrl()).commit();
        Activity_mc_ui_welcome activity = Robolectric.buildActivity(Activity_mc_ui_welcome.class).setup().get();
        // Runs the work the launch posted, such as opening dialogs, before the screen is drawn.
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        printTexts(screen);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown-dialogs list keeps dialogs that have since been dismissed.
            if (!dialog.isShowing()) continue;
            View window = dialog.getWindow().getDecorView();
            printTexts(window);
            int[] at = new int[2];
            // Each dialog is drawn at its on-screen offset over the activity, so the image matches
            // what a user would see.
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
        server.stop();
    }

    private static void printTexts(View view) {
        // Empty or hidden text is skipped. Only ViewGroups are walked further.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
