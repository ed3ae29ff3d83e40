/*
 * Plays audio rendered by a MetronomeRenderer through a streaming AudioTrack at 48000 Hz, 16-bit
 * stereo, and sends position events to the registered PositionListeners. startPlayback runs this
 * object on a new thread, and its run calls runPlayback. runPlayback feeds chunks from an
 * AudioRingBuffer into the track until a stop is requested or a pass without looping reaches a
 * wrap point. Pause, stop and seek reach that loop through flags set from other threads. The queue
 * and configure methods forward content and settings to the renderer. playSamples and playSegment
 * play one-off buffers on their own short-lived tracks and threads. runPlayback releases the main
 * track when it ends, so a later playback finds it uninitialized unless reset has built a new one.
 */
package app.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;

import app.AppSettings;
import app.MusicUtils;
import app.media.AudioRingBuffer;
import app.music.model.Composition;
import app.music.model.Instrument;
import app.music.model.Note;
import app.music.model.PlayableItem;
import app.music.model.Rhythm;
import app.music.model.RhythmInstrument;
import app.music.model.RhythmInstrumentChannel;
import app.music.model.RowManager;
import app.music.model.VoiceRecording;

import java.util.ArrayList;
import java.util.List;

public class AudioPlayer implements Runnable {
    private AudioTrack audioTrack;

    /**
     * Events are delivered on the thread that raises them: the playback thread for runPlayback,
     * and the playSamples thread for its started and ended events.
     */
    ArrayList<PositionListener> listeners;
    /**
     * When false, playback ends at the ring buffer's first wrap point; when true, a wrap only
     * raises a loop event.
     */
    private volatile boolean looping;
    /**
     * Set by requestStop from any thread. runPlayback also leaves it true when it returns, so
     * isStopRequested stays true until reset clears it.
     */
    private volatile boolean stopRequested;
    /**
     * True from startPlayback until run returns. stopPlayback waits on it, and playSamples also
     * sets it for the life of its own thread.
     */
    private volatile boolean playing;
    /**
     * The fraction the playback thread passes to the ring buffer on its next pass while
     * seekPending is set.
     */
    private float pendingSeek;
    /**
     * While true, progress and loop events are held back; started, ended and stopped events still
     * go out.
     */
    private boolean eventsSuppressed;
    private volatile boolean pauseRequested;
    /**
     * Counts the wrap points in the current runPlayback; it is reset at the start of each call and
     * sent with each loop event.
     */
    private int loopCount;
    /**
     * Set by seekTo while playing, and cleared by the playback thread once the seek has been
     * applied.
     */
    private boolean seekPending;

    /**
     * Renders all audio; the queue, configure, seek and timing methods all forward to it.
     */
    private MetronomeRenderer engine;
    private AudioRingBuffer sampleBuffer;
    /**
     * Minimum stream buffer in bytes for 48000 Hz 16-bit stereo; runPlayback takes a quarter of it
     * as its chunk size.
     */
    private int minBufferSize;
    private Context context;
    private Thread playbackThread;
    /**
     * Read only when a composition is queued, where it is passed to loadTracks.
     */
    private boolean clickEnabled;
    /**
     * Holds the last playSamples latency value divided by 1000000; getDuration returns it.
     */
    private long lastDuration=0;

    public AudioPlayer(Context context) {
        initialize(context);
    }

    /**
     * Event codes: 0 started, 1 ended, 2 start at, 3 stopped, 4 chunk progress, 5 loop wrap. While
     * events are suppressed, only the progress and loop events are held back.
     */
    private void notifyListeners(long tMod, int byteCursor, int event) {
        // With no listeners nothing is computed, including the fraction in the progress case.
        if (listeners.size() > 0) {
            switch (event) {
                case 2:
                    for (PositionListener listener : listeners) {
                        listener.onStartAt(tMod);
                    }
                    break;
                case 0:
                    for (PositionListener listener : listeners) {
                        listener.onPlaybackStarted();
                    }
                    break;
                case 1:
                    for (PositionListener listener : listeners) {
                        listener.onPlaybackEnded(tMod);
                    }
                    break;
                case 3:
                    for (PositionListener listener : listeners) {
                        listener.onPlaybackStopped(tMod);
                    }
                    break;
                case 4:
                    if (!eventsSuppressed) {
                        // The fraction of the renderer's total time reached, e.g. 1500 of 6000
                        // gives 0.25. Because this is float division, a total of 0 gives infinity
                        // or NaN instead of an exception.
                        float fraction = tMod / (float) engine.getTotalTime();
                        for (PositionListener listener : listeners) {
                            listener.onChunk(tMod, byteCursor, fraction);
                        }
                    }
                    break;
                case 5:
                    if (!eventsSuppressed) {
                        for (PositionListener listener : listeners) {
                            listener.onLoop(tMod, loopCount);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Builds the output track with the minimum buffer size. From API 21 it uses media and music
     * attributes with a generated session; earlier levels use the stream-type constructor and set
     * volume 0.9.
     */
    private void createAudioTrack() {
        minBufferSize = AudioTrack.getMinBufferSize(48000,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        if (Build.VERSION.SDK_INT >= 21) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(48000)
                    .build();

            audioTrack = new AudioTrack(
                    playbackAttributes,
                    audioFormat,
                    minBufferSize,
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);

        } else {
            //noinspection deprecation
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    48000,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize,
                    AudioTrack.MODE_STREAM);

            audioTrack.setVolume(0.9f);
        }
        // setBufferSizeInFrames limits the request to the track's capacity, which for 16-bit
        // stereo is minBufferSize / 4 frames.
        if (Build.VERSION.SDK_INT >= 24) {
            audioTrack.setBufferSizeInFrames(minBufferSize);
        }
    }

    /**
     * Uses instrument item 8 from the database as the renderer's sound and passes null if it fails
     * to load. The saved tempo, beat count, denominator and mode are applied in both cases.
     */
    private void initialize(Context context) {
        this.context = context;
        AppSettings settings = new AppSettings(context);

        Instrument i = new Instrument();
        i.setItemId(8L);
        if(i.loadFromDatabase(context)) {
            engine = new MetronomeRenderer(
                    this.context,
                    settings.bpm,
                    settings.beatCount,
                    settings.beatDenominator,
                    settings.mode, i);

        } else {
            engine = new MetronomeRenderer(
                    this.context,
                    settings.bpm,
                    settings.beatCount,
                    settings.beatDenominator,
                    settings.mode, null);

        }

        // The renderer is set to stereo when the stereoMode setting is false; reset inverts the
        // setting in the same way.
        engine.setStereo(!settings.stereoMode);
        minBufferSize = AudioTrack.getMinBufferSize(48000,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        listeners = new ArrayList<>();
        loopCount = 0;
        looping = false;
        stopRequested = false;
        playing = false;
        pauseRequested = false;
        eventsSuppressed = false;
        seekPending = false;

        createAudioTrack();
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Requests a pause only while playing and returns whether one was requested. Calling it while
     * idle clears any pause still pending.
     */
    public boolean pauseIfPlaying() {
        pauseRequested = false;
        if (playing) {
            pauseRequested = true;
        }
        return pauseRequested;
    }

    /**
     * Streams the renderer's output until a stop or an unlooped wrap, then stops and releases the
     * track. It sends a started event, a progress event for each chunk, a loop event at each wrap,
     * stopped only after a stop request, and ended on every call.
     */
    public void runPlayback() {
        int numberOfSamplesToEncode = 0;
        long ms = 0;
        if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            // A quarter of the minimum byte buffer, e.g. 15360 becomes 3840. The same value sizes
            // both the ring buffer and the renderer's mix allocation.
            int bufferSize = minBufferSize / 4;
            loopCount = 0;
            sampleBuffer = new AudioRingBuffer(bufferSize, 16, engine);
            engine.allocateMix(bufferSize);
            sampleBuffer.writeAll();

            audioTrack.play();
            sampleBuffer.start();
            notifyListeners(engine.getStartTime(),0, 0);
            boolean keepPlaying = true;
            while (true) {
                // while paused nothing is written, but stop and seek requests are still handled
                if (!pauseRequested) {
                    // In stream mode this write blocks until the track has room, which holds the
                    // loop to the playback rate.
                    short[] samples = sampleBuffer.currentBuffer();
                    int amountToCopy = sampleBuffer.currentSize();

                    int buffStart = sampleBuffer.currentOffset();
                    audioTrack.write(samples, 0, amountToCopy);

                    // End position of the chunk just written, e.g. offset 7680 plus 3840 gives
                    // 11520. It is converted to time for the progress event.
                    numberOfSamplesToEncode = buffStart + amountToCopy;
                    sampleBuffer.discardOldest();

                    ms = engine.samplesToTime(numberOfSamplesToEncode);

                    notifyListeners(ms, numberOfSamplesToEncode, 4);
                    // Without looping, the loop still runs the stop and seek checks below before
                    // it exits.
                    if (sampleBuffer.isWrapPoint()) {
                        loopCount++;
                        notifyListeners(ms, numberOfSamplesToEncode, 5);
                        if (!looping) {
                            keepPlaying = false;
                        }
                    }
                }

                // A stop takes priority over a pending seek. The pause flag is cleared so that the
                // player is not left paused.
                if (isStopRequested()) {
                    stopRequested = true;
                    pauseRequested = false;
                    break;
                } else if (seekPending) {
                    sampleBuffer.seek(pendingSeek);
                    seekPending = false;
                }

                if (!keepPlaying) {
                    break;
                }
            }
            sampleBuffer.stop();

            audioTrack.stop();
            audioTrack.release();
            // Stopped goes out only after a requested stop, not when an unlooped pass reaches its
            // end.
            if (stopRequested) {
                notifyListeners(ms,numberOfSamplesToEncode, 3);
            }
            stopRequested = true;
        }
        // Sent on every call, even when the track was unusable and nothing played; in that case
        // the position is 0.
        long dur=engine.samplesToTime(numberOfSamplesToEncode);
        notifyListeners(dur, numberOfSamplesToEncode, 1);
    }

    /**
     * Plays one buffer on a new track in a new thread and sends started and ended events with zero
     * positions around it. That thread sets playing, but it does not check the stop or pause
     * flags.
     */
    public void playSamples(final short[] samples) {
        final int minBufferSizeLocal = AudioTrack.getMinBufferSize(48000,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        AudioTrack playTrackaux = null;
        if (Build.VERSION.SDK_INT >= 21) {
            playTrackaux = new AudioTrack(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    , new AudioFormat.Builder()
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(48000)
                    .build(), minBufferSizeLocal, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        } else {
            playTrackaux = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    48000,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSizeLocal,
                    AudioTrack.MODE_STREAM);
        }

        playTrackaux.setVolume(0.9f);

        final AudioTrack playTrack = playTrackaux;
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                playing=true;
                if (playTrack != null && playTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                    playTrack.play();
                    notifyListeners(0,0, 0);
                    // A blocking stream write returns once all the samples are queued to the
                    // track; lastDuration is then taken from playbackLatency.
                    playTrack.write(samples, 0, samples.length);
                    lastDuration=AudioUtil.playbackLatency(playTrack, samples.length, 48000) / 1000000L;

                    playTrack.stop();
                    playTrack.release();
                    notifyListeners(0,0, 1);
                }
                playing=false;
            }
        });
        thread.start();
    }

    public void playSegment(final int id) {
        playSegmentAtVolume(id, 1.0f);
    }

    /**
     * Plays one stored sample by id on its own track and thread; it sends no events and does not
     * change playing. Unlike playSamples, it always uses the API 21 constructor.
     */
    public void playSegmentAtVolume(final int id, float volume) {
        int minBufferSize = AudioTrack.getMinBufferSize(48000,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        final AudioTrack segmentTrack = new AudioTrack(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                , new AudioFormat.Builder()
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(48000)
                .build(), minBufferSize,AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);

        segmentTrack.setVolume(0.9f);

        // Scaled data is fetched only when the volume differs from 1, so full volume plays the
        // stored samples directly.
        final short[] samples =
                volume != 1.0f ?
                        engine.getScaledSampleData(id, volume)
                        : engine.getSampleData(id);


        final Thread thread = new Thread(new Runnable() {
            public void run() {
                if (segmentTrack != null && segmentTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                    segmentTrack.play();
                    segmentTrack.write(samples, 0, samples.length);
                    segmentTrack.stop();
                    segmentTrack.release();
                }
            }
        });
        thread.start();
    }

    public void removeRowClicks(RowManager.RowEntry row) throws Exception {
        engine.removeCueClicks(row);
    }

    public void removeHit(RhythmInstrument hit, Instrument sound) throws Exception {
        engine.removeClick(sound, hit.getPosition());
    }

    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Clears a pending pause while playing and returns true, which lets the playback loop write
     * again. Otherwise it returns false and changes nothing.
     */
    public boolean consumePause() {
        if (playing && pauseRequested) {
            pauseRequested = false;
            return !pauseRequested;
        }
        return false;
    }

    /**
     * Prints the settings to standard output, then passes them to the renderer in a different
     * order: tempo and beats first, then mode and metre.
     */
    public void configure(int bpm, int mode, int beatCount,
                          int beatDenominator, int startBeat, int endBeat, int totalBeats) {

        System.out.println("bpm:" + bpm + "mode:" + mode + "metricDiv:" + beatCount + "/" + beatDenominator
                + " playbackStart:" + startBeat + "playbackEnd:" + endBeat + "maxPlayback:" + totalBeats);

        engine.updateSettings(bpm, startBeat, endBeat, totalBeats, mode, beatCount, beatDenominator);
    }

    public void configureFrom(AppSettings settings, int startBeat, int endBeat, int totalBeats) {
        configure(
                settings.bpm,
                settings.mode,
                settings.beatCount,
                settings.beatDenominator,
                startBeat, endBeat, totalBeats);
    }

    /**
     * Looping prepares the renderer over its slice beats, and no looping over its whole measure
     * count; the current tempo and start beat are kept in both cases.
     */
    public void setLooping(boolean loop) {
        looping = loop;
        int totalBeats = loop ? engine.getSliceBeats() : engine.getMeasureCount();
        engine.prepare(engine.getTempo(), engine.getStartBeat(), totalBeats);
    }

    public void setSoundOn(boolean b) {
        if (b) {
            engine.setAccentVolume(1.0f);
        } else {
            engine.setAccentVolume(0.0f);
        }
    }

    public void setClickEnabled(boolean b) {
        clickEnabled = b;
    }

    /**
     * Synchronized so that two callers cannot interleave creating and starting the thread field.
     */
    public synchronized void startPlayback() {
        playbackThread = new Thread(this);
        // Set before the thread runs, so a stop that comes at once still finds it playing.
        playing = true;
        playbackThread.start();
    }

    /**
     * Requests a stop, then busy-waits on the calling thread until run clears playing, so it
     * returns only after the playback loop has ended and the track is released. If no playback
     * thread is alive, it does nothing.
     */
    public void stopPlayback() {
        if (playbackThread != null && playbackThread.isAlive()) {
            if (playing) {
                requestStop();
            }
            while (playing) {
            }
            playbackThread = null;
            pauseRequested = false;
        }
    }

    public long timeAt(float fraction) {
        return engine.measureFractionToTime(fraction);
    }

    public void queueItem(Instrument sound) throws Exception {
        engine.registerSound(context, sound);
    }

    public void queueItemWith(Instrument newSound, RhythmInstrumentChannel channel) throws Exception {
        engine.registerChannel(context, newSound, channel);
    }

    /**
     * Registers the sounds in list order; an exception stops the loop and leaves the earlier
     * sounds registered.
     */
    public void queueAll(List<Instrument> sounds) throws Exception {
        for (Instrument sound : sounds) {
            queueItem(sound);
        }
    }

    /**
     * Registers the same instrument once for each note, in array order.
     */
    public void queueRange(Note[] sounds, Instrument sound) throws Exception {
        for (Note note : sounds) {
            engine.registerInstrumentSound(context, note, sound);
        }
    }

    public void queueAudioFile(Composition composition, int maxPosition) throws Exception {
        engine.loadTracks(context, composition.getChannels(), maxPosition, clickEnabled);
    }

    /**
     * Chooses by type code: 1 is cast to Composition and loaded as tracks, 5 is cast to
     * VoiceRecording and added as a custom sample, and any other code is loaded as a segment. A
     * cast throws ClassCastException if the code does not match the object's class.
     */
    public void queueElement(PlayableItem item, int maxPosition) throws Exception {
        if (item.getType() == 1) {
            queueAudioFile((Composition)item, maxPosition);
        } else if (item.getType() == 5) {
            VoiceRecording sound = (VoiceRecording)item;
            engine.addCustomSample(sound);
        } else {
            engine.loadSegment(context, item, maxPosition);
        }
    }

    public void queueTrack(RhythmInstrument track, Instrument sound) throws Exception {
        engine.addSoundClick(
                this.context,
                sound,
                track.getPosition(),
                track.getRowIndex(),
                (float) track.getVolume());
    }

    public void addListener(PositionListener listener) {
        listeners.add(listener);
    }

    public void queueSegment(Rhythm segment, int maxPosition) throws Exception {
        engine.loadSequence(context, segment, maxPosition);
    }

    public void requestStop() {
        stopRequested = true;
    }

    /**
     * Also turns progress and loop events back on.
     */
    public void setPlaybackRange(int tempo, int startBeat, int endBeat) {
        eventsSuppressed = false;
        engine.prepare(tempo, startBeat, endBeat);
    }

    /**
     * While playing, the seek is queued for the playback thread, and the returned time is computed
     * from the fraction alone. When idle, the renderer seeks at once and its own result is
     * returned. Two seeks within one chunk keep only the last fraction.
     */
    public long seekTo(float fraction) {
        if (playing) {
            pendingSeek = fraction;
            seekPending = true;
            return engine.measureFractionToTime(fraction);
        }
        return engine.seek(fraction);

    }

    /**
     * Clears the playback flags, resets the renderer, applies the stereo setting again and builds
     * a new track to replace the one runPlayback released. pauseRequested, seekPending and the
     * listeners are left as they are.
     */
    public void reset(boolean clearClips) {
        looping = false;
        stopRequested = false;
        playing = false;
        loopCount = 0;
        eventsSuppressed = false;
        engine.reset(clearClips);
        AppSettings settings = new AppSettings(context);
        engine.setStereo(!settings.stereoMode);
        createAudioTrack();
    }

    public MetronomeRenderer getEngine() {
        return engine;
    }

    public int getMeasureCount() {
        return engine.getMeasureCount();
    }

    /**
     * Raises the thread to audio priority and keeps playing true until runPlayback returns;
     * stopPlayback waits for that.
     */
    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        playing = true;
        runPlayback();
        playing = false;
    }

    public long getDuration() {
        return lastDuration;
    }

    public boolean isClickEnabled() {
        return clickEnabled;
    }

    public String getDurationText() {
        return MusicUtils.formatDuration(engine.getEndTime());
    }


    public long getTotalLength() {
        return engine.getEndTime();
    }

    public boolean isStopRequested(){
        return stopRequested;
    }

    public boolean isPauseRequested(){
        return pauseRequested;
    }
}
