/*
 * Shows the third tutorial page: it places two help callouts at screen coordinates passed in a
 * ContentValues, and it wires one button that closes the tutorial and one that goes back a page.
 * onCreateView inflates the layout, finds the activity's shared ViewPager, looks up the callouts
 * and positions them through updateHelp, then finds and binds the buttons. The values map comes in
 * through the constructor and is read only when the view is created.
 */
package com.bridelin.musiccreator.uinterface.tutorial;

import android.content.ContentValues;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.Activity_mc_ui_tutorial;
import com.bridelin.musiccreator.uinterface.common.components.HelpTutorial;

/**
 * The Class BpmTutorialFragment.
 */
public class BpmTutorialFragment extends Fragment {
	
	/** The got it button. */
	Button gotItButton;
	
	/** The back button. */
	ImageButton backButton;
	
	/** The element type. */
	int elementType;
	
	/** The varita help. */
	HelpTutorial varitaHelp;
	
	/** The bpm help. */
	HelpTutorial bpmHelp;
	
	/** The content values. */
	ContentValues contentValues;
	
	/** The view pager. */
	 ViewPager viewPager;
	
	/**
	 * Instantiates a new bpm tutorial fragment.
	 *
	 * @param values the values
	 */
	public BpmTutorialFragment(ContentValues values){
		contentValues = values;
	}
	
	/**
	 * Bind buttons.
	 */
	private void bindButtons(){
		 // Works only while the host activity is an Activity_mc_ui_tutorial; any other host makes
		 // the cast fail.
		 gotItButton.setOnClickListener(new View.OnClickListener(){
	        	@Override
	            public void onClick(View view) {
	        		((Activity_mc_ui_tutorial)getActivity()).closeTutorial();
	            }
	        });
		  backButton.setOnClickListener(new View.OnClickListener(){
	        	@Override
	            public void onClick(View view) {
	        		// Index 1 is the instrument page in TutorialPagerAdapter's order, so this
	        		// steps one page back.
	        		viewPager.setCurrentItem(1);
	            }
	        });
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // Inflate the tab layout.
	    View rootView = inflater
	            .inflate(R.layout.tab3_mc_ui_tutorial, container, false);
	    // The pager lives in the activity's layout, not in this fragment's, so it is found through
	    // getActivity.
	    viewPager = (ViewPager) getActivity().findViewById(R.id.view_pager);
	    
	    varitaHelp = (HelpTutorial)rootView.findViewById(R.id.help1);
	    bpmHelp = (HelpTutorial)rootView.findViewById(R.id.help2);
	    // Runs after both callouts are found, because updateHelp positions them directly.
	    updateHelp();
	    gotItButton = (Button)rootView.findViewById(R.id.gotit);
	    backButton = (ImageButton)rootView.findViewById(R.id.back);
	    bindButtons();
	    return rootView;
	}
	
	/**
	 * Update help.
	 */
	public void updateHelp(){
		
		// getAsInteger returns a boxed value that is unboxed to int, so every key read for the
		// chosen type must be present or a NullPointerException follows.
		elementType = contentValues.getAsInteger("elementtype");		
		// element types: 1 = channel screen, 2 = melody
		if (elementType == 1){
			int horx = contentValues.getAsInteger("varitaposx");
			int very = contentValues.getAsInteger("varitaposy");	
			PointF currentPosition = new PointF(horx, very);
			// The callout points at the raw varitapos values; for example, 300 and 120 give the
			// point (300, 120).
			varitaHelp.setPosition(currentPosition);
			int horx1 = contentValues.getAsInteger("bpmposx");
			int very1 = contentValues.getAsInteger("bpmposy");			
			PointF currentPosition1 = new PointF(horx1, very1);
			bpmHelp.setPosition(currentPosition1);		
		}else if (elementType == 2){
			int horx = contentValues.getAsInteger("varitaposx");
			int very = contentValues.getAsInteger("varitaposy");	
			PointF currentPosition = new PointF(horx, very);
		}		
		}
	
	public void setPagerAdapter(TutorialPagerAdapter pagerAdapter) {
      
    }

}
