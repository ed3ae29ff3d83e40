/*
 * Opens the level chooser when created and again after each launched mode returns. Guided and
 * manual open manual mode with request code 2, guided adding the "guided" flag; instant opens the
 * instant-song screen with request code 1 and a "gobackto" extra. Cancelling the chooser finishes
 * the activity. When an instant song comes back marked for insertion, manual mode opens on that
 * composition instead of the chooser.
 */
package com.bridelin.musiccreator.uinterface;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.ActionListener;
import com.bridelin.musiccreator.uinterface.dialogs.LevelChooserDialog;

/**
 * Launcher: offers the song-creation levels and opens the chosen mode.
 */
public class Activity_mc_ui_welcome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the layout is inflated
        // with it.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mc_ui_welcome);
        showLevelChooser();
    }

    private void showLevelChooser() {
        new LevelChooserDialog(this, true, new ActionListener() {
            @Override
            public void onGuided() {
                startActivityForResult(new Intent(Activity_mc_ui_welcome.this, Activity_mc_ui_manual_mode.class)
                        .putExtra("guided", true), 2);
            }

            @Override
            public void onInstant() {
                Intent i = new Intent(Activity_mc_ui_welcome.this, Activity_mc_iu_instant_song.class);
                i.putExtra("gobackto", "levelDialog");
                startActivityForResult(i, 1);
            }

            @Override
            public void onManual() {
                startActivityForResult(new Intent(Activity_mc_ui_welcome.this, Activity_mc_ui_manual_mode.class), 2);
            }

            @Override
            public void onCancel() {
                finish();
            }
        }).show();
    }

    /**
     * An instant song chosen for insertion opens in manual mode; any other return shows the levels
     * again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 can carry an "insert" action; a back press returns null data, so the
        // chooser shows again.
        if (requestCode == 1 && data != null && "insert".equals(data.getStringExtra("action"))) {
            // The long "selectedId" is narrowed to an int for the "compositionid" extra, and is 0
            // when the extra is absent.
            startActivityForResult(new Intent(this, Activity_mc_ui_manual_mode.class)
                    .putExtra("compositionid", (int) data.getLongExtra("selectedId", 0)), 2);
        } else {
            showLevelChooser();
        }
    }
}
