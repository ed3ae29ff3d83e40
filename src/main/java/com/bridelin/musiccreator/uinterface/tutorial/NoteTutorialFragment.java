/*
 * Shows the first tutorial page. It places a note callout over the channel area and, depending on
 * the element type, either a zoom callout or a save callout, all at coordinates taken from a
 * ContentValues. onCreateView finds the activity's ViewPager and the three callouts, runs
 * updateHelp, then finds and binds the close and forward buttons. updateHelp first works out the
 * note callout's point, then sets the texts and the second callout for each type. It sets the note
 * callout's position last, so every element type gets it.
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

public class NoteTutorialFragment extends Fragment {
	
	Button gotItButton;
    ImageButton forwardButton;
	int elementType;
	boolean hasContent;
	HelpTutorial noteHelp;
	HelpTutorial saveHelp;
	HelpTutorial zoomHelp;
	ContentValues contentValues;
	ViewPager viewPager;
	public NoteTutorialFragment(ContentValues values){
		contentValues = values;
	}	
	
	private void bindButtons(){
		 gotItButton.setOnClickListener(new View.OnClickListener(){
	        	@Override
	            public void onClick(View view) {
	        		((Activity_mc_ui_tutorial)getActivity()).closeTutorial();
	            }
	        });
		 forwardButton.setOnClickListener(new View.OnClickListener(){
	        	@Override
	            public void onClick(View view) {
	        		// Index 1 is InstrumentTutorialFragment in the adapter's order.
	        		viewPager.setCurrentItem(1);
	            }
	        });
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // Inflate the tab layout.
	    View rootView = inflater
	            .inflate(R.layout.tab1_mc_ui_tutorial, container, false);
	    // requireActivity throws if the fragment is not attached, rather than returning null.
	    viewPager = (ViewPager) requireActivity().findViewById(R.id.view_pager);
   
	   noteHelp = (HelpTutorial)rootView.findViewById(R.id.help1);
	   saveHelp = (HelpTutorial)rootView.findViewById(R.id.help2);
	   zoomHelp = (HelpTutorial)rootView.findViewById(R.id.help3);
	   // Runs before the buttons are looked up; this order works only while updateHelp touches
	   // nothing but the callouts.
	   updateHelp(); 
	   gotItButton = (Button)rootView.findViewById(R.id.gotit);
	   forwardButton = (ImageButton)rootView.findViewById(R.id.fordward);
	   bindButtons();
	    return rootView;
	}
	
	public void updateHelp(){
		// The boxed values are unboxed, so hasContent and every coordinate key used below must be
		// present.
		hasContent = contentValues.getAsBoolean("hasContent");
		elementType = contentValues.getAsInteger("elementtype");
		// Without content the note callout sits a fifth of the way into the channel row; with
		// content it sits at the middle. For example, chposx 100 and chwidth 500 give x 200 or
		// 350, and chposy 40 with chheight 60 gives y 70.
		int horx = contentValues.getAsInteger("chposx") + contentValues.getAsInteger("chwidth")/5;
		if (hasContent)
			horx = contentValues.getAsInteger("chposx") + contentValues.getAsInteger("chwidth")/2;
		int very = contentValues.getAsInteger("chposy") + contentValues.getAsInteger("chheight")/2;
		PointF currentPosition = new PointF(horx,very);
    	
		// element types: 1 = channel screen, 2 = melody, 3 = rhythm, 4 = chord
		if (elementType == 1){
			// Counts from the channel's right edge, chposx + chwidth; for example, chposx 100 and
			// chwidth 1000 give 650 without content and 1650 with it.
			int horx1 = contentValues.getAsInteger("chposx") + contentValues.getAsInteger("chwidth")-450;
			if (hasContent){
				// With content, the note callout shows two strings joined by a newline.
				noteHelp.setHelptext(getString(R.string.hlpHasContent)+'\n'+getString(R.string.hlpblankspace));
				horx1 = contentValues.getAsInteger("chposx") + contentValues.getAsInteger("chwidth")+550;
			}
			int very1 = contentValues.getAsInteger("chposy") + contentValues.getAsInteger("chheight")/2;
			PointF currentPosition1 = new PointF(horx1, very1);
			zoomHelp.setHelptext(getString(R.string.hlpzoom));		
			zoomHelp.setPosition(currentPosition1);
		}else if (elementType == 2){
			// The melody, chord and rhythm branches differ only in the string used for min and in
			// the note text (rhythm uses hlprhythmnote). Each one places saveHelp at the saveposx
			// and saveposy point.
			String min =getString(R.string.melodyMin);  
			noteHelp.setHelptext(getString(R.string.hlpmusicnote));
			noteHelp.setTextPosition("top");
			int horx1 = contentValues.getAsInteger("saveposx");
			int very1 = contentValues.getAsInteger("saveposy");
			PointF currentPosition1 = new PointF(horx1, very1);
			saveHelp.setHelptext(getString(R.string.hlpmusicsave, min));
			saveHelp.setTextPosition("top");
			saveHelp.setLeftRightOffset(-700);
			saveHelp.setPosition(currentPosition1);
		} else if (elementType == 4){
			String min =getString(R.string.chordMin);  
			noteHelp.setHelptext(getString(R.string.hlpmusicnote));
			noteHelp.setTextPosition("top");
			int horx1 = contentValues.getAsInteger("saveposx");
			int very1 = contentValues.getAsInteger("saveposy");
			PointF currentPosition1 = new PointF(horx1, very1);
			saveHelp.setHelptext(getString(R.string.hlpmusicsave, min));
			saveHelp.setTextPosition("top");
			saveHelp.setLeftRightOffset(-700);
			saveHelp.setPosition(currentPosition1);
		} else if (elementType == 3){
			String min = getString(R.string.rhythmMin); 
			noteHelp.setHelptext(getString(R.string.hlprhythmnote));
			noteHelp.setTextPosition("top");
			int horx1 = contentValues.getAsInteger("saveposx");
			int very1 = contentValues.getAsInteger("saveposy");
			PointF currentPosition1 = new PointF(horx1, very1);
			saveHelp.setHelptext(getString(R.string.hlpmusicsave, min));
			saveHelp.setTextPosition("top");
			saveHelp.setLeftRightOffset(-700);
			saveHelp.setPosition(currentPosition1);
		}
		// Runs for every element type, including values outside 1 to 4, which keep the texts from
		// the layout.
		noteHelp.setPosition(currentPosition);
	}  
	
    public void setPagerAdapter(TutorialPagerAdapter pagerAdapter) {
        
    }
    
}
