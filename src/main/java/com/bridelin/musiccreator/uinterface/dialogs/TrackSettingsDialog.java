/*
 * Builds a per-track settings dialog at a given screen point and passes each user action to an
 * EditorListener. It offers volume, mute, solo, an instrument spinner, and delete and close
 * buttons. show inflates the views, sets their starting state, installs the listeners, fills and
 * selects the spinner, then positions the window. setFilter must be called before show to affect
 * the instrument list. Mute and solo stay exclusive because checking one unchecks the other. The
 * track type decides which instruments are offered, whether the spinner shows, and how far the
 * window is lifted.
 */
package com.bridelin.musiccreator.uinterface.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import app.music.model.Instrument;
import app.music.model.RowManager;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.adapter.InstrumentSpinnerAdapter;
import com.bridelin.musiccreator.uinterface.callbacks.EditorListener;

import java.util.ArrayList;
import java.util.List;

public class TrackSettingsDialog {
    private EditorListener listener;
    Context context;
    int x;
    int y;
    /**
     * Types 2, 4 and 8 show the instrument spinner; type 8 also gets its own list and a larger
     * upward offset.
     */
    int trackType;
    long instrumentId;
    boolean mute;
    boolean solo;
    AlertDialog dialog;
    boolean locked;
    SeekBar volumeBar;
    Spinner instrumentSpinner;
    InstrumentSpinnerAdapter adapter;
    TextView volumeLevel;
    ToggleButton muteToggle;
    ToggleButton soloToggle;

    ImageButton cancelButton;
    ImageView deleteButton;
    int volume;
    /**
     * Optional; when set, type 8 tracks hide instruments this manager already contains.
     */
    RowManager filter;

    public TrackSettingsDialog(Context context, int x, int y, int volume, int trackType, long instrumentId, boolean mute,
                               boolean solo, boolean locked, EditorListener listener) {
        this.context = context;
        this.x = x;
        this.y = y;
        this.volume = volume;
        this.listener = listener;
        this.trackType = trackType;
        this.instrumentId = instrumentId;
        this.mute = mute;
        this.solo = solo;
        this.filter = null;
        this.locked = locked;
    }

    private void setListeners() {
        // The seek bar reports each step through onVolumeChanged, the start of a drag through
        // onVolumeDragStarted, and the final level through onVolumeDragEnded.
        this.volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TrackSettingsDialog.this.listener.onVolumeChanged(progress);
                TrackSettingsDialog.this.volumeLevel.setText("" + progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                TrackSettingsDialog.this.listener.onVolumeDragStarted(seekBar.getProgress());
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                TrackSettingsDialog.this.listener.onVolumeDragEnded(seekBar.getProgress());
            }
        });
        this.muteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking mute unchecks solo, which fires the solo listener, so a checked solo
                // leads to onMuteChanged(true) followed by onSoloChanged(false).
                if (b) {
                    TrackSettingsDialog.this.listener.onMuteChanged(true);
                    TrackSettingsDialog.this.soloToggle.setChecked(false);
                } else {
                    TrackSettingsDialog.this.listener.onMuteChanged(false);
                }

            }
        });
        this.soloToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    TrackSettingsDialog.this.listener.onSoloChanged(true);
                    // The same exclusivity in the other direction: onSoloChanged(true), then
                    // onMuteChanged(false) if mute was checked.
                    TrackSettingsDialog.this.muteToggle.setChecked(false);
                } else {
                    TrackSettingsDialog.this.listener.onSoloChanged(false);
                }

            }
        });
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissing does not fire the cancel listener, so a delete reaches the editor
                // only as onDeleteRequested.
                TrackSettingsDialog.this.dialog.dismiss();
                TrackSettingsDialog.this.listener.onDeleteRequested();
            }
        });
        // Runs when the dialog is cancelled, not when this class dismisses it, so onCancelled and
        // onClose stay separate.
        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                TrackSettingsDialog.this.listener.onCancelled();
                TrackSettingsDialog.this.dialog.dismiss();
            }
        });
        this.instrumentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Instrument selected = (Instrument) adapterView.getSelectedItem();
                // The placeholder is recognised by this marker in its datetime field; choosing it
                // closes the dialog, and it is still passed to onItemChosen.
                if (selected.getDatetime().equals("downloadinstrument")) {
                    TrackSettingsDialog.this.dialog.dismiss();
                }

                TrackSettingsDialog.this.listener.onItemChosen(selected);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TrackSettingsDialog.this.listener.onClose();
                TrackSettingsDialog.this.dialog.dismiss();
            }
        });
    }

    private void loadInstruments() {
        // Placeholder entry carrying a marker datetime, placed last in the list for track types
        // other than 8.
        Instrument empty = new Instrument();
        empty.setName(context.getString(R.string.downloadinstrument));
        empty.setDatetime("downloadinstrument");
        List<Instrument> list;
        if (trackType!=8) {
            list = empty.listByClassification(context,"");
            list.add(empty);
        } else {
            list = empty.listByKind(context, 8, "");
            if(filter!=null) {
                List<Instrument> filter2list = new ArrayList<>();
                for (Instrument item : list) {
                    //si el item no esta en la lista de items filtrados o lo que; quiero es seguir incluyendo ese
                    if ((instrumentId>0 && instrumentId == item.getItemId())|| !filter.containsInstrument(item)) {
                        filter2list.add(item);
                    }
                }
                list = filter2list;
            }
        }
        // Only type 8 lists can be empty here, since other types always hold the placeholder; the
        // track's own instrument is then loaded so the spinner has an entry.
        if(list.size()==0&&instrumentId>0)
        {
            Instrument trackInstrument = new Instrument();
            trackInstrument.setItemId(instrumentId);
            trackInstrument.loadFromDatabase(context);
            list.add(trackInstrument);
        }
        this.adapter = new InstrumentSpinnerAdapter(this.context, list);
        this.instrumentSpinner.setAdapter(this.adapter);

    }

    private void updateSpinnerVisibility() {
        // INVISIBLE keeps the spinner's space in the layout, so the dialog keeps its shape for
        // other types.
        if (trackType == 2 || trackType == 4 || trackType == 8) {
            this.instrumentSpinner.setVisibility(View.VISIBLE);
            this.instrumentSpinner.setEnabled(true);
        } else {
            this.instrumentSpinner.setVisibility(View.INVISIBLE);
            this.instrumentSpinner.setEnabled(false);
        }

    }

    /**
     * Selects the first entry with this id; an id of 0 or less, or one not in the list, leaves the
     * spinner at its default position.
     */
    public void selectInstrument(long id) {
        if (id > 0) {
            boolean sel = false;

            for (int i = 0; i < this.adapter.getCount() && !sel; ++i) {
                Instrument currentInstrument = (Instrument) this.instrumentSpinner.getItemAtPosition(i);
                if (currentInstrument.getItemId() == id) {
                    this.instrumentSpinner.setSelection(i);
                    sel = true;
                }
            }
        }

    }

    public void setFilter(RowManager manager)
    {
        this.filter = manager;
    }
    public void show() {
        View view = View.inflate(this.context, R.layout.dialog_mu_ui_volume_seekbar, null);
        this.volumeBar = (SeekBar) view.findViewById(R.id.volume);
        this.volumeLevel = (TextView) view.findViewById(R.id.volumelevel);
        // Set before any listener exists, so the starting volume, mute and solo states are not
        // reported to the editor.
        this.volumeBar.setProgress(this.volume);
        this.deleteButton = (ImageView) view.findViewById(R.id.btndeleterow);
        this.instrumentSpinner = (Spinner) view.findViewById(R.id.spinstrument);
        this.cancelButton = (ImageButton) view.findViewById(R.id.btncancel);
         this.muteToggle = (ToggleButton) view.findViewById(R.id.mute);
        this.soloToggle = (ToggleButton) view.findViewById(R.id.solo);
        this.muteToggle.setChecked(this.mute);
        this.soloToggle.setChecked(this.solo);

        this.dialog = new AlertDialog.Builder(this.context).create();
        this.dialog.setView(view);

        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.volumeLevel.setText("" + this.volume);
        // Listeners are installed before the adapter is set, so the spinner's starting selection
        // can also reach onItemChosen.
        this.setListeners();
        loadInstruments();
        selectInstrument(this.instrumentId);
        this.instrumentSpinner.setEnabled(true);
        updateSpinnerVisibility();
        // A locked track keeps the spinner visible but disabled.
        if(locked) this.instrumentSpinner.setEnabled(false);
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(this.dialog.getWindow().getAttributes());
        float scale = this.context.getResources().getDisplayMetrics().density;
        wlp.width = (int) (500.0F * scale);
        wlp.height = (int) (220.0F * scale);
        wlp.gravity = Gravity.TOP| Gravity.LEFT;

        wlp.x=this.x;
        // Type 8 dialogs are lifted 45 dp above the given point, others 25 dp; at density 2.0 that
        // is 90 or 50 pixels.
        if(trackType==8) wlp.y=this.y-(int) (45.0F * scale);
        else wlp.y=this.y-(int) (25.0F * scale);

        wlp.windowAnimations = R.style.LeftRightDialogAnimation;
        // Shown unfocusable so the immersive flags are set before the window takes focus; the flag
        // is cleared after show.
        this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        this.dialog.show();
        this.dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        this.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        this.dialog.getWindow().setAttributes(wlp);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
