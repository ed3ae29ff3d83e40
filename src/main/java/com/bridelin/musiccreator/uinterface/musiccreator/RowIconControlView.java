/*
 * Header for one track row, made of an icon, a volume seek bar and mute and solo toggles inflated
 * from a layout, which passes icon touches and toggle changes on to a ViewVisibilityListener.
 * Volume and mute/solo start hidden, volume starts at AppSettings.channelVolume in a disabled seek
 * bar, and both toggles start off.
 */
package com.bridelin.musiccreator.uinterface.musiccreator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.ViewVisibilityListener;

import app.AppSettings;

public class RowIconControlView extends LinearLayout {

    private ViewVisibilityListener rowIconActionListener;
    private LinearLayout muteSoloLayout;
    private ImageView iconImage;
    private SeekBar volumeSeekBar;
    private ToggleButton muteButton, soloButton;
    private AppSettings trackParams;

    public RowIconControlView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(final Context context) {
        inflate(context, R.layout.custom_mu_row_icon_control_view, this);
        muteButton = (ToggleButton) findViewById(R.id.mute);
        soloButton = (ToggleButton) findViewById(R.id.solo);
        volumeSeekBar = (SeekBar) findViewById(R.id.volume);
        iconImage = (ImageView) findViewById(R.id.icon);
        trackParams = new AppSettings(context);
        muteSoloLayout = (LinearLayout) findViewById(R.id.btn_mute_solo_layout);
        // Only the volume bar and the mute/solo group are hidden; the icon stays visible.
        setControlsVisibility(INVISIBLE);
        // The reset runs before the toggle listeners are attached, so clearing the toggles here
        // does not send onSoloChanged or onMuteChanged.
        resetControls();
        setupListeners(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners(Context context) {
        ((ConstraintLayout) findViewById(R.id.icon_volume_layout)).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only a down reports the icon touch; returning false leaves that down to the
                // layout's own handling, while every other action is consumed here.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (rowIconActionListener != null)
                        rowIconActionListener.onIconClicked(view);
                    return false;
                }
                return true;
            }
        });
        // Fires for user taps and for setChecked calls alike, so the listener hears both.
        soloButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (rowIconActionListener != null)
                    rowIconActionListener.onSoloChanged(isOn);
            }
        });
        muteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (rowIconActionListener != null)
                    rowIconActionListener.onMuteChanged(isOn);
            }
        });
    }

    private void resetControls() {
        volumeSeekBar.setProgress(trackParams.channelVolume);
        // The seek bar only shows the volume; setVolume is the way its value changes.
        volumeSeekBar.setEnabled(false);
        soloButton.setChecked(false);
        muteButton.setChecked(false);
    }

    public void setControlsVisibility(int state) {
        volumeSeekBar.setVisibility(state);
        muteSoloLayout.setVisibility(state);
    }

    public ViewVisibilityListener getRowIconActionListener() {
        return rowIconActionListener;
    }

    public void setIconColor(int color) {
        // Tints the icon drawable without replacing it.
        iconImage.setColorFilter(color);
    }

    public void setImageDrawable(Drawable res) {
        iconImage.setImageDrawable(res);
        // The background is cleared so only the new drawable shows.
        iconImage.setBackground(null);
    }

    public void setRowIconClickListener(ViewVisibilityListener rowIconClickListener) {
        rowIconActionListener = rowIconClickListener;
    }

    public void setVolume(int volume) {
        volumeSeekBar.setProgress(volume);
    }


}
