package app.audio;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import app.MusicUtils;
import app.database.DatabaseManager;
import app.music.model.Channel;
import app.music.model.ChordMelody;
import app.music.model.Instrument;
import app.music.model.Melody;
import app.music.model.MelodyNote;
import app.music.model.Note;
import app.music.model.PlayableItem;
import app.music.model.Rhythm;
import app.music.model.RhythmInstrument;
import app.music.model.RhythmInstrumentChannel;
import app.music.model.RowManager;
import app.music.model.VoiceRecording;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MetronomeRenderer {

    private static final String LOG_TAG = "a";


    private int endIndex = 0;
    private int sampleOffset = 0;
    private int windowSamples = 0;
    private long endTime = 0;
    private long startTime = 0;
    private long totalTime = 0;
    private int currentPos = 0;
    private int frameEnd = 0;
    private int tempo = 0;
    private int startBeat = 0;
    private int sliceBeats = 16;
    private int measureCount = 0;
    private float accentVolume = 0F;
    private boolean stereo = true;

    private int beatDenominator = 0;
    private int beatNumerator = 0;
    private int mode;
    private int samplesPerBeat = 0;
    private double sampleRatio = 0;

    private WaveformCache sampleCache = new WaveformCache();
    private List<Click>[] clicksByPosition;
    private List<Click> overlayClicks;
    private SparseArray<Channel> trackById;
    private SparseArray<RhythmInstrumentChannel> channelById;
    private Instrument source;

    private Context context;
    private boolean prepared;
    private double mixBuffer[];
    private DatabaseManager loader;

    public MetronomeRenderer(Context context, int tempo, int beatNumerator, int beatDenominator, int mode, Instrument clickSource) {
        this.context = context;
        this.beatDenominator = beatDenominator;
        this.tempo = tempo;
        this.beatNumerator = beatNumerator;
        this.mode = mode;
        this.prepared = false;
        // Converts a sample count into time. For mode 4 and beatDenominator 4 this gives
        // 4*60000/(4*5.76E06) ≈ 0.0104 per sample. It depends only on mode and beatDenominator,
        // never on tempo.
        this.sampleRatio = mode * 60 * 1000 / (beatDenominator * 5.76E06);
        this.trackById = new SparseArray<>();
        this.channelById = new SparseArray<>();
        this.source = clickSource;
        this.stereo = true;
        this.loader = new DatabaseManager(context);
        recalculate();
        buildClicks(1600);
    }

    //clear any metronome track from this, and recalc
    private void removeSourceClicks() {
        if (this.source != null && this.clicksByPosition != null) {
            int soundId = this.source.getId();
            // Only the first click with the source's soundId is removed from each position.
            // buildClicks then adds the metronome clicks again.
            for (List<Click> clicks : this.clicksByPosition) {
                if (clicks != null) {
                    Click found = null;
                    for (Click currentClick : clicks) {
                        if (currentClick.soundId == soundId) {
                            found = currentClick;
                            break;
                        }
                    }
                    if (found != null) {
                        clicks.remove(found);
                    }
                }
            }
            buildClicks(1600);
        }
    }

    private void updateEnd(int duration, int position) {
        long newEnd = position + duration;
        if (newEnd > this.endIndex) {
            this.endIndex = (int) newEnd;
        }
        // sampleOffset and endTime follow the furthest end seen so far, because endIndex only
        // ever grows.
        this.sampleOffset = this.endIndex * this.samplesPerBeat;
        this.endTime = this.samplesToTime(this.sampleOffset);
    }

    /*
     * if there is a source rhythm assigned to the metronome, load it here
     */
    private void buildClicks(int maxAlloc) {
        try {
            int ticks = MusicUtils.computeMeasureTicks(mode, beatNumerator, beatDenominator);
            Log.d(LOG_TAG, "adding Metronme to audio beatN=" + this.beatNumerator + " beatD=" + this.beatDenominator + " mode=" + this.mode);
            if (this.source != null) {
                Instrument clickSource = this.source;
                int soundId = clickSource.getId();
                // Audio for a soundId is opened only once. Later calls reuse the cached samples.
                if (this.sampleCache.hasAudioData(soundId)) {
                } else {
                    this.sampleCache.addAudioData(soundId, clickSource.openAudioStream(context, this.loader));
                }
                // The array is replaced only when it is missing or shorter than maxAlloc.
                // Otherwise existing clicks stay and metronome clicks are appended to them.
                if (this.clicksByPosition == null || this.clicksByPosition.length < maxAlloc) {
                    this.clicksByPosition = new ArrayList[maxAlloc];
                }
                // The step ticks/beatNumerator is integer division and must be at least 1, or the
                // loop never advances. Clicks fall on every beat and stop before maxAlloc.
                for (int x = 0; x < maxAlloc; x += (ticks / beatNumerator)) {
                    float volume = 0.1F;
                    // The first beat of each measure (x a multiple of ticks) gets the accent
                    // volume 0.8. Every other beat gets 0.1.
                    if (x % ticks == 0) {
                        volume = 0.8F;
                    }
                    // cueId 9999999 marks a metronome click, so mixClick scales it by accentVolume
                    // instead of a track volume.
                    Click newClick = new Click(soundId, x, this.sampleCache.getLength(soundId), volume, 9999999, 0, this.samplesPerBeat, 2);
                    if (this.clicksByPosition[x] == null) {
                        this.clicksByPosition[x] = new ArrayList<>();
                    }
                    this.clicksByPosition[x].add(newClick);

                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("AudioDataParser", "Error 1");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Log.e(LOG_TAG, "Error loading Metronome");
        }
    }

    public static int computeSamplesPerBeat(int mode, int beatNumerator, int beatDenominator, int tempo) {
        int samplesPerBeat;
        int ticks = MusicUtils.computeMeasureTicks(mode, beatNumerator, beatDenominator);
        // ticks*beatDenominator/4 is integer arithmetic and truncates before the double division.
        // For example, ticks 3 and denominator 2 gives 6/4 = 1. With ticks 16, denominator 4 and
        // tempo 120, the divisor is 1920, so a beat is 12000 samples. A divisor of 0 gives
        // Infinity, which the cast turns into Integer.MAX_VALUE.
        samplesPerBeat = (int) (2.304E07 / (ticks * beatDenominator / 4 * tempo));
        return samplesPerBeat;
    }

    private void mixClick(int length, int offset, Click click) {
        short[] audioSamples = this.sampleCache.getSamples(click.soundId);
        // Tracks are stored under order + 1, so a click's cueId is shifted by one to find its
        // track.
        Channel track = this.trackById.get(click.cueId + 1);
        float volumeMod = 1;
        if (track != null) {
            volumeMod = track.isEffectivelyMuted() ? 0 : track.getVolume();
        } else if (click.cueId == 9999999) {
            volumeMod = this.accentVolume;
        }
        RhythmInstrumentChannel instrumentTrack = this.channelById.get(click.instrumentId);
        float instrumentVolumeMod = 1;
        if (instrumentTrack != null) {
            instrumentVolumeMod = instrumentTrack.isSilenced() ? 0 : instrumentTrack.getVolume();
        }
        final double instrumentVolume = 3.3909454973330214e-05;
        double gain = instrumentVolumeMod * volumeMod * click.volume * instrumentVolume;
        int step = stereo ? 2 : 1;
        // In stereo, index advances two slots per frame and only the even slots of mixBuffer are
        // written. render copies each one into the following odd slot.
        for (int index = 0; index < length; index += step) {
            // Playing state and read offset are recomputed from the absolute frame on every step.
            // Playback therefore depends only on position, not on earlier render calls.
            click.activateAt(offset + index);
            if (click.playing) {
                if (click.readOffset < audioSamples.length) {
                    double sample = click.readSample(audioSamples) * gain;
                    // Two consecutive source samples are averaged into one frame. A stereo frame
                    // consumes two samples, so the source plays through twice as fast per frame as
                    // in mono.
                    if (stereo && click.readOffset < audioSamples.length) {
                        double sample2 = click.readSample(audioSamples) * gain;
                        sample = (sample / 2) + (sample2 / 2);
                    }
                    this.mixBuffer[index] += sample;
                } else {
                    click.readOffset = 0;
                    click.playing = false;
                }
            }
        }
    }

    /**
     * @return the total duration of the measures in this renderer
     */
    public long getTotalTime() {
        return this.totalTime;
    }

    public int getMeasureCount() {
        return measureCount;
    }

    //the number of samples per measure
    public int getSamplesPerMeasure(){
        return this.measureCount * this.samplesPerBeat;
    }

    public int getSamplesPerBeat() {
        return samplesPerBeat;
    }

    /**
     * @return the number of beats in each slice
     */
    public int getSliceBeats() {
        return sliceBeats;
    }

    /**
     * @return the start beat
     */
    public int getStartBeat() {
        return startBeat;
    }

    /**
     * @return the time of the start beat
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @return the sample offset of the start beat
     */
    public int getWindowSamples() {
        return windowSamples;
    }

    /**
     * Converts a float representing a percentage of the measure to position offset of the measure
     *
     * @param position the position of the measure =0 start of the measure, =1 end of the measure
     * @return the offset as time
     */
    public long measureFractionToTime(float position) {
        // The position is truncated to whole beats before it is converted, so fractions within a
        // beat are lost.
        int samples = (int) (this.measureCount * position);
        return (long) (this.sampleRatio * samples * this.samplesPerBeat);
    }

    //convert samples to time
    public long samplesToTime(long samples) {
        return (long) (this.sampleRatio * samples);
    }

    //the bytes in a measure
    public int getMeasureBytes() {
        return getSamplesPerMeasure() * 2;
    }

    //allocate the mix buffer to handle the length of audio
    public void allocateMix(int length) {
        this.mixBuffer = new double[length];
    }

    public void removeClick(Instrument instrument, int position) {
        if (this.clicksByPosition[position] != null) {
            int soundId = instrument.getId();
            Click found = null;
            for (Click currentClick : this.clicksByPosition[position]) {
                if (currentClick.matches(soundId, position)) {
                    found = currentClick;
                    break;
                }
            }
            if (found != null) {
                this.clicksByPosition[position].remove(found);
            }

        }

    }

    //remove all clicks on each beat for the specific cue.
    public void removeCueClicks(RowManager.RowEntry entry) throws Exception {
        if (entry != null) {
            int channel = entry.instrumentId;
            if (this.channelById.get(channel) != null) {
                for (List<Click> clicks : this.clicksByPosition) {
                    Click found = null;
                    if (clicks != null) {
                        for (Click currentClick : clicks) {
                            if (currentClick.cueId == channel) {
                                found = currentClick;
                                break;
                            }
                        }
                        if (found != null) {
                            clicks.remove(found);
                        }
                    }
                }
                this.channelById.remove(channel);
            }
        }
    }

    public void updateSettings(int tempo, int start, int slice, int measures, int mode, int beatNumerator, int beatDenominator) {
        this.tempo = tempo;
        this.startBeat = start;
        this.sliceBeats = slice;
        boolean rebuildRequired = (this.mode != mode) || (this.beatDenominator != beatDenominator) || (this.beatNumerator != beatNumerator);
        //reset clicks and recalc each interval
        this.beatDenominator = beatDenominator;
        this.beatNumerator = beatNumerator;
        this.mode = mode;
        this.measureCount = measures;
        recalculate();
        // The metronome is rebuilt only when the meter or mode changes. A tempo change alone just
        // recalculates.
        if (rebuildRequired) {
            removeSourceClicks();
        }
    }

    //adjust the metronome accent relative to the metronone
    public void setAccentVolume(float level) {
        this.accentVolume = level;
    }

    public void setStereo(boolean nstat){
        this.stereo = nstat;
    }

    /**
     * adjust the measure offset in audio.
     *
     * @param measurePosition the new start position
     */
    public long seek(float measurePosition) {
        //update the start position
        this.startBeat = (int) (measurePosition * this.measureCount);
        recalculate();
        return this.startTime;
    }

    public void loadTracks(Context context, ArrayList<Channel> tracks, int maxAlloc, boolean activeAll) throws Exception {
        // An empty track list leaves all existing clicks and tracks in place.
        if (tracks.size() > 0) {
            this.clicksByPosition = new ArrayList[maxAlloc];
            this.overlayClicks = new ArrayList<>();
            for (Channel currentTrack : tracks) {
                int order = currentTrack.getOrder();
                this.trackById.put(order + 1, currentTrack);
                ArrayList<PlayableItem> musicalElements = currentTrack.getMusicalElements();
                for (PlayableItem currentElement : musicalElements) {
                    addSegment(context, currentElement, order, currentTrack.getInstrumentId(), activeAll);
                }
            }
            buildClicks(maxAlloc);
        }
    }

    /**
     * Adds a track containing a series of chords
     *
     * @param context  the context used to access the sounds
     * @param source   a chord track containing all the parts of a chord sequence.
     * @param position the position in the mixer where this element will start
     */
    public void addChordClicks(Context context, ChordMelody source, int position, int channelId, long instrId) throws Exception {
        updateEnd(source.getDuration(), position);
        List<MelodyNote> notes = source.getNotes();
        for (MelodyNote note : notes) {
            int trackLength = source.getDuration();
            if (note.getPosition() < trackLength) {
                long soundId = source.getInstrument().getItemId();
                if (instrId != 0)
                    soundId = instrId;
                int trackId = note.toPitchCode(soundId);
                int pos = note.getPosition();

                pos += position;
                double volume = 0.50;

                if (!this.sampleCache.hasAudioData(trackId)) {
                    this.sampleCache.addAudioData(trackId, note.openAudioStream(context, soundId, loader));
                }
                double sourceVolume = source.getInstrument().getGain();
                Click newClick = new Click(trackId, pos, this.sampleCache.getLength(trackId), note.getVolume() * volume * sourceVolume, channelId, 0, this.samplesPerBeat, note.getSize());
                // A position beyond the allocated click array throws instead of growing the array.
                if (this.clicksByPosition.length > pos) {
                    if (this.clicksByPosition[pos] == null) {
                        this.clicksByPosition[pos] = new ArrayList<>();
                    }
                    this.clicksByPosition[pos].add(newClick);

                } else {
                    throw new Exception("Error. audio indexes not long enough " + this.clicksByPosition.length + " pos:" + pos);
                }
            }
        }
    }


    //add the notes of a melody
    public void addMelodyClicks(Context context, Melody source, int position, int cueId, long instrId) throws Exception {
        updateEnd(source.getDuration(), position);
        List<MelodyNote> notes = source.getNotes();
        for (MelodyNote note : notes) {
            int trackLength = source.getDuration();
            if (note.getPosition() < trackLength) {
                long soundId = source.getInstrument().getItemId();
                if (instrId != 0)
                    soundId = instrId;
                int trackId = note.toPitchCode(soundId);
                int pos = note.getPosition();
                pos += position;
                double volume = 0.50;
                if (!this.sampleCache.hasAudioData(trackId)) {
                    this.sampleCache.addAudioData(trackId, note.openAudioStream(context, soundId, loader));
                }
                double sourceVolume = source.getInstrument().getGain();
                Click newClick = new Click(trackId, pos, this.sampleCache.getLength(trackId), note.getVolume() * volume * sourceVolume, cueId, 0, this.samplesPerBeat, note.getSize());
                if (this.clicksByPosition.length > pos) {
                    if (this.clicksByPosition[pos] == null) {
                        this.clicksByPosition[pos] = new ArrayList<>();
                    }
                    this.clicksByPosition[pos].add(newClick);

                } else {
                    throw new Exception("Error. audio indexes not long enough " + this.clicksByPosition.length + " pos:" + pos);
                }
            }
        }
    }

    /**
     * create a renderer based on a single track instead of a series of audio elements
     *
     * @param context  the context used to access the sounds
     * @param segment  the element to load
     * @param maxAlloc the maximum position for clicks
     */
    public void loadSegment(Context context, PlayableItem segment, int maxAlloc) throws Exception {
        int elDuration = segment.getDuration();
        // A segment with no duration leaves the existing clicks untouched.
        if (elDuration > 0) {
            this.clicksByPosition = new ArrayList[maxAlloc];
            int elPos = segment.getChannelPosition();
            int elType = segment.getType();
            switch (elType) {
                case 2: // melody
                    Melody melody = (Melody) segment;
                    this.addMelodyClicks(context, melody, elPos, 0, 0);
                    break;
                case 3: // sequence
                    Rhythm sequence = (Rhythm) segment;
                    this.addSequenceClicks(context, sequence, elPos, 0);
                    break;
                case 4: // chord melody
                    ChordMelody chordMelody = (ChordMelody) segment;
                    this.addChordClicks(context, chordMelody, elPos, 0, 0);
                    break;
            }
            buildClicks(maxAlloc);
        }
    }

    public void addSegment(Context context, PlayableItem currentElement, int channelId, long instrId, boolean all) throws Exception {
        int elPos = currentElement.getChannelPosition();
        int elType = currentElement.getType();
        // Element types other than 2 to 5 are ignored without error.
        switch (elType) {
            case 2: // melody
                Melody melody = (Melody) currentElement;
                this.addMelodyClicks(context, melody, elPos,channelId, instrId);
                break;
            case 3: // sequence
                Rhythm sequence = (Rhythm) currentElement;
                this.addSequenceClicks(context, sequence, elPos, channelId);
                break;
            case 5: // recording
                VoiceRecording recording = (VoiceRecording) currentElement;
                this.addSampleTrack(context, recording, elPos, channelId);
                break;
            case 4: // chord melody
                ChordMelody chordMelody = (ChordMelody) currentElement;
                this.addChordClicks(context, chordMelody, elPos, channelId, instrId);
                break;
        }

    }

    /**
     * add a set of audio samples from the segment.  This will trigger obtaining the data if it does not already exist
     *
     * @param context is an Activity or context
     * @param source  is a recording containing the file with the audio data
     */
    public void addSampleTrack(Context context, VoiceRecording source, int position, int cueId) throws Exception {
        if (source.getRecordingFile() != null) {
            updateEnd(source.getDuration(), position);
            double volume = 1.5;
            // Overlay ids are cueId*100 + 10000000 plus the current overlay count. For example,
            // cue 2 with 3 existing overlays gives 10000203. An id already in the cache reuses
            // its cached samples.
            int overlayId = cueId * 100 + 10000000;
            if (this.overlayClicks != null) {
                overlayId = overlayId + this.overlayClicks.size();
            }
            if (!this.sampleCache.hasAudioData(overlayId)) {
                short[] rawData = AudioUtil.readShorts(source.getRecordingFile());
                this.sampleCache.addSamples(overlayId, rawData);
            }
            int duration = this.sampleCache.getLength(overlayId);
            Click newClick = new Click(overlayId, position, duration, volume, cueId, 0, this.samplesPerBeat, 100_000);
            if (this.overlayClicks == null) {
                this.overlayClicks = new ArrayList<>();
            }
            this.overlayClicks.add(newClick);
        }

    }

    //load a drum track from a symbolic sequence of markers in a Sequence format
    public void addSequenceClicks(Context context, Rhythm source, int position, int sequenceId) throws Exception {
        updateEnd(source.getDuration(), position);
        List<RhythmInstrument> notes = source.getNotes();
        for (RhythmInstrument note : notes) {
            int trackLength = source.getDuration();
            if (note.getPosition() < trackLength) {
                long instrument = note.getInstrumentId();
                Instrument instr = source.findInstrument(instrument);

                RhythmInstrumentChannel instrumentTrack = source.findChannel(instrument);
                // The key is instrument + sequenceId*10. For example, instrument 3 in sequence 2
                // gives 23. Keys stay distinct only while instrument ids are below 10.
                int noteSequenceId = (int) instrument + sequenceId * 10;
                this.channelById.put(noteSequenceId, instrumentTrack);

                int trackId = instr.getId();
                int pos = note.getPosition();
                pos += position;
                double volume = 1.0;
                if (!this.sampleCache.hasAudioData(trackId)) {
                    this.sampleCache.addAudioData(trackId, instr.openAudioStream(context, this.loader));
                }
                double sourceVolume = instr.getGain();
                Click newClick = new Click(trackId, pos, this.sampleCache.getLength(trackId), note.getVolume() * volume * sourceVolume, sequenceId, noteSequenceId, this.samplesPerBeat, 3);
                if (this.clicksByPosition.length > pos) {
                    if (this.clicksByPosition[pos] == null) {
                        this.clicksByPosition[pos] = new ArrayList<>();
                    }
                    this.clicksByPosition[pos].add(newClick);

                } else {
                    throw new Exception("Error. audio indexes not long enough " + this.clicksByPosition.length + " pos:" + pos);
                }
            }
        }
    }

    /**
     * add all of the channels of a sequence and replace the existing clicks
     *
     * @param context  the context used to access the sounds
     * @param source   the source drum sequence
     * @param maxAlloc the maximum position for notes
     * @throws Exception
     */
    public void loadSequence(Context context, Rhythm source,  int maxAlloc) throws Exception {
        List<RhythmInstrumentChannel> rowItems = source.getChannels();
        if (rowItems.size()>0){
            this.clicksByPosition = new ArrayList[maxAlloc];
            List<RhythmInstrument> notes = source.getNotes();
            for (RhythmInstrumentChannel currentRow : rowItems) {
                int noteSequenceId = (int) currentRow.getInstrumentId();
                this.channelById.put(noteSequenceId, currentRow);
                Log.d(LOG_TAG,"ic="+currentRow.toString());
                for (RhythmInstrument note : notes) {
                    // Notes at or beyond maxAlloc are skipped here, whereas the add methods throw
                    // for them.
                    if (note.getRowIndex()==noteSequenceId && note.getPosition() < maxAlloc) {
                        Instrument instr = source.findInstrument(note.getInstrumentId());
                        int trackId = instr.getId();
                        int pos = note.getPosition();
                        if (!this.sampleCache.hasAudioData(trackId)) {
                            this.sampleCache.addAudioData(trackId, instr.openAudioStream(context, this.loader));
                        }
                        double sourceVolume = instr.getGain();
                        Click newClick = new Click(trackId, pos, this.sampleCache.getLength(trackId), note.getVolume() * 1.0 * sourceVolume, noteSequenceId, noteSequenceId, this.samplesPerBeat, 3);

                        if (this.clicksByPosition[pos] == null) {
                            this.clicksByPosition[pos] = new ArrayList<>();
                        }
                        this.clicksByPosition[pos].add(newClick);
                    }
                }
            }
            buildClicks(maxAlloc);
        }
    }

    /**
     * add a click when a note or element is added to the editor
     *
     * @param context  the context for accessing audio
     * @param instrument instrument source
     * @param position the position in the measure
     * @param rowIndex the sequence being added
     * @throws Exception
     */
    public void addSoundClick(Context context, Instrument instrument, int position, int rowIndex, float clickVol) throws Exception {
        int trackId = registerSound(context, instrument);
        Click newClick = new Click(trackId, position, this.sampleCache.getLength(trackId), clickVol * 1.0 * instrument.getGain(), rowIndex, rowIndex, this.samplesPerBeat, 3);
        // There is no bounds check here. The position must lie within the current click array, and
        // the array must already exist.
        if (this.clicksByPosition[position] == null) {
            this.clicksByPosition[position] = new ArrayList<>();
        }
        this.clicksByPosition[position].add(newClick);
    }

    public int registerSound(Context context, Instrument instrument) throws Exception {
        int soundId = instrument.getId();
        if (!this.sampleCache.hasAudioData(soundId)) {
            this.sampleCache.addAudioData(soundId, instrument.openAudioStream(context, this.loader));
        }
        return soundId;
    }

    public int registerChannel(Context context, Instrument instrument, RhythmInstrumentChannel trackItem) throws Exception {
        int soundId = instrument.getId();
        if (!this.sampleCache.hasAudioData(soundId)) {
            this.sampleCache.addAudioData(soundId, instrument.openAudioStream(context, this.loader));
        }
        if (trackItem!=null) {
            int rowIndex = (int) trackItem.getInstrumentId();
            if (this.channelById.get(rowIndex) == null) {
                this.channelById.put(rowIndex, trackItem);
            }
        }
        return soundId;
    }

    //register a sound to allow it to be played from the arraylist
    public int registerInstrumentSound(Context context, Note note, Instrument instrument) throws Exception{
        //next create a trackId from the packed note (pitch+octave)
        int trackId =note.toPitchCode(instrument.getItemId());
        if (!this.sampleCache.hasAudioData(trackId)) {
            this.sampleCache.addAudioData(trackId, note.openAudioStream(context,  instrument.getItemId(), this.loader));
        }
        return trackId;
    }

    //add a sample to the sounds using a specific trackId so it can be triggered in the Sequence
    public void addCustomSample(VoiceRecording source) throws Exception {
        if (source.getRecordingFile() != null) {
            double volume = 1.5;
            int overlayId = 9999998;
            // The fixed id 9999998 means only the first custom sample is loaded. Later calls leave
            // the cached one in place.
            if (!this.sampleCache.hasAudioData(overlayId)) {
                if (this.overlayClicks == null) {
                    this.overlayClicks = new ArrayList<>();
                }
                short[] rawData = AudioUtil.readShorts(source.getRecordingFile());
                this.sampleCache.addSamples(overlayId, rawData);
                int duration = this.sampleCache.getLength(overlayId);
                Click newClick = new Click(overlayId, 0, duration, volume, overlayId, 0, this.samplesPerBeat, 100_000);

                this.overlayClicks.add(newClick);
            }
        }
    }

    public void recalculate() {
        this.samplesPerBeat = computeSamplesPerBeat(this.mode, this.beatNumerator, this.beatDenominator, this.tempo);
        windowSamples = this.startBeat * this.samplesPerBeat;
        this.sampleOffset = this.sliceBeats * this.samplesPerBeat;
        this.endTime = this.samplesToTime(this.sampleOffset);
        //the start offset is the position for the first element to occur
        this.startTime = this.samplesToTime(windowSamples);
        this.totalTime = this.samplesToTime(this.measureCount * this.samplesPerBeat);
        this.prepared = false;
    }

    public void prepare(int tempo, int startBeat, int sliceBeats) {
        // Only the first call after recalculate or reset takes effect, because prepared stays true
        // until one of those clears it.
        if (!this.prepared) {
            //only applied once until the next recalculation
            this.tempo = tempo;
            this.startBeat = startBeat;
            this.sliceBeats = sliceBeats;
            this.prepared = true;
        }
    }

    //clear the sources associate with this renderer
    public void reset(boolean resetSamples) {
        if (resetSamples) {
            // Cached audio, and the overlay clicks that play it, are kept unless resetSamples is
            // set, so sounds are not reopened after a plain reset.
            this.sampleCache = new WaveformCache();
            this.overlayClicks = null;
        }
        this.prepared = false;
        this.trackById = new SparseArray<>();
        this.channelById = new SparseArray<>();
        this.clicksByPosition = null;
        // Recalculating before buildClicks lets the new metronome clicks use the current
        // samplesPerBeat.
        recalculate();
        buildClicks(1600);
    }

    /**
     * render the audio values starting at a specified position.  If no click is audible in the range
     * the data is filled with zeros.
     *
     * @param data  a short array representing audio in 16bit signed little-endian
     * @param start the index to start rendering
     * @param count the number of samples to render
     */
    public synchronized void render(short[] data, int start, int count) {
        // samplesPerBeat must be non-zero here, because both beat indexes divide by it.
        this.currentPos = start / this.samplesPerBeat;
        this.frameEnd = (start + count) / this.samplesPerBeat;
        int sliceBeat = (this.frameEnd - this.currentPos);
        // Timing values are recomputed only when the window crosses at least one beat boundary.
        if (sliceBeat > 0) {
            recalculate();
        }

        int mixStart = start;
        int mixCount = count;

        //position of the current beat
        int currentBeat = this.currentPos;
        //the range to use
        int rangeStart = Math.max(currentBeat - 16, 0);
        int rangeEnd = this.frameEnd + 1;
        //clear the mixbuffer based on the size of the allocated audio
        Arrays.fill(this.mixBuffer, 0);
        boolean audio = false;
        //iterate through the elements and add to the output buffer
        if(this.clicksByPosition!=null) {
            for (int currentRange = rangeStart; currentRange < rangeEnd; currentRange++) {

                // Beat indexes past the end of the click array are skipped, not treated as errors.
                if (currentRange < this.clicksByPosition.length && this.clicksByPosition[currentRange] != null) {
                    for (int k = 0; k < this.clicksByPosition[currentRange].size(); k++) {
                        Click clip = this.clicksByPosition[currentRange].get(k);
                        clip.updateFrames(this.samplesPerBeat);
                        if (clip.overlapsWindow(mixStart, mixCount)) {
                            mixClick(mixCount, mixStart, clip);
                            audio = true;
                        }
                    }

                }
            }
        }
        //iterate to add any overlay audio
        if(this.overlayClicks!=null){
            for (Click audClip:this.overlayClicks){
                audClip.updateFrames(this.samplesPerBeat);
                if (audClip.overlapsWindow(mixStart, mixCount)) {
                    mixClick(mixCount, mixStart, audClip);
                    audio = true;
                }
            }
        }
        // When no click overlaps the window, the whole output array is zeroed, including entries
        // beyond count.
        if (!audio) {
            Arrays.fill(data, (short) 0);
        } else {
            int inc = stereo ? 2 :1;
            //convert the up to 32bit back to 16bit for output
            for (int index = 0; index < count; index += inc) {
                // tanh bounds the mix smoothly. The peak is 29490.3*0.95 ≈ 28016, which stays
                // inside the 16-bit range with no hard wrap-around.
                double soft_clip_val = Math.tanh(this.mixBuffer[index] * 0.9) * 29490.3;
                soft_clip_val = soft_clip_val * 0.95;
                data[index] = (short) soft_clip_val;
                // The bound check keeps the right-channel copy inside data when count reaches its
                // last slot.
                if (stereo && (index + 1) < data.length) {
                    data[index + 1] = data[index];
                }

            }

        }
    }

    //get the raw data for plotting
    public short[] getSampleData(int trackId) {
        return this.sampleCache.getSamples(trackId);
    }

    public short[] getScaledSampleData(int trackId, float factor) {
        short[] origData = this.sampleCache.getSamples(trackId);
        // The array returned by the cache is scaled in place, and the cast truncates each result
        // to a short.
        for (int k = 0; k < origData.length; k++) {
            origData[k] = (short) (origData[k] * factor);
        }
        return origData;
    }

    public int getTempo() {
        return tempo;
    }

    //convert a fraction of the measures to a sample position
    public int measureFractionToSamples(float position) {
        return (int) (position * this.measureCount * this.samplesPerBeat);
    }

    public long getEndTime() {
        return endTime;
    }

    public int getSampleOffset() {
        return sampleOffset;
    }


    //state of a sound element in the current play loop
    static class Click {
        public int startFrame;
        public int endFrame;
        public int fadeStart;
        public boolean playing;
        public double fadeFrames;
        public int sampleLength;
        public int soundId;
        public int position;
        public double playbackRate;
        public double volume;
        public int cueId;
        public int instrumentId;
        public int readOffset;

        public Click(int sourceId, int position, int sampleLength, double volume, int targetId, int instrumentId, int samples, double noteLength) {
            this.soundId = sourceId;
            this.position = position;
            this.sampleLength = sampleLength;
            this.volume = volume;
            this.cueId = targetId;
            this.instrumentId = instrumentId;
            playing = false;
            startFrame = 0;
            endFrame = 0;
            fadeStart = 0;
            updateFrames(samples);
            resetTo(samples);
            this.playbackRate = 1;
            //keep the rate at 1 unless the note length is at least 1
            if (noteLength>=1){
                // This equals noteLength. For example, noteLength 2 lets a click sound for up to
                // two beats, while values below 1 keep the rate at 1.
                this.playbackRate = 1+((noteLength)-1);
            }
        }

        public void updateFrames(int samplesPerBeat) {
            //update the start of the audio data that is added
            this.startFrame = this.position * samplesPerBeat;
            //adjust endframe to handle changes in clock for long samples that take longer than a beat
            int newFrames = Math.min((int) (samplesPerBeat * playbackRate), sampleLength);
            this.endFrame = this.startFrame + newFrames;
            // The fade lasts a fifth of a beat, computed with integer division (12000 gives 2400).
            // It ends where the sounding length ends, so fadeStart can be negative for sounds
            // shorter than the fade.
            this.fadeFrames = samplesPerBeat / 5;
            this.fadeStart = newFrames - (int) this.fadeFrames;
        }

        public short readSample(short[] sourceData) {
            short sample = sourceData[this.readOffset];
            this.readOffset++;
            if (this.readOffset > this.fadeStart) {
                //linear decay towards 0 over the fade frames
                double decay = 1 - ((double)(this.readOffset - this.fadeStart)) / this.fadeFrames;
                sample = (short) (sample * decay);
            }
            return sample;
        }

        public boolean overlapsWindow(int start, int count) {
            // A click already playing is always mixed, whatever its frame range.
            if(this.playing){
                return true;
            }
            boolean innerBeat = false;
            // Both ends are inclusive, so a window touching a click's first or last frame still
            // mixes it.
            if (start <= this.endFrame && (start + count) >= this.startFrame) {
                innerBeat = true;
            }
            return innerBeat;
        }

        public boolean matches(int sourceId, int position) {
            return sourceId == this.soundId && position == this.position;
        }

        public void resetTo(int samplesPerBeat) {
            this.readOffset = 0;
            this.playing = false;
            this.updateFrames(samplesPerBeat);
        }

        public void activateAt(int frame) {
            //if the current frame is within the boundaries and not active
            this.playing = false;
            this.readOffset = 0;
            if (frame < this.endFrame && frame>=this.startFrame) {
                this.playing = true;
                this.readOffset = frame-this.startFrame;
            }
        }
    }
}
