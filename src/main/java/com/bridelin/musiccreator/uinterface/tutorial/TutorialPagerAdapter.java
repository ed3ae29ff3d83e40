/*
 * Supplies the tutorial's three pages to a ViewPager in the order note, instrument, bpm, and
 * builds each page with the same ContentValues of screen coordinates. The pages' back and forward
 * buttons jump to fixed indices, so reordering the cases here means changing those indices too.
 */
package com.bridelin.musiccreator.uinterface.tutorial;

import android.content.ContentValues;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class TutorialPagerAdapter extends FragmentPagerAdapter {

    /** The Constant TAB_TITLES. */
    private static final String[] TAB_TITLES = new String[]{"TAB1", "TAB2", "TAB3"};
    
    /** The values. */
    ContentValues values;
    
    /** The chord fragment. */
    InstrumentTutorialFragment chordFragment;
    
    /** The bpm fragment. */
    BpmTutorialFragment bpmFragment;
    
    /** The note fragment. */
    NoteTutorialFragment noteFragment;

    /**
     * Instantiates a new tutorial pager adapter.
     *
     * @param context the context
     * @param fm      the fm
     * @param values  the values
     */
    public TutorialPagerAdapter(Context context, FragmentManager fm, ContentValues values) {
        super(fm);
        this.values = values;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions beyond 2 throw ArrayIndexOutOfBoundsException; getCount keeps the pager within
        // that range.
        return TAB_TITLES[position];
    }

    @Override
    public Fragment getItem(int i) {
    	// Each call builds a new fragment and overwrites the matching field, so each field holds
    	// only the latest instance for its page.
    	switch (i) {
            case 0:
            	noteFragment = new NoteTutorialFragment(values);
            	noteFragment.setPagerAdapter(this);
                return noteFragment;
            case 1:
            	chordFragment = new InstrumentTutorialFragment(values);
            	chordFragment.setPagerAdapter(this);
                return chordFragment;
            case 2:
            	bpmFragment = new BpmTutorialFragment(values);
            	bpmFragment.setPagerAdapter(this);
                return bpmFragment;            
        }
        return null;
    }  
  
    @Override
    public int getCount() {
        // Must match the three cases in getItem and the length of TAB_TITLES.
        return 3;
    }
}
