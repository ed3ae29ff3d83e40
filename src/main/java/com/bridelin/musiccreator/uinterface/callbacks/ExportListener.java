package com.bridelin.musiccreator.uinterface.callbacks;

import android.net.Uri;

/**
 * The listener interface for receiving export events. The class that is
 * interested in processing a export event implements this interface
 */
public interface ExportListener {

    /**
     * On export.
     *
     * @param includeAudio the include audio
     * @param includeNotes the include notes
     * @param selectedUri  the selected path
     * @param format       the format
     * @param mime         the mime
     * @param qualityLevel the quality level
     */
public void onExport(boolean includeAudio, boolean includeNotes, Uri selectedUri, String format, String mime, int qualityLevel);


    /**
     * On size changed.
     *
     * @param duration the duration
     * @param notes    the notes
     */
    void onSizeChanged(int duration, int notes);

}
