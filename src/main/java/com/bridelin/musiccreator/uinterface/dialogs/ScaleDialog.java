/*
 * Shows a fixed-size modal dialog for choosing a scale, key note and time signature. In the start
 * flow it also asks whether to open a new project, the last project or the library. Callers pick a
 * constructor (allowLoad for the start flow, or a key mode), may call setScale and
 * applyTimeSignature, then call show(). Spinner listeners copy each selection into fields and the
 * radio group rewrites mode. OK passes mode, scale, key, numerator and denominator to
 * TrackListener.onTrackChanged, while back only calls onTrackDone.
 */
package com.bridelin.musiccreator.uinterface.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.AppSettings;
import app.MusicUtils;
import app.music.model.Note;
import app.music.model.Scale;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.Activity_mc_ui_manual_mode;
import com.bridelin.musiccreator.uinterface.callbacks.TrackListener;

import java.util.List;

public class ScaleDialog {


    private static final String TAG = "p";

    /**
     * Modes that hide the project choice; MODE_CHANGE_KEY also locks the scale spinner.
     */
    public static int MODE_CHANGE_KEY = 4;
    public static int MODE_NEW_KEY = 5;
    private Button okButton;

    private ImageButton backButton;
    private Spinner scaleSpinner, numeratorSpinner, denominatorSpinner,keySpinner;
    private RadioGroup projectGroup;
    private RadioButton lastProjectButton,libraryButton,newProjectButton;
    private TextView messageView;
    private Context context;

    private Scale selectedScale;
    private Note selectedKey;
    /**
     * Notes of the chromatic scale, loaded in show() and used as the key spinner's items.
     */
    private Note[] keys;
    private int denominator, numerator;
    private ArrayAdapter<Scale> scaleAdapter;
    private ArrayAdapter<Note> keyAdapter;
    private TrackListener listener;
    private AlertDialog dialog;
    /**
     * Holds the constructor's mode until the radio group changes, then one of the route constants;
     * whatever it holds is passed to onTrackChanged.
     */
    int mode;
    boolean allowLoad;

    /**
     * Start-flow constructor: mode stays 0, so show() shows the project radio group.
     */
    public ScaleDialog(
            Context context,
            TrackListener listener,
            boolean allowLoad) {
        this.context = context;
        this.listener = listener;
        this.allowLoad = allowLoad;
    }

    /**
     * @param mode MODE_CHANGE_KEY or MODE_NEW_KEY hide the project choice
     */
    public ScaleDialog(
            Context context,
            TrackListener listener,
            int mode) {
        // allowLoad stays false here, but it only matters when mode is neither key mode.
        this.context = context;
        this.listener = listener;
        this.mode = mode;
    }

    private void setupListeners() {

        scaleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            //region SCALE
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                selectedScale = (Scale) parent.getSelectedItem();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}

        });

        // Items are parsed from their string form into integers; each parsed value replaces any
        // value set through applyTimeSignature.
        numeratorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            //region METRIC
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                numerator = Integer.parseInt(numeratorSpinner.getItemAtPosition(position).toString());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}

        });

        denominatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                denominator = Integer.parseInt(denominatorSpinner.getItemAtPosition(position).toString());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}

        });
        keySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                selectedKey = (Note) parent.getSelectedItem();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}

        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                listener.onTrackChanged(mode,selectedScale, selectedKey, numerator,denominator);
                dialog.dismiss();

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                listener.onTrackDone();
                dialog.dismiss();

            }
        });
        // Runs on every checked change, including the setChecked calls in show(). Those calls come
        // after setupListeners, so the initial route is stored. The scale and key spinners show
        // only for a new project.
        projectGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                scaleSpinner.setVisibility(View.GONE);
                keySpinner.setVisibility(View.GONE);
                if(checkedId == R.id.newproject) {
                    scaleSpinner.setVisibility(View.VISIBLE);
                    keySpinner.setVisibility(View.VISIBLE);
                    mode = Activity_mc_ui_manual_mode.ROUTE_NEW_PROJECT;
                } else if (checkedId == R.id.loadlastproject) {

                    mode = Activity_mc_ui_manual_mode.ROUTE_LOAD_LAST;
                } else {
                    mode = Activity_mc_ui_manual_mode.ROUTE_LIBRARY;
                }
            }
        });
    }

    /**
     * Fills the scale spinner from Scale.loadAll. When setScale gave a scale, the matching item is
     * looked up by id in the fresh list, because the adapter finds positions among its own list
     * items. Errors are only logged.
     */
    private void loadScales() {
        try {
            List<Scale> scales = Scale.loadAll(context);
            scaleAdapter = new ArrayAdapter<Scale>(context,
                    android.R.layout.simple_spinner_item, scales);
            scaleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            scaleSpinner.setAdapter(scaleAdapter);
            scaleSpinner.setSelection(0);
            if(selectedScale != null){

                Scale sc = null;
                for(Scale obj: scales) {
                    if(obj.getId() == this.selectedScale.getId()) {
                        sc = obj;
                        break;
                    }

                }
                int spinnerPosition = scaleAdapter.getPosition(sc);
                scaleSpinner.setSelection(spinnerPosition);
            }
        } catch(Exception e) {
            Log.e(TAG,"Error loading scales. "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Stores the time signature for show() to preselect, so call it before show(). Example:
     * beatCount 3 and beatDenominator 8 make show() look up "3" and "8" in the metric string
     * arrays.
     */
    public void applyTimeSignature(AppSettings settings) {
        this.denominator = settings.beatDenominator;
        this.numerator = settings.beatCount;
        Log.d(TAG,"scale "+this.numerator+" / "+this.denominator);
    }

    /**
     * scale must not be null, since its key note is read at once; show() later looks this key up
     * again in the chromatic list.
     */
    public void setScale(Scale scale) {
        this.selectedScale = scale;
        this.selectedKey = selectedScale.getKeyNote();

    }

    /**
     * Builds a new dialog on each call; values set beforehand, such as the scale, key and time
     * signature, decide what is preselected.
     */
    public void show() {

        dialog = new AlertDialog.Builder(context).create();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float logicalDensity = dm.density;
        // At density 1.5 the window is 675 by 510 pixels.
        int width = (int) (450 * logicalDensity);
        int height = (int) (340 * logicalDensity);
        lp.width = width;
        lp.height = height;
        lp.gravity = Gravity.CENTER;
        lp.windowAnimations = R.style.LeftRightDialogAnimation;

        View viewInflated = View.inflate(context, R.layout.dialog_mu_ui_scale_request, null);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setView(viewInflated);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                View decorView = dialog.getWindow().getDecorView();
            }
        });

        messageView    =   viewInflated.findViewById(R.id.messagex);
        scaleSpinner =  viewInflated.findViewById(R.id.spscale);
        keySpinner =  viewInflated.findViewById(R.id.spkey);
        backButton =  viewInflated.findViewById(R.id.btnback);

        projectGroup = (RadioGroup)viewInflated.findViewById(R.id.radioproject);
        lastProjectButton = viewInflated.findViewById(R.id.loadlastproject);
        libraryButton = viewInflated.findViewById(R.id.loadfromlibrary);
        newProjectButton = viewInflated.findViewById(R.id.newproject);

        LinearLayout metricLayout = viewInflated.findViewById(R.id.metricLayout);
        numeratorSpinner = viewInflated.findViewById(R.id.spmetnume);
        // Default positions are set first and kept when no time signature was given or its value
        // is not in the string array; a zero numerator or denominator field is replaced by 4.
        numeratorSpinner.setSelection(2);
        denominatorSpinner = viewInflated.findViewById(R.id.spmetdeno);
        denominatorSpinner.setSelection(1);
        if(numerator > 0) {

            int pos = MusicUtils.indexOfString(context.getResources().getStringArray(R.array.metricnumerador),""+numerator);
            if(pos > -1) {
                numeratorSpinner.setSelection(pos);
            }

        } else {
            numerator = 4;
        }

        if(denominator > 0) {
            int pos = MusicUtils.indexOfString(context.getResources().getStringArray(R.array.metricdenominador),""+denominator);
            if(pos > -1) {
                denominatorSpinner.setSelection(pos);
            }
        } else {
            denominator = 4;
        }

        okButton = viewInflated.findViewById(R.id.btnok);
        // Scales are loaded before the listeners are attached, and the OK button is looked up
        // first because setupListeners uses it.
        loadScales();

        setupListeners();

        // Key modes show the spinners and hide the project choice. Otherwise allowLoad decides
        // whether the last-project and library options appear and which radio button starts
        // checked.
        if(mode == ScaleDialog.MODE_CHANGE_KEY || mode == ScaleDialog.MODE_NEW_KEY) {
            scaleSpinner.setVisibility(View.VISIBLE);
            keySpinner.setVisibility(View.VISIBLE);
            projectGroup.setVisibility(View.GONE);
            if(mode == MODE_NEW_KEY) {

            }
        } else {

            if(this.allowLoad) {
                lastProjectButton.setVisibility(View.VISIBLE);
                libraryButton.setVisibility(View.VISIBLE);
                lastProjectButton.setChecked(true);
            } else {
                newProjectButton.setChecked(true);
                lastProjectButton.setVisibility(View.GONE);
                libraryButton.setVisibility(View.GONE);
            }
        }

        // not focusable while showing, so the immersive UI flags are kept
        dialog.getWindow().setFlags(8, 8);
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(5894);
        dialog.getWindow().clearFlags(8);
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //llenando keys
        try {
            // Key choices always come from the chromatic scale with key note id 37. A preset key
            // is looked up again by note id in this scale so the adapter can find its position;
            // with no preset, note 37 is chosen.
            Scale sc = new Scale();
            sc.setIdName("chromatic");
            sc.setKeyNoteId(37);
            sc.loadByIdName(context);
            keys = sc.getNotes();

            if(this.selectedKey == null) {
                this.selectedKey = sc.findNoteById(37,false);
            } else {
                this.selectedKey = sc.findNoteById(this.selectedKey.getNoteId(),false);
            }

        }  catch(Exception e) {
            Log.e(TAG, "Exception consultando escala cromatica. " + e.getMessage());
            e.printStackTrace();
        }
        keyAdapter = new ArrayAdapter<Note>(context,
                android.R.layout.simple_spinner_item, keys);
        keyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        keySpinner.setAdapter(keyAdapter);

        if(this.selectedKey != null) {

            int spinnerPosition = keyAdapter.getPosition(this.selectedKey);
            keySpinner.setSelection(spinnerPosition);
        }

        // When changing the key, the scale spinner is locked, so only the key and the time
        // signature can change.
        if(this.mode == MODE_CHANGE_KEY) {
            scaleSpinner.setEnabled(false);
            messageView.setText(context.getString(R.string.changekeymsg));
        }

    }

}
