/*
 * Runs the tone step of the paged song flow. A tone picked from a spinner is stored as text in the
 * activity-scoped TutorialViewModel and the progress bar moves from 25 to 50. Next forwards the
 * tone as banner data and moves the pager to page 2, and Back returns to page 0. Unlike the genre
 * step, any selection enables Next and there is no Pro check.
 */
package com.bridelin.musiccreator.uinterface.composition;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import app.ads.AdProvider;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.Activity_mc_iu_instant_song;
import com.bridelin.musiccreator.uinterface.common.components.SwipeDisabledViewPager;
import com.bridelin.musiccreator.uinterface.common.components.TutorialViewModel;

/**
 * Fragment to handle tone selection step of InstantSong flow.
 */
public class InstantToneFragment extends Fragment {
    ImageButton cancelButton;
    private Spinner toneSpinner;
    ProgressBar progressBar;
    Button nextButton;
    Button backButton;
    TextView helpText;
    ViewPager viewPager;
    private TutorialViewModel tutorialViewModel;

    /**
     * Inflates layout and initializes settings.
     *
     * @param inflater   Inflater object.
     * @param container  Layout container.
     * @param savedState Saved state bundle.
     * @return Inflated view.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedState) {

        View rootView =
                inflater.inflate(
                        R.layout.tab2_mc_ui_instant, container, false);

        // The pager lives in the host activity's layout, and the cast requires it to be a
        // SwipeDisabledViewPager.
        viewPager = (SwipeDisabledViewPager) requireActivity()
                .findViewById(R.id.view_pager);

        cancelButton = rootView.findViewById(R.id.btncancel);

        // Scoping to the activity yields the same TutorialViewModel instance the other fragments
        // of that activity use.
        tutorialViewModel = new ViewModelProvider(requireActivity()).get(TutorialViewModel.class);

        progressBar = rootView.findViewById(R.id.pbprogress);
        progressBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.blue)));
        // Starts at 25, the value the genre step shows after a valid pick.
        progressBar.setProgress(25);

        // Initialize tone selection spinner.
        toneSpinner = rootView.findViewById(R.id.layoutbuttons);
        helpText = rootView.findViewById(R.id.tvhelp);
        helpText.setText(R.string.explanationMusicalTone);
        nextButton = rootView.findViewById(R.id.btnnext);
        // Stays disabled until the spinner reports a selection.
        nextButton.setEnabled(false);
        backButton = rootView.findViewById(R.id.btnback);
        backButton.setEnabled(true);

        // Set up listeners for interaction.
        setListeners();

        return rootView;
    }

    /**
     * Sets listeners for user actions and spinner selection.
     */
    private void setListeners() {
        cancelButton.setOnClickListener(view -> {
            ((Activity_mc_iu_instant_song) requireActivity())
                    .finishWithResult();
        });

        toneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The spinner items must be Strings; any other item type makes this cast throw.
                String selectedItem = (String) parentView
                        .getSelectedItem();
                tutorialViewModel
                        .setText(selectedItem);

                // Any item, with no placeholder check, enables Next and advances progress to 50.
                nextButton.setEnabled(true);
                progressBar.setProgress(50);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Navigate to next fragment.
        nextButton.setOnClickListener(view -> {
            ((Activity_mc_iu_instant_song) requireActivity()).forwardBannerData(
                    AdProvider.instantToneSelected,
                    AdProvider.valueKey,
                    tutorialViewModel.getText()
            );
            // The tone is read back from the view model for the banner data before the pager moves
            // to page 2.
            viewPager.setCurrentItem(2);
        });

        // Return to previous fragment.
        backButton.setOnClickListener(view -> {
            // Going back leaves the stored tone in the view model untouched.
            viewPager.setCurrentItem(0);
        });
    }
}
