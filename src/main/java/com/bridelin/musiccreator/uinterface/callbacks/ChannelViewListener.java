package com.bridelin.musiccreator.uinterface.callbacks;

import com.bridelin.musiccreator.uinterface.musiccreator.ChannelView;
import com.bridelin.musiccreator.uinterface.musiccreator.MusicalSquareView;

/**
 * The listener interface for receiving channelView events. The class that is interested in processing a channelView
 * event implements this interface.
 */
public interface ChannelViewListener {

    /**
     * On channel moved.
     *
     * @param channel the channel
     * @param offset  the offset
     */
    void onChannelMoved(ChannelView channel, int offset);

    /**
     * On channel resized.
     *
     * @param channel the channel
     * @param step    the step
     */
    void onChannelResized(ChannelView channel, int step);

    /**
     * On channel toggled.
     *
     * @param channel the channel
     * @param on      the on
     */
    void onChannelToggled(ChannelView channel, boolean on);

    /**
     * On channel selected.
     *
     * @param musicalSquareView the channel view
     * @param channel           the channel
     */
    void onChannelSelected(MusicalSquareView musicalSquareView, ChannelView channel);

    /**
     * On channel dragged.
     *
     * @param musicalSquareView the square view
     * @param channelView       the channel
     * @param rms               the rms
     * @param lms               the lms
     */
    void onChannelDragged(MusicalSquareView musicalSquareView, ChannelView channelView, int rms, int lms);

}
