package com.bridelin.musiccreator.uinterface.composition;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.n;

import app.AppSettings;

/**
 * Adapter for the tab fragments.
 */
public class TabPagerAdapter extends n {

    /**
     * Fixed tab count and titles; position must be 0 to 2.
     */
    private static final String[] TITLES = new String[]{"TAB1", "TAB2", "TAB3"};
    InstantGenderFragment firstTab;
    InstantToneFragment secondTab;
    AudioDecoder thirdTab;

    /**
     * Context and config are ignored.
     */
    public TabPagerAdapter(Context context, FragmentManager fm, AppSettings config) {
        super(fm);
    }

    @Override
    public int c() {
        return TITLES.length;
    }

    @Override
    public CharSequence e(int position) {
        return TITLES[position];
    }

    @Override
    public Fragment p(int currentTab ) {
        Fragment fragment = null;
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
                fragment = new AudioDecoder();
                thirdTab = ((AudioDecoder) fragment);
                break;

        }
        return fragment;
    }

    /**
     * Only the third tab is refreshed, and only after it has been created.
     */
    public void refreshFragments() {

        if (thirdTab != null) {
            thirdTab.reloadData();
            thirdTab.updateViews();
        }
    }
}
