package com.bridelin.musiccreator.uinterface;

import android.content.ContentValues;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.tutorial.TutorialPagerAdapter;

/**
 * Tutorial overlay drawn over the calling editor: its pages point at the screen positions that the
 * editor passes as extras.
 */
public class Activity_mc_ui_tutorial extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are built from the launch extras only, so no saved fragment state is restored.
        super.onCreate(null);
        setContentView(R.layout.activity_mc_ui_tutorial);
        // Only Integer and Boolean extras reach the pages. Extras of any other type are dropped.
        ContentValues values = new ContentValues();
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras, because the pages take their screen positions
        // from them.
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof Integer) {
                values.put(key, (Integer) value);
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value);
            }
        }
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new TutorialPagerAdapter(this, getSupportFragmentManager(), values));
    }

    public void closeTutorial() {
        finish();
    }
}
