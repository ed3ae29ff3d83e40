/*
 * Supplies three fixed pages to a pager: gender, tone and song fragments, titled from TITLES. It
 * keeps references to the fragments it hands out, and release uses the song fragment's reference
 * to stop playback and cancel composing.
 */
package com.bridelin.musiccreator.uinterface.composition;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.AppSettings;

/**
 * Adapter for the tab fragments.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * Its length sets the page count and positions index it for titles, so valid positions are
     * 0–2.
     */
    private static final String[] TITLES = new String[]{"TAB1", "TAB2", "TAB3"};
    InstantGenderFragment firstTab;
    InstantToneFragment secondTab;
    InstantSongFragment thirdTab;

    public TabPagerAdapter(Context context, FragmentManager fm, AppSettings config) {
        super(fm);
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    @Override
    public Fragment getItem(int currentTab ) {
        Fragment fragment = null;
        // Builds a new fragment on each call; a position outside 0–2 returns null.
        switch (currentTab) {
            case 0:
                fragment = new InstantGenderFragment();
                firstTab = ((InstantGenderFragment) fragment);
                break;
            case 1:
                fragment = new InstantToneFragment();
                secondTab = ((InstantToneFragment) fragment);
                break;
            case 2:
                fragment = new InstantSongFragment();
                thirdTab = ((InstantSongFragment) fragment);
                break;

        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The parent may return a fragment restored by the FragmentManager without calling
        // getItem, so thirdTab is refreshed here to point at the instance actually shown.
        Object item = super.instantiateItem(container, position);
        if (item instanceof InstantSongFragment) {
            thirdTab = (InstantSongFragment) item;
        }
        return item;
    }

    /**
     * Stops the song tab's playback and any composition in progress.
     */
    public void release() {

        // thirdTab stays null until the song page has been created, in which case release does
        // nothing.
        if (thirdTab != null) {
            thirdTab.stopPlayback();
            thirdTab.cancelCompose();
        }
    }
}
