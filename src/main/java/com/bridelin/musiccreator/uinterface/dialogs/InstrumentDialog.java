/*
 * Shows a fixed-size modal dialog where the user picks a track type (melody, rhythm, chord or
 * voice recording) and, for melody and chord, an instrument from a spinner, then reports the
 * choice to a NameDialogListener. The constructor only stores context, mode and listener. show()
 * builds the views, wires the listeners, fills the spinner, locks buttons by mode and auto-clicks
 * the one type button the mode allows. The click handlers share the selectedType and selectedName
 * fields; OK passes them to onConfirm and the insert button passes them to onRename. setFilter
 * must be called before show(), and selectInstrumentById after it.
 */
package com.bridelin.musiccreator.uinterface.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.music.model.Instrument;
import app.music.model.RowManager;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.adapter.InstrumentSpinnerAdapter;
import com.bridelin.musiccreator.uinterface.callbacks.NameDialogListener;

import java.util.ArrayList;
import java.util.List;

public class InstrumentDialog {

    Context context;
    /**
     * Optional set of instruments to leave out of the mode 8 list. It is read only by
     * loadInstruments, so it has no effect once show() has run.
     */
    RowManager filter;
    AlertDialog dialog;
    private Button
            melodyButton   ,
            rhythmButton   ,
            chordButton,
            insertButton,
            voiceRecButton,
            okButton;

    private ImageButton
            cancelButton;
    private NameDialogListener
            listener;

    private Spinner instrumentSpinner;

    InstrumentSpinnerAdapter instrumentAdapter;
    /**
     * Type string sent to the listener: "melody", "rhythm", "chord", "voicerec", or
     * "rhythminstrument" in mode 8. It stays null until a type button is clicked or the mode 8
     * list is loaded.
     */
    private String selectedType;
    /**
     * Datetime string of the chosen Instrument, used as its key toward the listener; empty for
     * rhythm and voice recording.
     */
    private String selectedName;
    /**
     * Tracks which type button is highlighted; each type click sets exactly one of these to true
     * and the others to false.
     */
    boolean melodySelected,rhythmSelected,chordSelected,voiceRecSelected;

    int mode; // 2-> melody, 3->rhythm, 4-> chord
    /**
     *
     * @param mode
     *             2 -> new melody
     *             3 -> new rhythm
     *             4 -> new chord
     *             5 -> voice recording
     *             8 -> select rhythm instrument
     */
    public InstrumentDialog(Context context,int mode, NameDialogListener listener ) {
        this.context = context;
        this.listener = listener;
        this.mode = mode;
    }

    /**
     * Restyles only enabled buttons: a selected one gets its type's pressed shape with white text,
     * and the others get the normal shape with blue text. Disabled buttons are skipped, so the
     * gray text set by applyModeVisibility stays.
     */
    private void updateButtonStyles() {
        if(melodyButton.isEnabled()) {

            melodyButton.setBackgroundResource(melodySelected ?
                    R.drawable.shape_mu_ui_rounded_button_dialog_pressed_mel :
                    R.drawable.shape_mu_ui_rounded_button_dialog_normal);

            melodyButton.setTextColor(melodySelected?
                    context.getColor(R.color.white):
                    context.getColor(R.color.blue));

        }

        if(rhythmButton.isEnabled()) {

            rhythmButton.setBackgroundResource(rhythmSelected ?
                    R.drawable.shape_mu_ui_rounded_button_dialog_pressed_rhy :
                    R.drawable.shape_mu_ui_rounded_button_dialog_normal);

            rhythmButton.setTextColor(rhythmSelected?
                    context.getColor(R.color.white):
                    context.getColor(R.color.blue));

        }

        if(chordButton.isEnabled()) {

            chordButton.setBackgroundResource(chordSelected ?
                    R.drawable.shape_mu_ui_rounded_button_dialog_pressed_cho :
                    R.drawable.shape_mu_ui_rounded_button_dialog_normal);

            chordButton.setTextColor(chordSelected?
                    context.getColor(R.color.white):
                    context.getColor(R.color.blue));
        }

        if(voiceRecButton.isEnabled()) {

            voiceRecButton.setBackgroundResource(voiceRecSelected ?
                    R.drawable.shape_mu_ui_rounded_button_dialog_pressed_com :
                    R.drawable.shape_mu_ui_rounded_button_dialog_normal);

            voiceRecButton.setTextColor(voiceRecSelected?
                    context.getColor(R.color.white):
                    context.getColor(R.color.blue));
        }
    }

    private void setupListeners() {

        // Melody and chord both show the spinner, reset it to the first entry and read that
        // entry's datetime at once, so OK carries a name even before the spinner listener fires.
        // In modes 2 and 4 the list ends with the download entry, so it always has at least one
        // item.
        melodyButton   .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedType = "melody";
                melodySelected = true;
                rhythmSelected = false;
                chordSelected = false;
                voiceRecSelected = false;
                updateButtonStyles();
                instrumentSpinner.setVisibility(View.VISIBLE);
                instrumentSpinner.setSelection(0);
                okButton.setVisibility(View.VISIBLE);
                okButton.setEnabled(true);
                insertButton.setVisibility(View.VISIBLE);
                Instrument obj = (Instrument)instrumentSpinner.getSelectedItem();
                selectedName = obj.getDatetime();

            }
        });

        // Rhythm and voice recording hide the spinner and clear selectedName, so the listener gets
        // an empty name with these types.
        rhythmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedType = "rhythm";
                selectedName = "";
                melodySelected = false;
                rhythmSelected = true;
                chordSelected = false;
                voiceRecSelected = false;
                updateButtonStyles();
                instrumentSpinner.setVisibility(View.INVISIBLE);
                okButton.setVisibility(View.VISIBLE);
                insertButton.setVisibility(View.VISIBLE);
                okButton.setEnabled(true);

            }
        });

        chordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedType = "chord";
                melodySelected = false;
                rhythmSelected = false;
                chordSelected = true;
                voiceRecSelected = false;
                updateButtonStyles();
                instrumentSpinner.setVisibility(View.VISIBLE);
                instrumentSpinner.setSelection(0);
                okButton.setVisibility(View.VISIBLE);
                okButton.setEnabled(true);
                insertButton.setVisibility(View.VISIBLE);
                Instrument obj = (Instrument)instrumentSpinner.getSelectedItem();
                selectedName = obj.getDatetime();

            }
        });

        // Reports the current type and name through onRename rather than onConfirm. In mode 8 this
        // is the only confirm button on screen, since OK is never made visible there.
        insertButton      .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                listener.onRename(selectedType , selectedName);

                dialog.dismiss();

            }
        });

        voiceRecButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedType = "voicerec";
                selectedName = "";
                melodySelected = false;
                rhythmSelected = false;
                chordSelected = false;
                voiceRecSelected = true;
                updateButtonStyles();
                instrumentSpinner.setVisibility(View.INVISIBLE);
                okButton.setVisibility(View.VISIBLE);
                insertButton.setVisibility(View.VISIBLE);
                okButton.setEnabled(true);

            }
        });

        // Cancel only notifies the listener; the selection fields are not reported.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                listener.onCancel();
                dialog.dismiss();

            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                listener.onConfirm(selectedType,selectedName);
                dialog.dismiss();

            }
        });

        // Keeps selectedName in step with the spinner. Entries with an empty datetime are ignored,
        // except in mode 3, where they set the name to "". Selecting the download entry reports an
        // error tag instead and closes the dialog: "rhythminstrument" in mode 8, "instrument"
        // otherwise. Example: in mode 8 with a filter holding every rhythm instrument, the list is
        // only the download entry, so selecting it calls onError("rhythminstrument").
        instrumentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                okButton.setEnabled(true);
                Instrument obj = (Instrument)parent.getSelectedItem();
                if(!obj.getDatetime().equals("") || mode == 3) {
                    if(obj.getDatetime().equals("downloadinstrument")) {
                        if(mode == 8) {
                            listener.onError("rhythminstrument");
                        } else {
                            listener.onError("instrument");
                        }

                        dialog.dismiss();
                    } else {
                        selectedName = obj.getDatetime();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}

        });

    }

    /**
     * Builds the spinner list by mode. Mode 5 gets an empty list. Mode 8 gets the instruments from
     * listByKind for 8; when a filter is set, those it contains are dropped and the download entry
     * is appended. Mode 8 also sets selectedType. Every other mode gets the full classification
     * list with the download entry appended last.
     */
    private void loadInstruments() {

        // obj is only used to call the list queries. downItem is a sentinel entry that the spinner
        // listener recognises by its datetime.
        Instrument obj = new Instrument();
        Instrument downItem = new Instrument();
        downItem.setName(context.getString(R.string.downloadinstrument));
        downItem.setDatetime("downloadinstrument");
        List<Instrument> list = new ArrayList<>();
        if(mode != 8 && mode !=5) {
            list = obj.listByClassification(context,"");
            list.add(downItem);
        } else if(mode == 8) {
            selectedType = "rhythminstrument";

            List<Instrument> baseList = obj.listByKind(context,8,"");

            if(filter != null) {
                list = new ArrayList<>();
                for(Instrument instrument: baseList) {
                    if(!filter.containsInstrument(instrument)) {
                        list.add(instrument);
                    }
                }
                list.add(downItem);
            } else {
                list = baseList;
            }
        }
        instrumentAdapter = new InstrumentSpinnerAdapter(context,list);
        instrumentSpinner.setAdapter(instrumentAdapter);
    }

    /**
     * Disables every type button except the one the mode allows and grays their text. Mode 8 also
     * hides all four type buttons and shows the spinner and an insert button instead. Other modes
     * leave all buttons enabled.
     */
    private void applyModeVisibility() {
        //ocultando los no validos
        if(mode == 2) {
            chordButton.setEnabled(false);
            rhythmButton.setEnabled(false);
            voiceRecButton.setEnabled(false);
            chordButton.setTextColor(ContextCompat.getColor(context, R.color.gray));
            rhythmButton.setTextColor(ContextCompat.getColor(context, R.color.gray));
            voiceRecButton.setTextColor(ContextCompat.getColor(context, R.color.gray));
        } else if(mode == 3) {
            chordButton.setEnabled(false);
            voiceRecButton.setEnabled(false);
            melodyButton.setEnabled(false);
            chordButton.setTextColor(ContextCompat.getColor(context, R.color.gray));
            melodyButton.setTextColor(ContextCompat.getColor(context, R.color.gray));
            voiceRecButton.setTextColor(ContextCompat.getColor(context, R.color.gray));
        } else if(mode == 4) {
            rhythmButton.setEnabled(false);
            voiceRecButton.setEnabled(false);
            melodyButton.setEnabled(false);
            melodyButton.setTextColor(ContextCompat.getColor(context, R.color.gray));
            rhythmButton.setTextColor(ContextCompat.getColor(context, R.color.gray));
            voiceRecButton.setTextColor(ContextCompat.getColor(context, R.color.gray));
        } else if (mode == 5) {
            chordButton.setEnabled(false);
            rhythmButton.setEnabled(false);
            melodyButton.setEnabled(false);
            chordButton.setTextColor(ContextCompat.getColor(context, R.color.gray));
            rhythmButton.setTextColor(ContextCompat.getColor(context, R.color.gray));
            melodyButton.setTextColor(ContextCompat.getColor(context, R.color.gray));
        } else if (mode == 8) {
            chordButton.setEnabled(false);
            chordButton.setVisibility(View.INVISIBLE);
            rhythmButton.setEnabled(false);
            rhythmButton.setVisibility(View.INVISIBLE);
            melodyButton.setEnabled(false);
            melodyButton.setVisibility(View.INVISIBLE);
            voiceRecButton.setEnabled(false);
            instrumentSpinner.setVisibility(View.VISIBLE);
            voiceRecButton.setVisibility(View.INVISIBLE);
            chordButton.setTextColor(ContextCompat.getColor(context, R.color.gray));
            rhythmButton.setTextColor(ContextCompat.getColor(context, R.color.gray));
            melodyButton.setTextColor(ContextCompat.getColor(context, R.color.gray));
            insertButton.setVisibility(View.VISIBLE);
            insertButton.setText(context.getResources().getString(R.string.insert));
            insertButton.setEnabled(true);
        }
    }

    /**
     * Simulates a click on the mode's type button so its handler sets the type, styles and
     * visibility. It runs after applyModeVisibility, so updateButtonStyles already sees the other
     * buttons disabled. Mode 8 has no button to click.
     */
    private void autoClickButton() {
        if(mode == 2) {
            melodyButton.performClick();
        } else if(mode == 3) {
            rhythmButton.performClick();
        } else if(mode == 4) {
            chordButton.performClick();
        } else if(mode == 5) {
            voiceRecButton.performClick();
        }
    }

    public void setFilter(RowManager filter) {
        this.filter = filter;
    }

    /**
     * Selects the first adapter item whose id matches, then locks the spinner so the user cannot
     * change it; if no id matches, nothing changes. The adapter is created in show(), so this must
     * be called after it.
     */
    public void selectInstrumentById(long id) {
        for(int i=0;i<this.instrumentAdapter.getCount();i++) {
            Instrument obj = (Instrument) this.instrumentAdapter.getItem(i);
            if(obj.getId() == id) {
                instrumentSpinner.setSelection(i);
                instrumentSpinner.setEnabled(false);
                break;
            }
        }
    }

    /**
     * Each call inflates fresh views and creates a new AlertDialog, so listeners, visibility and
     * selection state are all rebuilt, and the dialog field refers to the latest one.
     */
    public void show() {

        dialog = new AlertDialog.Builder(context).create();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float logicalDensity = dm.density;
        // Size is given in density-independent units: at density 2.0 the window is 960 by 520
        // pixels.
        int width = (int) (480 * logicalDensity);
        int height = (int) (260 * logicalDensity);
        lp.width = width;
        lp.height = height;
        lp.gravity = Gravity.CENTER;
        lp.windowAnimations = R.style.LeftRightDialogAnimation;

        View viewInflated = View.inflate(context, R.layout.dialog_mu_ui_selection, null);
        // Not cancelable by back press or outside touch, so the dialog closes only through its own
        // buttons or the download error path.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.setView(viewInflated);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                View decorView = dialog.getWindow().getDecorView();
                int w = decorView.getWidth();
                int h = decorView.getHeight();
                int x = w/2;
                int y = h/2;
                int bh = decorView.getHeight();
            }
        });

        melodyButton    =   viewInflated.findViewById(R.id.btnmelody);
        rhythmButton =   viewInflated.findViewById(R.id.btrhythm);
        chordButton =    viewInflated.findViewById(R.id.btnchord);
        cancelButton =   viewInflated.findViewById(R.id.btncancel);
        voiceRecButton =   viewInflated.findViewById(R.id.btnvoicerec);
        instrumentSpinner =   viewInflated.findViewById(R.id.spinstrument);
        insertButton = viewInflated.findViewById(R.id.btnlibrary);
        okButton = viewInflated.findViewById(R.id.btnok);
        // OK stays hidden until a type button is clicked; in mode 8 it is never shown.
        okButton.setVisibility(View.INVISIBLE);
        melodySelected = false;
        setupListeners();
        loadInstruments();
        instrumentSpinner.setSelection(0);
        instrumentSpinner.setVisibility(View.INVISIBLE);
        insertButton.setVisibility(View.INVISIBLE);
        chordButton.setEnabled(true);
        rhythmButton.setEnabled(true);
        voiceRecButton.setEnabled(true);
        melodyButton.setEnabled(true);
        // Mode rules run after all buttons are re-enabled and before the auto click, which relies
        // on them.
        applyModeVisibility();
        autoClickButton();

        // not focusable while showing, so the immersive UI flags are kept
        dialog.getWindow().setFlags(8, 8);
        dialog.show();
        // The size, gravity and animation held in lp are applied once the window is showing.
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getDecorView().setSystemUiVisibility(5894);
        dialog.getWindow().clearFlags(8);

    }





}
