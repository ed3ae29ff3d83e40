/*
 * Runs the first step of a paged song flow, where the user picks a music genre from a spinner
 * before the host pager moves on to page 1. When the view is created, it compares the stored
 * last-check day plus a check interval with the current time, and also reads a language-changed
 * flag. From that it either fills the spinner from locally stored genres or first fetches the
 * instrument list and then the rhythm list from the server. The picked Genre goes into an
 * activity-scoped TutorialViewModel. Every server callback re-checks isAdded() before touching the
 * UI, because the fragment may be gone by then.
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
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import app.AppSettings;
import app.ads.AdProvider;
import app.music.model.Genre;
import app.net.ApiUrls;
import app.net.ContentDownloader;
import c.c.a.i.listener.InstrumentDownloadListener;
import c.c.a.i.listener.RhythmDownloadListener;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.Activity_mc_iu_instant_song;
import com.bridelin.musiccreator.uinterface.adapter.RhythmGenderSpinnerAdapter;
import com.bridelin.musiccreator.uinterface.common.components.SwipeDisabledViewPager;
import com.bridelin.musiccreator.uinterface.common.components.ToastHelper;
import com.bridelin.musiccreator.uinterface.common.components.TutorialViewModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Fragment to handle gender/music style selection step of InstantSong flow.
 */
public class InstantGenderFragment extends Fragment {
    ImageButton cancelButton;
    private Spinner genderSpinner;
    ProgressBar progressBar;
    Button nextButton;
    TextView helpText;
    ViewPager viewPager;
    /**
     * Rebuilt every time loadGenderList shows a list, so it always reflects the latest stored
     * genres plus the placeholder.
     */
    RhythmGenderSpinnerAdapter spinnerAdapter;
    AppSettings appSettings;
    private TutorialViewModel tutorialViewModel;
    /**
     * Built once per view creation from the serverTester flag and the device language; used for
     * both the instrument and rhythm list URLs.
     */
    private ApiUrls serverUrls;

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
                        R.layout.tab1_mc_ui_instant, container, false);

        appSettings = new AppSettings(getContext());
        // The pager belongs to the host activity's layout, not this fragment's, so it is looked up
        // on the activity; the cast requires that view to be a SwipeDisabledViewPager.
        viewPager = (SwipeDisabledViewPager) requireActivity()
                .findViewById(R.id.view_pager);

        cancelButton = rootView.findViewById(R.id.btncancel);
        progressBar = rootView.findViewById(R.id.pbprogress);
        progressBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.blue)));

        // The default locale's language code is passed to ApiUrls so the fetched lists follow the
        // device language.
        String languageCode = Locale.getDefault().getLanguage();

        appSettings = new AppSettings(getContext());

        serverUrls = appSettings.serverTester ?
                new ApiUrls(ApiUrls.PRIMARY_SERVER, languageCode) :
                new ApiUrls(ApiUrls.SANDBOX_SERVER, languageCode);

        progressBar.setProgress(0);

        // Initialize genre selection spinner.
        genderSpinner = rootView.findViewById(R.id.spgender);
        helpText = rootView.findViewById(R.id.tvhelp);
        helpText.setText(R.string.explanationMusicalGender);
        nextButton = rootView.findViewById(R.id.btnnext);
        // Next stays disabled until the spinner listener sees a real genre rather than the
        // placeholder.
        nextButton.setEnabled(false);
        // Scoping the provider to the activity gives every fragment of that activity the same
        // TutorialViewModel instance.
        tutorialViewModel = new ViewModelProvider(requireActivity()).get(TutorialViewModel.class);

        // Set up listeners for interaction.
        setListeners();

        // Last-check days are stored as yyyyMMdd text; a fixed locale keeps parsing and formatting
        // independent of the device locale.
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        String previousDate = appSettings.lastInstrumentCheck;

        try {
            int daysToCheckInstruments = appSettings.daysToCheckInstruments;
            // Only 0, 1, 7 and 30 days are accepted; any other stored interval is replaced by 30
            // through the setter before the expiry is computed.
            if (daysToCheckInstruments != 0
                    && daysToCheckInstruments != 1
                    && daysToCheckInstruments != 7
                    && daysToCheckInstruments != 30) {
                appSettings.setDaysToCheckInstruments(30);
            }

            // Calculate expiry date based on check frequency.
            Calendar calendar = Calendar.getInstance();
            // parse throws ParseException when the stored text is not in yyyyMMdd form, which
            // skips straight to the catch.
            Date previousDateFormatted = sdformat.parse(previousDate);
            Objects.requireNonNull(previousDateFormatted);
            calendar.setTime(previousDateFormatted);
            calendar.add(Calendar.DATE, appSettings.daysToCheckInstruments);
            // Formatting and re-parsing drops the time of day, so expiry is midnight of the
            // last-check day plus the interval. With an interval of 0, expiry is midnight of the
            // check day itself, so any later moment counts as expired and the server is checked on
            // every open.
            previousDateFormatted = sdformat.parse(sdformat.format(calendar.getTime()));

            // compareTo > 0 means the current time is strictly after the expiry moment.
            if (new Date().compareTo(previousDateFormatted) > 0
                    || appSettings.languageChanged) {

                // Check server if local data is expired or language changed.
                checkForUpdates();
                // The flag is cleared as soon as the check starts, before the asynchronous
                // downloads report back.
                appSettings.setLanguageChanged(false);

            } else {
                // Load local content if not expired.
                if (isAdded()) {
                    // With false, fewer than two stored genres triggers a server check instead of
                    // showing the list.
                    loadGenderList(false);
                }
            }

        } catch (ParseException e) {
            // When the stored date cannot be parsed, the exception is only logged; neither the
            // server check nor the local load runs in this call.
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * Sets listeners for user actions and spinner selection.
     */
    private void setListeners() {
        // Cancel hands control back to the host activity, which ends the flow.
        cancelButton.setOnClickListener(view -> {
            ((Activity_mc_iu_instant_song) requireActivity())
                    .finishWithResult();
        });

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The adapter holds Genre objects, so the selected item is cast directly.
                Genre selectedItem = ((Genre) parentView.getSelectedItem());
                // Every selection, including the placeholder, is written to the view model, so the
                // Next handler always reads the latest pick.
                tutorialViewModel
                        .setTutorial(selectedItem);

                // Check for placeholder selection or premium-only content.
                if (selectedItem.getGender()
                        .equals(requireActivity()
                                .getString(R.string.musicalStyleSelection))) {

                    // The placeholder is recognised only by its text matching the prompt string
                    // that loadGenderList gives it, so a real genre with the same text would be
                    // treated the same way.
                    nextButton.setBackgroundResource(R.drawable.selector_mc_ui_rounded_button);
                    nextButton.setEnabled(false);
                    progressBar.setProgress(0);

                } else if (!appSettings.isPro && selectedItem.getVersPro()) {

                    nextButton.setBackgroundResource(R.drawable.shape_mu_ui_rounded_button_dialog_disabled);
                    // The button is styled as disabled but stays enabled, so a tap reaches the
                    // click handler, which shows the Pro-only message again instead of advancing.
                    nextButton.setEnabled(true);
                    progressBar.setProgress(0);

                    // Notify user that content is for Pro version only.
                    ToastHelper.show((Activity_mc_iu_instant_song) requireActivity(),
                            getString(R.string.onlyvip),
                            Toast.LENGTH_SHORT,
                            false);

                } else {
                    nextButton.setBackgroundResource(R.drawable.shape_mc_ui_rounded_button_normal);
                    nextButton.setEnabled(true);
                    // 25 is the value the tone step starts its own progress bar with.
                    progressBar.setProgress(25);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Navigate to next fragment.
        nextButton.setOnClickListener(view -> {
            ((Activity_mc_iu_instant_song) requireActivity()).forwardBannerData(
                    AdProvider.instantGenreSelected,
                    AdProvider.valueKey,
                    tutorialViewModel.getTutorial().getGender()
            );

            // The banner data above is forwarded on every tap, even when the Pro check below
            // refuses navigation.
            if (!appSettings.isPro && tutorialViewModel.getTutorial().getVersPro()) {
                // Restrict access for non-Pro users.
                ToastHelper.show((Activity_mc_iu_instant_song) requireActivity(),
                        getString(R.string.onlyvip),
                        Toast.LENGTH_SHORT,
                        false);
            } else {
                // Index 1 is the page after this one in the host pager.
                viewPager.setCurrentItem(1);
            }
        });
    }

    /**
     * Loads the genre options into the spinner, or checks the server when none are stored.
     *
     * @param autoSelect Whether to show the list even when it holds no genres.
     */
    private void loadGenderList(boolean autoSelect) {
        // The placeholder prompt entry doubles as the receiver for loadGenres and is later
        // inserted at position 0 of the list.
        Genre selectFirst = new Genre(
                requireActivity()
                        .getString(R.string.musicalStyleSelection)
        );

        // The returned list must be modifiable, because the placeholder is inserted into it below.
        List<Genre> gender = selectFirst.loadGenres(
                getContext(),
                4,
                4,
                appSettings.mobileService
                        .equals("hms")
        );

        // For example, 3 stored genres become 4 spinner items with the prompt first, so the
        // initial selection keeps Next disabled. With autoSelect true, even an empty list is shown
        // as the lone prompt, so calls from download callbacks never start another server check.
        if (gender.size() > 1 || autoSelect) {
            gender.add(
                    0,
                    selectFirst
            );

            spinnerAdapter = new RhythmGenderSpinnerAdapter(
                    getContext(),
                    gender,
                    appSettings
            );
            genderSpinner.setAdapter(spinnerAdapter);

        } else {
            checkForUpdates();
        }
    }

    /**
     * Checks server for updated instruments list.
     */
    private void checkForUpdates() {
        // A fresh downloader is used for each check and is handed on to downloadUpdates, which
        // reuses it for the rhythm fetch after changing its URL.
        ContentDownloader downloader = new ContentDownloader();
        String serverUrl = serverUrls.getInstrumentListUrl();

        ((Activity_mc_iu_instant_song) requireActivity())
                .setWaitVisible(true,
                        getString(R.string.checking_new_instruments));

        // The URL has to be set before fetchInstruments, which reads it for the instrument
        // request.
        downloader.setUrl(serverUrl);
        // Only onStart drives the flow; the other callbacks are empty.
        downloader.fetchInstruments(
                requireActivity(),
                new InstrumentDownloadListener() {
                    @Override
                    public void onStart(int id) {
                        // Status 0 and 1 go on with the rhythm list; 2 means the download failed.
                        if (id == 0) {
                            // The guard is needed because the callback can arrive after the
                            // fragment is detached, when requireActivity would throw.
                            if (isAdded()) {
                                ((Activity_mc_iu_instant_song) requireActivity())
                                        .setWaitVisible(true,
                                                getString(R.string.checking_new_instruments));

                                // Statuses 0 and 1 both continue to the rhythm fetch and differ
                                // only in the wait message shown.
                                downloadUpdates(downloader);
                            }
                        } else if (id == 1) {
                            if (isAdded()) {
                                ((Activity_mc_iu_instant_song) requireActivity())
                                        .setWaitVisible(true,
                                                getString(R.string.checking_new_rhythms));

                                downloadUpdates(downloader);
                            }
                        } else if (id == 2) {
                            if (isAdded()) {
                                ((Activity_mc_iu_instant_song) requireActivity())
                                        .setWaitVisible(false, "");

                                // After a failed instrument fetch, the stored genres are shown
                                // without updating the last-check day, so the next open still
                                // finds the data expired and checks again.
                                loadGenderList(true);

                                ToastHelper.show((Activity_mc_iu_instant_song) requireActivity(),
                                        getString(R.string.faileddownload),
                                        Toast.LENGTH_LONG,
                                        true);
                            }
                        }
                    }

                    @Override
                    public void onProgress(int id, int progress, String count) {
                    }

                    @Override
                    public void onSuccess(int id) {
                    }

                    @Override
                    public void onFailure(int reason) {
                    }
                });
    }

    /**
     * Downloads updated rhythm content and refreshes UI.
     *
     * @param downloader Content downloader instance.
     */
    public void downloadUpdates(ContentDownloader downloader) {
        // The same downloader is pointed at the rhythm list URL before fetchRhythms reads it.
        downloader.setUrl(
                serverUrls.getRhythmListUrl()
        );
        downloader.fetchRhythms(
                requireActivity(),
                new RhythmDownloadListener() {
                    @Override
                    public void onStart(int id) {
                        // Statuses 0 and 1 record the current day as the last check, restarting
                        // the interval; status 2 only reloads the list without recording anything.
                        if (id == 0) {
                            Date c = new Date();
                            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
                            // The day is saved even if the fragment is no longer added, since it
                            // is a setting rather than UI state.
                            appSettings.setLastInstrumentCheck(df.format(c));
                            if (isAdded()) {
                                loadGenderList(true);
                            }
                        } else if (id == 1) {
                            Date c = new Date();
                            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
                            appSettings.setLastInstrumentCheck(df.format(c));
                            if (isAdded()) {
                                loadGenderList(true);
                            }
                        } else if (id == 2) {
                            if (isAdded()) {
                                loadGenderList(true);
                            }
                        }
                        // The wait overlay is hidden for every status, including values other than
                        // 0 to 2, as long as the fragment is still added.
                        if (isAdded()) {
                            ((Activity_mc_iu_instant_song) requireActivity())
                                    .setWaitVisible(false, "");
                        }
                    }

                    @Override
                    public void onProgress(int id, int progress) {
                    }

                    @Override
                    public void onSuccess(int id, int subid) {
                    }

                    @Override
                    public void onFailure(int id, int subid) {
                    }
                });
    }
}
