package com.bridelin.musiccreator.uinterface.callbacks;

import app.music.model.Note;
import app.music.model.Scale;

/**
 * The listener interface for receiving track events. The class that is interested in processing a track event
 * implements this interface.
 */
public interface TrackListener {

    /**
     * On track changed.
     *
     * @param selected   the selected
     * @param scale      the scale
     * @param eNote      the e note
     * @param position   the position
     * @param numSteps   the num steps
     */
    void onTrackChanged(int selected, Scale scale, Note eNote, int position, int numSteps);

    /**
     * On track done.
     */
    void onTrackDone();

}
