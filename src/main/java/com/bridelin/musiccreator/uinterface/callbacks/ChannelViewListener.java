package com.bridelin.musiccreator.uinterface.callbacks;

import com.bridelin.musiccreator.uinterface.musiccreator.ChannelView;
import com.bridelin.musiccreator.uinterface.musiccreator.MusicalSquareView;

/**
 * The listener interface for receiving channelView events. The class that is interested in processing a channelView
 * event implements this interface.
 */
public interface ChannelViewListener {

    /**
     * The row icon was tapped.
     *
     * @param channel the channel
     * @param rowId   the row id
     */
    void onRowIconClicked(ChannelView channel, int rowId);

    /**
     * An empty place of the row was tapped.
     *
     * @param channel  the channel
     * @param position the tapped position
     */
    void onEmptyPlaceTapped(ChannelView channel, int position);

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
     * @param touchX            the touch point's x
     * @param touchY            the touch point's y
     */
    void onChannelDragged(MusicalSquareView musicalSquareView, ChannelView channelView, int touchX, int touchY);

}
