package com.bridelin.musiccreator.uinterface;

import androidx.appcompat.app.AppCompatActivity;

public class Activity_mc_ui_manual_mode extends AppCompatActivity {

    // Start routes chosen in ScaleDialog (0, 4 and 5 are its own modes).
    public static final int ROUTE_NEW_PROJECT = 1;
    public static final int ROUTE_LOAD_LAST = 2;
    public static final int ROUTE_LIBRARY = 3;

    public Boolean hasChanges = false;

    public boolean checkStorageWritable() {
        // Interim: joined to StorageHelper.checkStoragePermission once that class compiles.
        return false;
    }

    public void setUnsavedChanges(boolean changed) {
        hasChanges = changed;
    }
}
