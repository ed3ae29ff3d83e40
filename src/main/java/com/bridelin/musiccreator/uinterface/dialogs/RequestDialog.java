/*
 * Shows a fixed-size modal dialog in which the user types a request text and a link, then hands
 * both strings to a RenameListener. The constructor only stores the context, kind and listener.
 * show() builds the window, looks up the views, then calls setListeners() and later applyStyle();
 * both read the view fields, so they depend on show() having filled them first. Kind 3 and kind 6
 * pick the message wording and the empty-text check, while any other kind gets no message and no
 * check. Send and cancel each call the listener once and then dismiss the dialog.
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

import app.MusicUtils;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.RenameListener;

import java.util.Objects;

public class RequestDialog {

    /**
     * Selects wording and validation: only 3 and 6 are handled, both with the same blue colors,
     * differing only in the element name placed into the message and error strings.
     */
    private int kind;
    Context context;
    AlertDialog dialog;

    private TextView messageText;
    private TextView linkLabel;
    private EditText requestInput;
    private EditText linkInput;
    private Button sendButton;
    private ImageButton cancelButton;
    private TextView errorText;

    private String inputText;
    private RenameListener listener;


    public RequestDialog(Context context, int kind, RenameListener listener){
        this.context = context;
        this.listener = listener;
        this.kind = kind;
    }

    private void setListeners(){

        sendButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the request text first and the link text second, both read at click time,
                // then dismisses; the link field has no check of its own, so it may be empty.
                listener.onRename(requestInput.getText().toString(),linkInput.getText().toString());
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

        // For kind 3 or 6, empty text disables send and shows the empty-element error naming the
        // element, and any non-empty text enables send again. For other kinds the watcher only
        // records the text.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                inputText = charSequence.toString();

                if(kind == 3){
                    if(inputText.length()==0){
                        errorText.setText(context.getString(R.string.elemEmpty, context.getString(R.string.rhythmMin)));
                        sendButton.setEnabled(false);
                    }else{
                        sendButton.setEnabled(true);
                    }
                }else if(kind == 6){
                    if(inputText.length()==0){
                        errorText.setText(context.getString(R.string.elemEmpty, context.getString(R.string.instrumentMin)));
                        sendButton.setEnabled(false);
                    }else{
                        sendButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        // Only the request field is watched, so the send button's state depends on it alone.
        requestInput.addTextChangedListener(textWatcher);
    }

    /**
     * Only kinds 3 and 6 set a message and colors; for any other kind the views keep their layout
     * defaults apart from the send label.
     */
    private void applyStyle(){
        sendButton.setText(R.string.request);
        int color;
        int colorlight;
        if(kind == 3){
            messageText.setText(context.getString(R.string.requestmessage, context.getString(R.string.rhythmMin)));
            color = context.getResources().getColor(R.color.blue, context.getTheme());
            colorlight = context.getResources().getColor(R.color.bluelight, context.getTheme());
            cancelButton.setBackground(MusicUtils.createButtonDrawable(context,color,colorlight, true));
            messageText.setTextColor(color);
            linkInput.setTextColor(color);
            linkInput.setBackground(MusicUtils.createSimpleButtonDrawable(context, Color.WHITE,color));
            requestInput.setTextColor(color);
            requestInput.setBackground(MusicUtils.createSimpleButtonDrawable(context,Color.WHITE,color));
            errorText.setTextColor(color);
            linkLabel.setTextColor(color);

        }else if(kind == 6){
            messageText.setText(context.getString(R.string.requestmessage, context.getString(R.string.instrumentMin)));
            color = context.getResources().getColor(R.color.blue, context.getTheme());
            colorlight = context.getResources().getColor(R.color.bluelight, context.getTheme());
            cancelButton.setBackground(MusicUtils.createButtonDrawable(context,color,colorlight, true));
            messageText.setTextColor(color);
            linkInput.setTextColor(color);
            linkInput.setBackground(MusicUtils.createSimpleButtonDrawable(context, Color.WHITE,color));
            requestInput.setTextColor(color);
            requestInput.setBackground(MusicUtils.createSimpleButtonDrawable(context,Color.WHITE,color));
            errorText.setTextColor(color);
            linkLabel.setTextColor(color);
        }
    }

    public void show(){
        dialog = new AlertDialog.Builder(context).create();

        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
        // Sizes are given in dp and converted to pixels: at density 2.0 the window is 800 by 426
        // px, and the int cast drops any fraction.
        wmlp.width = (int) (400 * context.getResources().getDisplayMetrics().density);
        wmlp.height = (int)(213 * context.getResources().getDisplayMetrics().density);
        wmlp.gravity = Gravity.CENTER;
        wmlp.windowAnimations = R.style.LeftRightDialogAnimation;

        View view = View.inflate(context, R.layout.dialog_mu_ui_request_element, null);

        // Sets not cancelable or cancelable when touch out
        dialog.setCanceledOnTouchOutside(false);
        // With both calls, neither an outside touch nor the back key closes the dialog, so it ends
        // only through send or cancel.
        dialog.setCancelable(false);

        dialog.setView(view); // sets the view of the dialog

        //sets the views
        messageText = view.findViewById(R.id.tvrequestmessage);
        linkLabel = view.findViewById(R.id.tvlinkmessage);
        requestInput = view.findViewById(R.id.edtrequest);
        linkInput = view.findViewById(R.id.edtlink);
        sendButton = view.findViewById(R.id.btnrequest);
        cancelButton = view.findViewById(R.id.btncancel);
        errorText = view.findViewById(R.id.tvmsgerror);

        // sets the listeners
        setListeners();

        // Runs after setListeners(), so the watcher sees the empty text; for kinds 3 and 6, send
        // starts disabled with the error shown until the user types.
        requestInput.setText("");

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

        // Applied once the dialog is showing, so these size, centering and animation values are
        // the ones the window ends up with. The transparent background replaces the default window
        // background, so only the inflated layout is drawn.
        dialog.getWindow().setAttributes(wmlp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
