/*
 * Drives the voice-recording editor: it inflates its layout, owns one AudioPlayer and one
 * AudioRecorder, and registers itself as the listener for both. Player progress comes back through
 * onChunk, onPlaybackStarted, onLoop and onPlaybackEnded, and captured audio comes back through
 * writeSamples, writeBytes and flush. Each of these hands its view work to the UI thread.
 * initialize must run first, because it creates the VoiceRecording and loads the Composition that
 * most methods read. resumeRecording prepares a new take, startPlayback plays it against the
 * composition or the click, and saveRecording or saveMusicalElement stores it.
 */
package com.bridelin.musiccreator.uinterface.recording;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.AppSettings;
import app.MusicUtils;
import app.audio.AudioPlayer;
import app.audio.AudioRecorder;
import app.audio.AudioUtil;
import app.audio.ByteSink;
import app.audio.PositionListener;
import app.media.StorageHelper;
import app.music.model.Composition;
import app.music.model.PlayableItem;
import app.music.model.Scale;
import app.music.model.VoiceRecording;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.Activity_mc_ui_sound_recorder;
import com.bridelin.musiccreator.uinterface.common.components.ToastHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RecordingMainEditor extends ConstraintLayout implements PositionListener, ByteSink {

    private static final String logTag = RecordingMainEditor.class.getSimpleName();


    /**
     * When true, playback and isRecordingAllowed include the loaded composition. The radio group
     * listener and selectIndependentRecording keep it in step with the two buttons.
     */
    boolean playCurrentComposition = true;

    /**
     * Created once in the constructor with this view as its listener; isCaptureActive checks it
     * for null before use.
     */
    private AudioRecorder recorder;
    private AudioPlayer player;
    Context context;
    private SoundWaveView waveView;

    SeekBar playSeeker;
    private RadioGroup radioGroup;
    private RadioButton recordAlongButton;
    private RadioButton recordIndependentButton;

    /**
     * Set by initialize. While it is null, the UI-thread callbacks post nothing and the
     * first-layout refresh is skipped.
     */
    Activity_mc_ui_sound_recorder recorderActivity;

    private HorizontalScrollView scrollView;

    TextView recordingCounterText;
    TextView recMessageText;
    TextView currentTimeText;
    TextView endTimeText;
    ImageView recIcon;
    TextView availableSizeText;
    /**
     * Created from the context in the constructor, then replaced by the activity's settings in
     * initialize; refreshUiComponents configures the player from it.
     */
    AppSettings recordingConfig;
    /**
     * Backing track loaded in initialize when a composition id above 0 is given; it stays null
     * otherwise.
     */
    private Composition composition;
    /**
     * Assigned only in initialize, always as a new VoiceRecording, which is why other methods cast
     * it. It is null before initialize runs.
     */
    private PlayableItem musicalElement;



    /**
     * Start position passed to the player and target of the horizontal scroll; initialize resets
     * it to 0.
     */
    int scrollOffset = 0;
    /**
     * Playback span passed to the player. initialize sets it to 64 and then to the composition
     * end, and refreshUiComponents and startPlayback recompute it.
     */
    int totalLength = 0;
    /**
     * Display width in pixels, which the wave view also uses as its drawing width.
     */
    int screenWidth = 0;


    public RecordingMainEditor(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.custom_sr_recording_editor, this);
        this.context = context;

        recordingConfig = new AppSettings(context);

        scrollView = findViewById(R.id.waveformScroll);
        scrollView.setHorizontalScrollBarEnabled(true);

        playSeeker = findViewById(R.id.playSeeker);
        // The seek bar is a disabled progress display on a 0..100 scale, and onChunk drives it.
        playSeeker.setMax(100);
        playSeeker.setEnabled(false);

        recordAlongButton = findViewById(R.id.recordAlongComposition);
        recordIndependentButton = findViewById(R.id.recordIndependentSound);
        radioGroup = findViewById(R.id.radioGroup);

        // Keeps playCurrentComposition in step with the selected button. A cleared selection (-1)
        // leaves the flag unchanged.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId != -1) {
                    // switch on RadioButton ID's
                    switch (checkedId) {
                        case R.id.recordAlongComposition:
                            playCurrentComposition = true;
                            break;
                        case R.id.recordIndependentSound:
                            playCurrentComposition = false;
                            break;
                        default:
                            Log.v(logTag, "Huh?");
                            break;
                    }
                } else {
                    // The user has cleared the selection
                    Log.v(logTag, "Choices cleared!");
                }

            }
        });

        availableSizeText = findViewById(R.id.tvAvailableSizeMessage);

        currentTimeText = findViewById(R.id.tvCurrentTime);

        recordingCounterText = findViewById(R.id.tvRecordingCounter);
        recordingCounterText.setVisibility(INVISIBLE);
        currentTimeText.setText("00:00");
        endTimeText = findViewById(R.id.tvEndTime);
        endTimeText.setText("00:00");
        recMessageText = findViewById(R.id.recMessage);
        recMessageText.setText("");
        recIcon = findViewById(R.id.recIcon);
        recIcon.setVisibility(INVISIBLE);
        // Starting tint of the record icon; toggleRecordIcon alternates it with white.
        iconColor = ContextCompat.getColor(this.context, R.color.reddark);
        recIcon.setColorFilter(iconColor);

        waveView = findViewById(R.id.soundWaveView);


        player = new AudioPlayer(getContext());

        // Player events come back through the PositionListener methods of this class.
        player.addListener(this);





        recorder = new AudioRecorder(getContext(), recordingConfig);
        // The recorder reports captured data back to this view.
        recorder.setListener(this);

        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        Point size = new Point();
        // The full display width is used because this view has not been measured yet during
        // construction.
        d.getSize(size);

        screenWidth = size.x;
        waveView.setParentWidth(screenWidth);

        updateAvailableSpace();
        // The listener removes itself, so this runs once after the first layout pass. It refreshes
        // only if initialize has already set the activity, since refreshUiComponents casts the
        // VoiceRecording that initialize creates.
        this.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        RecordingMainEditor.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        if (recorderActivity != null) {
                            refreshUiComponents();
                        }
                    }
                });

    }


    private void sendRecorderStartCommand() {
        // Code 1 is what the activity receives when playback ends with no capture running.
        recorderActivity.resetControls(1);
    }


    /**
     * Recomputes the playback span from the recording and the composition, then shows it as the
     * end time. Example: a recording of 40 and a composition of 96 with record-along on give a
     * span of 96. With no file and no composition the span stays 64, but the end time reads
     * 00:00:00 because nothing is playable.
     */
    private void refreshUiComponents() {
        try {

            boolean anyAction = false;
            int length = 64;

            int fullLength = 64;
            if (((VoiceRecording)musicalElement).hasFile())
            {
                anyAction = true;
                // The player is first configured with a provisional length of 64 so that its
                // engine can report samples per beat. That value becomes the recording's block
                // size before the recording's duration is read.
                player.configureFrom(recordingConfig, 0, fullLength, length);

                int wavePixelLength = player.getEngine().getSamplesPerBeat();
                ((VoiceRecording)musicalElement).setBlockSize(wavePixelLength);

                length = musicalElement.getDuration();
                updateWaveform();
            }
            int pitchLength = 0;
            if (composition != null && !composition.isEmpty() && playCurrentComposition) {
                anyAction = true;
                totalLength = Math.max(totalLength, composition.getDuration());
                pitchLength = composition.getDuration();
            }

            fullLength = Math.max(pitchLength, length);
            // This overwrites the max taken above. totalLength ends as the larger of the
            // composition duration and the recording length, which is 64 when there is no file.
            totalLength = fullLength;

            player.configureFrom(recordingConfig, 0, fullLength, totalLength);


            if (anyAction) {
                endTimeText.setText(player.getDurationText());
            } else {
                endTimeText.setText("00:00:00");
            }


        } catch (Exception e) {
            // Failures are reported to Crashlytics under the custom key value "Error 5" and are
            // not rethrown.
            FirebaseCrashlytics.getInstance().setCustomKey("RecordingMainEditor", "Error 5");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(logTag, "Error refreshing ui components: " + e.getMessage());
            e.printStackTrace();
        }
    }




    public void updatePlaybackPosition(int newPosition) {
        if (player != null) {
            player.setPlaybackRange(newPosition, scrollOffset, musicalElement.getDuration());
        }
    }

    public void setRecordingCounter(String text) {
        recordingCounterText.setText(text);
    }

    /**
     * Deletes the current recording file so a new take can replace it. resumeRecording calls this
     * before the recorder prepares a new file.
     */
    public void prepareElementSave() {
        if (musicalElement != null) {
            ((VoiceRecording)musicalElement).deleteFile();
        }
    }

    /**
     * Forces recording without the composition and disables the record-along button so it cannot
     * be picked again. initialize calls this when no usable composition exists.
     */
    public void selectIndependentRecording() {
        playCurrentComposition = false;
        recordAlongButton.setChecked(false);
        recordAlongButton.setEnabled(false);
        recordIndependentButton.setChecked(true);
    }


    /**
     * A recording that already has a file is always playable. Otherwise playback needs
     * record-along mode and a non-empty composition, and the composition is read only when the
     * flag is true.
     */
    public boolean isRecordingAllowed() {
        if (isElementRecording()) return true;

        return playCurrentComposition && (!composition.isEmpty());
    }

    public boolean isElementRecording() {
        return ((VoiceRecording)musicalElement).hasFile();
    }

    public boolean isPlaybackActive() {
        if (player != null) return player.isPlaying();

        return false;
    }

    public boolean isCaptureActive() {
        if (recorder != null) return recorder.isRecording();
        return false;
    }



    /**
     * Callback that turns the click off, sends code 11 to the activity, hides the recording
     * indicators, and refreshes the span and the free-space text on the UI thread.
     */
    @Override
    public void start() {
        player.setClickEnabled(false);
        if (recorderActivity != null) {
            recorderActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recorderActivity.resetControls(11);

                    refreshUiComponents();
                    recIcon.setVisibility(INVISIBLE);
                    recMessageText.setText("");
                    updateAvailableSpace();
                }
            });
        }
    }

    /**
     * Reads the whole recording file and redraws it in one pass; nothing is drawn when there is no
     * file.
     */
    public void updateWaveform() {
        if (recorderActivity != null) {
            recorderActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (((VoiceRecording)musicalElement).hasFile()) {
                        short[] samples = AudioUtil.readShorts(((VoiceRecording) musicalElement).getRecordingFile());
                        waveView.setSamples(samples);
                    }

                }
            });
        }
    }


    public int getElementType() {
        return musicalElement.getType();
    }

    public PlayableItem getMusicalElement() {
        return musicalElement;
    }

    public boolean getPlayCurrentComposition() {return playCurrentComposition;}


    public String getRecordingAuthor() {
        return musicalElement.getAuthor();
    }

    public String getRecordingName() {
        return musicalElement.getName();
    }

    @Override
    public void onChunk(final long ms, int chunkSize, final float fraction) {
        if (recorderActivity != null) {
            recorderActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // fraction is mapped onto the seek bar's 0..100 scale; for example 0.25
                    // becomes 25.
                    playSeeker.setProgress((int) (fraction * 100.0f));
                    recorderActivity.updateTimeText(ms);
                }
            });
        }
    }




    /**
     * Returns 1 when a pending pause request is consumed, 2 when a running player is paused now,
     * and 0 otherwise. A pause request that consumePause rejects yields 0 without trying
     * pauseIfPlaying.
     */
    public int getPlaybackState() {
        if (player.isPlaying() && player.isPauseRequested()) {
            if (player.consumePause()) {
                return 1;
            }
        } else if (player.isPlaying() && player.pauseIfPlaying()) {
            return 2;
        }

        return 0;
    }


    /**
     * Returns false with no changes if the player is already running. With playable content it
     * queues the composition in record-along mode and, unless the click is on, the existing
     * recording, then plays from scrollOffset for totalLength. Without content it either shows a
     * toast and returns false, or, when the click is on, plays a click-only run of length 1600.
     */
    public boolean startPlayback(int bpm, int mode, int beatCount, int beatDenominator, boolean recording) throws Exception {


        if (player != null && player.isPlaying()) return false;


        if (isRecordingAllowed()) {

            musicalElement.setBpm(bpm);

            player.reset(true);
            refreshUiComponents();
            if (composition != null) {
                // Replaces the span that refreshUiComponents computed with the composition end.
                totalLength = composition.getEnd();
            }

            if (playCurrentComposition) {
                player.queueAudioFile(composition, composition.getEnd());
            }

            // resumeRecording turns the click on, so while a new take is being recorded the old
            // recording is not queued.
            if (!player.isClickEnabled()) {
                totalLength = Math.max(totalLength, musicalElement.getDuration());
                player.queueElement((VoiceRecording)musicalElement,
                        musicalElement.getDuration());
            }


            player.configure(bpm, mode, beatCount, beatDenominator, scrollOffset, totalLength, totalLength);
            player.startPlayback();


            return true;
        }

        else if (!player.isClickEnabled()) {
            ToastHelper.show(this.recorderActivity, getContext().getString(R.string.noplayablecontent), Toast.LENGTH_SHORT, true);
            return false;
        }

        player.reset(true);
        player.configure(bpm, mode, beatCount, beatDenominator, scrollOffset, 1600, 1600);
        player.startPlayback();


        return true;
    }


    /**
     * Order matters here: any running capture is stopped before the old file is deleted and the
     * recorder prepares a new one. Turning the click on makes the next startPlayback leave the old
     * recording out, and startWave clears the drawn waveform. Returns false, after reporting to
     * Crashlytics, if preparation throws.
     */
    public boolean resumeRecording() {
        stopCapture();
        try {

            prepareElementSave();
            File file = recorder.prepare();
            ((VoiceRecording)musicalElement).setRecordingFile(file);

            player.setClickEnabled(true);
            waveView.startWave();

            recMessageText.setText(context.getResources().getString(R.string.recording_play_message) + "...");
            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("RecordingMainEditor", "Error 6");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Log.e(logTag, "Error preparing recording: "  + e.getMessage());
            return false;
        }
    }

    public void scrollToPosition() {
        if (recorderActivity != null) {
            recorderActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(scrollOffset, scrollView.getScrollY());
                }
            });
        }
    }

    /**
     * With createNew the item id is set to 0 before insert, and the datetime string becomes both
     * the date and the name. Returns insert's result, or false if insert throws.
     */
    public boolean saveRecording(String datetime, String author, int bpm, boolean hidden, boolean createNew) {
        if (createNew) {
            musicalElement.setItemId(0);
        }
        musicalElement.setHidden(hidden);
        musicalElement.setDatetime(datetime);
        musicalElement.setName(datetime);

        musicalElement.setAuthor(author);
        musicalElement.setBpm(bpm);
        musicalElement.setDownloaded(true);
        try {
            return musicalElement.insert(context, null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("RecordingMainEditor", "Error 1");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(logTag, "Error guardando elemento musical " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }


    public void setElementPreview(Scale scale) {

    }


    /**
     * Must run before the other methods: it creates the VoiceRecording and sets the activity used
     * by every UI-thread callback. A failed element load only shows a toast and keeps the empty
     * recording. A composition id of 0 or less switches to independent recording.
     */
    public void initialize(Activity_mc_ui_sound_recorder aThis, AppSettings config,
                           int musicalElementId, int compositionId) {


        this.recorderActivity = aThis;
        this.recordingConfig = config;

        musicalElement = new VoiceRecording();
        scrollOffset = 0;
        totalLength = 64;
        if (musicalElementId > 0) {

            ((VoiceRecording) musicalElement).setBlockSize(totalLength);


            try {
                // The block size starts at the default length of 64 until refreshUiComponents sets
                // it from the player's samples per beat.
                musicalElement.setItemId(musicalElementId);
                boolean result = musicalElement.load(getContext(), null);


                if (result) {
                    recorderActivity.bindElement(musicalElement);


                }
                else {
                    ToastHelper.show(recorderActivity, getContext().getString(R.string.error_loading_musical_element), Toast.LENGTH_SHORT, true);
                }
            } catch (Exception e) {

                FirebaseCrashlytics.getInstance().setCustomKey("RecordingMainEditor", "Error 3");
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(logTag, "Error loading musical element in recording Editor");
                e.printStackTrace();
                ToastHelper.show(recorderActivity, getContext().getString(R.string.error_loading_musical_element), Toast.LENGTH_SHORT, true);
            }
        }

        if (compositionId > 0) {



            try {
                // The Composition object exists before loading, so composition is non-null even
                // when the load fails or throws.
                composition = new Composition();
                composition.setItemId(compositionId);
                boolean res = composition.loadFromDb(context, null);
                if (res) {
                    if (composition.isEmpty()) {
                        // If the composition is empty, only independent recording is offered.
                        // The same check runs again after removeRecording, because that call
                        // can change the outcome.
                        selectIndependentRecording();
                    } else {

                        if (composition.hasRecording(musicalElementId)) {
                            // The element being edited is taken out of the loaded composition, so
                            // the backing track played along does not include it.
                            composition.removeRecording(musicalElementId);
                        }
                        if (composition.isEmpty()) {
                            selectIndependentRecording();
                        } else {
                            totalLength = composition.getEnd();
                            // The player span and the end time now cover the whole composition.
                            player.configureFrom(recordingConfig, 0, totalLength, totalLength);

                            endTimeText.setText(player.getDurationText());
                        }
                    }
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().setCustomKey("RecordingMainEditor", "Error 4");
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(logTag, "Error loading current composition");
                e.printStackTrace();
            }
        }
        else {
            selectIndependentRecording();
        }

        // Runs after both loads, whatever their outcome, to set the span and the end time.
        refreshUiComponents();
    }

    /**
     * Field initialisers run before the constructor body, so the constructor replaces this 0 with
     * dark red before the icon is first tinted.
     */
    int iconColor = 0;

    public void startCapture() {
        if (recorder != null) {
            recorder.startCapture();
        }
    }

    /**
     * The conversion and drawing run on the UI thread because they touch views; the context must
     * be an Activity.
     */
    @Override
    public void writeSamples(byte[] frameSamples, int byteCount, long elapsedTime) {

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each 16-bit little-endian sample takes 2 bytes, so 3200 bytes become 1600 shorts;
                // an odd count drops the last byte.
                short[] pcm = new short[byteCount / 2];
                ByteBuffer.wrap(frameSamples, 0, byteCount)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer()
                        .get(pcm);

                waveView.appendSamples(pcm);
                // During playback onChunk already updates the time text from the player, so the
                // recorder's elapsed time is shown only when nothing is playing.
                if (!player.isPlaying()) {
                    recorderActivity.updateTimeText(elapsedTime);
                }
            }
        });
    }


    public void stopPlayback() {
        if (player != null) {
            player.stopPlayback();
        }

    }

    @Override
    public void onPlaybackStopped(long ms) {
     if (recorderActivity != null) {
            recorderActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity receives code 3 when playback is stopped.
                    recorderActivity.resetControls(3);
                }
            });
        }
    }

    /**
     * resumeRecording calls this before deleting and replacing the recording file.
     */
    public void stopCapture() {


        if (recorder != null) {
            recorder.stopAndJoin();
        }
    }

    @Override
    public void onPlaybackEnded(long ms) {
        // isCaptureActive() is read twice: when capture is idle the start command is posted, and
        // when it is active it is stopped instead.
        if (recorderActivity != null && !isCaptureActive()) {
            recorderActivity.runOnUiThread(this::sendRecorderStartCommand);
        }
        if (isCaptureActive()) stopCapture();

        // Turning the click off makes the next startPlayback queue the recorded element again.
        player.setClickEnabled(false);

    }

    public void setRecordingCounterVisible(boolean visible) {
        if (visible)
            recordingCounterText.setVisibility(VISIBLE);
        else
            recordingCounterText.setVisibility(INVISIBLE);
    }



    private int writeCount = 0;

    @Override
    public void writeBytes(byte[] outputData, int byteCount) {
        // blink the record icon every 15 chunks
        writeCount += 1;
        if (writeCount > 14) {
            writeCount = 0;
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toggleRecordIcon();
                }
            });
        }

    }

    public void setMetronomeOn(boolean on) {
        if (player != null)
            player.setSoundOn(on);
    }


    @Override
    public void stop() {

    }

    @Override
    public void onStartAt(long ms) {
    }

    @Override
    public void onLoop(final long elapms, int pos) {
        // Each loop jumps the scroll back to scrollOffset without animation, unlike
        // scrollToPosition.
        scrollView.scrollTo(scrollOffset, scrollView.getScrollY());

    }

    /**
     * Alternates the tint between dark red and white by comparing it with the current colour.
     * writeBytes calls this on every 15th chunk so the icon blinks.
     */
    public void toggleRecordIcon() {
        if (iconColor == ContextCompat.getColor(context, R.color.reddark)) {
            iconColor = ContextCompat.getColor(context, R.color.white);
        } else {
            iconColor = ContextCompat.getColor(context, R.color.reddark);
        }
        recIcon.setColorFilter(iconColor);
    }

    @Override
    public void onPlaybackStarted() {
        scrollToPosition();
        // When playback starts during a capture, the recorder marks the point where playback
        // began.
        if (recorder != null && recorder.isRecording()) {
            recorder.markStart();
        }
    }

    public void updateAvailableSpace() {
        long availableMB = StorageHelper.availableMegabytes(context);

        // Estimated recording time for the free space, assuming 1,536,000 bits per second (for
        // example 44.1 kHz-class 16-bit stereo). 1 MB is 8*1024 kbit, so 150 MB gives
        // 1000*150*8192/1536000 = 800 (integer division), times 1000 = 800000 ms, which is 800 s.
        long availableMillis =
                (long)(1000L * availableMB * 8 * 1024 / 1536000L * 1000f);
        // Shows the free megabytes followed by the estimated recording time in parentheses.
        String text = context.getResources().getString(R.string.available_space_to_record) + " " +
                availableMB + "MB (" + MusicUtils.formatTime(availableMillis, false) + ")";
        availableSizeText.setText(text);
    }

    /**
     * Updates the element already stored, unlike saveRecording, which inserts. Returns false if
     * the update throws.
     */
    public boolean saveMusicalElement() {
        boolean result = false;
        try {
            result = musicalElement.update(context, null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("RecordingMainEditor", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(logTag, "Error guardando elemento musical " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Shows the recording icon and message once the recorder flushes; start() hides them again.
     */
    @Override
    public void flush() {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recIcon.setVisibility(VISIBLE);
                recMessageText.setText(context.getResources().getString(R.string.recording_in_action) + "...");
            }
        });
    }
}
