/*
 * Shows a fixed-size modal dialog for naming a work and its author, then reports the result to a
 * TextEditListener. The mode number picks the kind of work: modes 1 to 5 each get their own
 * message, colors, default name to reject and storage lookup, while any other mode gets none.
 * show() inflates the layout, fills the author line, wires the buttons and the name watcher,
 * clears the name, and then calls applyStyle(), which may switch to update mode and prefill the
 * existing name. Saving calls onCommit in update mode and onEdit otherwise, cancelling calls
 * onCancel, and each of these then closes the dialog.
 */
package com.bridelin.musiccreator.uinterface.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.AppSettings;
import app.MusicUtils;
import app.music.model.Composition;
import app.music.model.Melody;
import app.music.model.Rhythm;
import app.music.model.VoiceRecording;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.TextEditListener;

public class SaveDialog {

    private TextEditListener listener;
    Context context;
    AlertDialog dialog;
    private TextView messageText;
    private EditText nameInput;
    private TextView authorText;
    private TextView authorHint;
    private Button saveButton;
    private ImageButton cancelButton;
    private TextView errorText;

    /**
     * Chooses the element kind: 1, 2, 3, 4 and 5 are handled in both the watcher and applyStyle();
     * any other value leaves the name unchecked and isUpdate false.
     */
    private int mode;
    /**
     * Set by applyStyle() when existingName is already stored; decides whether a save click calls
     * onCommit or onEdit.
     */
    boolean isUpdate;
    private String inputText;

    /**
     * existingName is the name looked up and prefilled in update mode. authorName is only tested
     * for emptiness when the author line is filled; its text is never shown.
     */
    private String authorName, existingName;

    /**
     * Read in show() for its isPro flag and its stored author name.
     */
    AppSettings profile;

    /**
     * Only stores its arguments and loads the settings; no view exists until show() inflates the
     * layout.
     */
    public SaveDialog(Context context, int mode, TextEditListener listener, String existingName, String authorName){
        this.context = context;
        this.listener = listener;
        this.mode = mode;
        isUpdate = false;
        this.existingName = existingName;
        this.authorName = authorName;

        profile = new AppSettings(context);
    }

    private void setListeners(){

        saveButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the author from the displayed text. If it still shows the suggestion
                // placeholder, an empty author is sent instead, so the listener never receives the
                // placeholder wording.
                String authorname = authorText.getText().toString();
                if(authorname.equals(context.getString(R.string.authorsuggestion)))authorname = "";
                // The name is passed as typed, without trimming; update mode goes to onCommit and
                // a new element goes to onEdit.
                if(isUpdate) listener.onCommit(nameInput.getText().toString(), authorname);
                else listener.onEdit(nameInput.getText().toString(), authorname);
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancel();
                dialog.dismiss();
            }
        });

        // Validates the name on each change. Empty text, or text equal to the mode's default
        // new-element name, disables saving and shows an error; anything else enables saving and
        // clears the error. For example, in mode 2, typing exactly the default new-melody string
        // keeps the button off until one more character is added.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                inputText = charSequence.toString();

                if(mode==1){
                    if(inputText.length()==0){
                        errorText.setText(context.getString(R.string.elemEmpty, context.getString(R.string.compositionMin)));
                        saveButton.setEnabled(false);
                    }else if(inputText.equals(context.getString(R.string.newSongName))){
                        errorText.setText(R.string.typeOtherElemName);
                        saveButton.setEnabled(false);
                    }else {
                        saveButton.setEnabled(true);
                        errorText.setText("");
                    }
                }else if(mode == 2){
                    if(inputText.length()==0){
                        errorText.setText(context.getString(R.string.elemEmpty, context.getString(R.string.melodyMin)));
                        saveButton.setEnabled(false);
                    }else if(inputText.equals(context.getString(R.string.newmelody))){
                        errorText.setText(R.string.typeOtherElemName);
                        saveButton.setEnabled(false);
                    }else {
                        saveButton.setEnabled(true);
                        errorText.setText("");
                    }
                }else if(mode == 4){
                    if(inputText.length()==0){
                        errorText.setText(context.getString(R.string.elemEmpty, context.getString(R.string.chordMin)));
                        saveButton.setEnabled(false);
                    }else if(inputText.equals(context.getString(R.string.newchord))){
                        errorText.setText(R.string.typeOtherElemName);
                        saveButton.setEnabled(false);
                    }else {
                        saveButton.setEnabled(true);
                        errorText.setText("");
                    }
                }else if(mode == 3){
                    if(inputText.length()==0){
                        errorText.setText(context.getString(R.string.elemEmpty, context.getString(R.string.rhythmMin)));
                        saveButton.setEnabled(false);
                    }else if(inputText.equals(context.getString(R.string.newrhythm))){
                        errorText.setText(R.string.typeOtherElemName);
                        saveButton.setEnabled(false);
                    }else {
                        saveButton.setEnabled(true);
                        errorText.setText("");
                    }
                }else if(mode == 5) {
                    if (inputText.length() == 0) {
                        errorText.setText(context.getString(R.string.elemEmpty, context.getString(R.string.recordingMin)));
                        saveButton.setEnabled(false);
                    } else if (inputText.equals(context.getString(R.string.newrecording))) {
                        errorText.setText(R.string.typeOtherElemName);
                        saveButton.setEnabled(false);
                    } else {
                        saveButton.setEnabled(true);
                        errorText.setText("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        nameInput.addTextChangedListener(textWatcher);
    }

    /**
     * Each handled mode sets its message, takes a dark and light color pair for the cancel button,
     * inputs and labels, and gives the save button a drawable. The last argument of
     * createButtonDrawable is true for cancel and false for save. It then asks the mode's storage
     * whether existingName exists: if so, the button reads update, isUpdate becomes true and the
     * name is prefilled; otherwise the button reads save.
     */
    private void applyStyle(){
        saveButton.setText(R.string.save);
        int color;
        int colorlight;
        if(mode==1){
            messageText.setText(R.string.savecompositionmessage);
            color = context.getResources().getColor(R.color.bluedark, context.getTheme());
            colorlight = context.getResources().getColor(R.color.bluelight, context.getTheme());
            cancelButton.setBackground(MusicUtils.createButtonDrawable(context,color,colorlight, true));
            messageText.setTextColor(color);
            authorText.setTextColor(color);
            nameInput.setTextColor(color);
            nameInput.setBackground(MusicUtils.createSimpleButtonDrawable(context, Color.WHITE,color));
            errorText.setTextColor(color);
            authorHint.setTextColor(color);
            saveButton.setBackground(MusicUtils.createButtonDrawable(context,color,colorlight, false));
            if(Composition.existsByName(context, existingName)){
                saveButton.setEnabled(true);
                saveButton.setText(R.string.update);
                isUpdate = true;
                // Because the watcher is already attached, this prefill reruns validation. An
                // ordinary stored name keeps saving enabled, while a name equal to the default
                // new-composition string would disable it again.
                nameInput.setText(existingName);
            }else{
                saveButton.setText(R.string.save);
                isUpdate = false;
            }
        }else if(mode == 2){
            messageText.setText(R.string.savemelodytitle);
            color = context.getResources().getColor(R.color.purpledark, context.getTheme());
            colorlight = context.getResources().getColor(R.color.purplelight, context.getTheme());
            cancelButton.setBackground(MusicUtils.createButtonDrawable(context,color,colorlight, true));
            messageText.setTextColor(color);
            authorText.setTextColor(color);
            nameInput.setTextColor(color);
            nameInput.setBackground(MusicUtils.createSimpleButtonDrawable(context, Color.WHITE,color));
            errorText.setTextColor(color);
            authorHint.setTextColor(color);
            saveButton.setBackground(MusicUtils.createButtonDrawable(context,color,colorlight, false));
            if(Melody.isNameTaken(context, existingName)){
                saveButton.setEnabled(true);
                saveButton.setText(R.string.update);
                isUpdate = true;
                nameInput.setText(existingName);
            }else{
                saveButton.setText(R.string.save);
                isUpdate = false;
            }
        }else if(mode == 4){
            messageText.setText(R.string.savechordtitle);
            color = context.getResources().getColor(R.color.orangedark, context.getTheme());
            colorlight = context.getResources().getColor(R.color.orangelight, context.getTheme());
            cancelButton.setBackground(MusicUtils.createButtonDrawable(context,color,colorlight, true));
            messageText.setTextColor(color);
            authorText.setTextColor(color);
            nameInput.setTextColor(color);
            nameInput.setBackground(MusicUtils.createSimpleButtonDrawable(context, Color.WHITE,color));
            errorText.setTextColor(color);
            authorHint.setTextColor(color);
            saveButton.setBackground(MusicUtils.createButtonDrawable(context,color,colorlight, false));
            if(Melody.isNameTaken(context, existingName)){
                saveButton.setEnabled(true);
                saveButton.setText(R.string.update);
                isUpdate = true;
                nameInput.setText(existingName);
            }else{
                saveButton.setText(R.string.save);
                isUpdate = false;
            }
        }else if(mode == 3){
            messageText.setText(R.string.saverhythmtitle);
            color = context.getResources().getColor(R.color.red, context.getTheme());
            colorlight = context.getResources().getColor(R.color.redlight, context.getTheme());
            cancelButton.setBackground(MusicUtils.createButtonDrawable(context,color,colorlight, true));
            messageText.setTextColor(color);
            authorText.setTextColor(color);
            nameInput.setTextColor(color);
            nameInput.setBackground(MusicUtils.createSimpleButtonDrawable(context, Color.WHITE,color));
            errorText.setTextColor(color);
            authorHint.setTextColor(color);
            saveButton.setBackground(MusicUtils.createButtonDrawable(context,color,colorlight, false));
            if(Rhythm.exists(context, existingName)){
                saveButton.setEnabled(true);
                saveButton.setText(R.string.update);
                isUpdate = true;
                nameInput.setText(existingName);
            }else{
                saveButton.setText(R.string.save);
                isUpdate = false;
            }
        }else if(mode == 5){
            messageText.setText(R.string.savevoicetitle);
            color = context.getResources().getColor(R.color.blue, context.getTheme());
            colorlight = context.getResources().getColor(R.color.bluelight, context.getTheme());
            cancelButton.setBackground(MusicUtils.createButtonDrawable(context,color,colorlight, true));
            messageText.setTextColor(color);
            authorText.setTextColor(color);
            nameInput.setTextColor(color);
            nameInput.setBackground(MusicUtils.createSimpleButtonDrawable(context, Color.WHITE,color));
            errorText.setTextColor(color);
            authorHint.setTextColor(color);

            saveButton.setBackground(MusicUtils.createButtonDrawable(context,color,colorlight, false));
            if(VoiceRecording.recordingExists(context, existingName)){
                saveButton.setEnabled(true);
                saveButton.setText(R.string.update);
                isUpdate = true;
                nameInput.setText(existingName);
            }else{
                saveButton.setText(R.string.save);
                isUpdate = false;
            }
        }
    }

    public void show(){
        // The dialog is created first because the layout params below copy its window's current
        // attributes before changing them.
        dialog = new AlertDialog.Builder(context).create();

        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        // 270 by 220 dp; at density 3.0 that is 810 by 660 px, truncated by the int cast.
        wmlp.width = (int)(270 * context.getResources().getDisplayMetrics().density);
        wmlp.height = (int)(220 * context.getResources().getDisplayMetrics().density);
        wmlp.gravity = Gravity.CENTER;
        wmlp.windowAnimations = R.style.LeftRightDialogAnimation;

        View view = View.inflate(context, R.layout.dialog_mu_ui_save_element, null);

        // Sets not cancelable or cancelable when touch out
        dialog.setCanceledOnTouchOutside(false);
        // With both calls, neither an outside touch nor the back key closes the dialog, so it ends
        // only through save or cancel.
        dialog.setCancelable(false);

        dialog.setView(view); // sets the view of the dialog

        //sets the views
        messageText = view.findViewById(R.id.tvsavemessage);
        authorHint = view.findViewById(R.id.tvauthormsg);
        nameInput = view.findViewById(R.id.edtcompname);
        authorText = view.findViewById(R.id.tvauthora);
        // The trailing else belongs to the outer if. A pro profile or an empty authorName shows
        // the profile's author, or the suggestion placeholder when that author is empty. Only a
        // non-pro profile with a non-empty authorName shows the fixed example-works author text.
        if(profile.isPro || authorName.equals(""))
            if(profile.author.equals(""))authorText.setText(context.getString(R.string.authorsuggestion));
            else authorText.setText(profile.author);
        else authorText.setText("Tune Studio - Example Works");
        saveButton = view.findViewById(R.id.btnsave);
        cancelButton = view.findViewById(R.id.btncancel);
        errorText = view.findViewById(R.id.tvmsgerror);

        // sets the listeners
        setListeners();

        // Clears the name after the watcher is attached, so the empty check runs and saving starts
        // disabled with the error shown. applyStyle() below enables it again only in update mode,
        // by prefilling the stored name.
        nameInput.setText("");

        applyStyle();

        // not focusable while it is shown, so the system bars stay hidden
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        // keeps the dialog in immersive full screen mode
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Applied while the dialog is showing, so the window takes this size, centering and slide
        // animation. The transparent background leaves only the inflated layout drawn.
        dialog.getWindow().setAttributes(wmlp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
