/*
 * Shows the middle tutorial page. Up to three help callouts are placed at coordinates taken from a
 * ContentValues, and the buttons close the tutorial or jump to the first or third page.
 * onCreateView finds the activity's shared ViewPager, the callouts and all three buttons before it
 * calls updateHelp, because updateHelp may hide the forward button; the listeners are bound last.
 * updateHelp branches on the element type. The channel screen places the metronome and instrument
 * callouts, plus the channel-icon callout when there is content. Melody, rhythm and chord screens
 * reuse the instrument callout for a single varita hint.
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

public class InstrumentTutorialFragment extends Fragment {
	
	Button gotItButton;
	ImageButton backButton;
    ImageButton forwardButton;
	int elementType;
	boolean hasContent;
	HelpTutorial instrumentHelp;
	HelpTutorial metronomeHelp;
	HelpTutorial channelIconHelp ;	
	ContentValues contentValues;
	ViewPager viewPager;
	public InstrumentTutorialFragment(ContentValues values){
		contentValues = values;
	}
	
	private void bindButtons(){
		 gotItButton.setOnClickListener(new View.OnClickListener(){
	        	@Override
	            public void onClick(View view) {
	        		((Activity_mc_ui_tutorial)getActivity()).closeTutorial();
	            }
	        });
		  backButton.setOnClickListener(new View.OnClickListener(){
			        	@Override
			            public void onClick(View view) {
			        		// Indexes follow TutorialPagerAdapter's order: 0 is the note page and
			        		// 2 is the bpm page.
			        		viewPager.setCurrentItem(0);
			            }
			        });
		  forwardButton.setOnClickListener(new View.OnClickListener(){
	        	@Override
	            public void onClick(View view) {
	        		viewPager.setCurrentItem(2);
	            }
	        });
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // Inflate the tab layout.
	    View rootView = inflater
	            .inflate(R.layout.tab2_mc_ui_tutorial, container, false);
	    viewPager = (ViewPager) getActivity().findViewById(R.id.view_pager);
	 
	    metronomeHelp = (HelpTutorial)rootView.findViewById(R.id.help1);
	    instrumentHelp = (HelpTutorial)rootView.findViewById(R.id.help2);
	    
	    channelIconHelp = (HelpTutorial)rootView.findViewById(R.id.help3);
	   	gotItButton = (Button)rootView.findViewById(R.id.gotit);
		forwardButton = (ImageButton)rootView.findViewById(R.id.fordward);
		backButton = (ImageButton)rootView.findViewById(R.id.back);
	   // Must come after the button lookups, because for types 2 to 4 updateHelp makes
	   // forwardButton invisible and would hit a null field if it ran first.
	   updateHelp();
	    
	    bindButtons();
	    return rootView;
	}
	
	public void updateHelp(){
		
		// getAsInteger and getAsBoolean return boxed values that are unboxed here, so each key
		// read by the taken branch must be present.
		elementType = contentValues.getAsInteger("elementtype");		
		// element types: 1 = channel screen, 2 = melody, 3 = rhythm, 4 = chord
		if (elementType == 1){
			int horx1 = contentValues.getAsInteger("metrposx");
			int very1 = contentValues.getAsInteger("metrposy");	
			PointF currentPosition1 = new PointF(horx1, very1);
			metronomeHelp.setPosition(currentPosition1);
			int horx = contentValues.getAsInteger("instrposx");
			int very = contentValues.getAsInteger("instrposy");
			PointF currentPosition = new PointF(horx, very);
			instrumentHelp.setPosition(currentPosition);
			hasContent = contentValues.getAsBoolean("hasContent");
			// Without content, the channel-icon callout keeps the text and position from the
			// layout.
			if (hasContent){
				// Aims at the centre of the channel icon using integer division; for example,
				// chiconposx 20 and chiconwidth 48 give 20 + 24 = 44.
				int horx3 = contentValues.getAsInteger("chiconposx") + contentValues.getAsInteger("chiconwidth")/2;
				int very3 = contentValues.getAsInteger("chiconposy") + contentValues.getAsInteger("chiconheight")/2;
				PointF currentPosition3 = new PointF(horx3, very3);
				channelIconHelp.setHelptext(getString(R.string.hlpchannelicon));
				channelIconHelp.setPosition(currentPosition3);
			}
			
		}else if (elementType == 2 ||
				elementType == 4 ||
				elementType == 3){
			// min is the element's short name; it defaults to the melody string, is replaced for
			// chord or rhythm, and is passed into the hlpvaritamel format string.
			String min =getString(R.string.melodyMin);  
			if (elementType == 4)
				min = getString(R.string.chordMin);
			if (elementType == 3)
				min = getString(R.string.rhythmMin);
			// Only the button is hidden; the adapter still holds the bpm page.
			forwardButton.setVisibility(View.INVISIBLE);
			int horx1 = contentValues.getAsInteger("varitaposx");
			int very1 = contentValues.getAsInteger("varitaposy");	
			PointF currentPosition1 = new PointF(horx1, very1);			
			instrumentHelp.setLeftRightOffset(-200);
			instrumentHelp.setTextPosition("top");
			instrumentHelp.setHelpWidth(80);
			instrumentHelp.setHelptext(getString(R.string.hlpvaritamel, min));
			// The callout is anchored at the varita coordinates; for example, varitaposx 300 and
			// varitaposy 120 give (300, 120).
			instrumentHelp.setPosition(currentPosition1);			
		}
		}
	
	public void setPagerAdapter(TutorialPagerAdapter pagerAdapter) {
        
    }
}
