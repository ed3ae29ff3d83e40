package com.bridelin.musiccreator.uinterface.callbacks;

/**
 * The Interface PlaybackListener.
 */
public interface PlaybackListener {

    /**
     * On first.
     */
    void onFirst();

    /**
     * On second.
     *
     * @param position the position
     */
    void onSecond(int position);

    /**
     * On third.
     */
    void onThird();

    /**
     * On fourth.
     */
    void onFourth();

    /**
     * On fifth.
     *
     * @param position the position
     */
    void onFifth(int position);

    /**
     * On sixth.
     *
     * @param position the position
     */
    void onSixth(int position);

    /**
     * On seventh.
     */
    void onSeventh();

    /**
     * On eighth.
     */
    void onEighth();

}
