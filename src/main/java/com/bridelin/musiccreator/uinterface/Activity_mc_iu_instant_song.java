/*
 * Hosts a fullscreen screen built on a tabbed pager whose tab strip is kept invisible, with an
 * optional banner picked by the mobileService setting. onCreate hides the system bars, reads the
 * "gobackto" extra, wires the wait overlay, sets up the banner and attaches the pager adapter.
 * setWaitVisible switches a looping wait animation and a touch-blocking overlay on or off. Unless
 * setFinishOnPause(false) is called first, any pause ends the screen with RESULT_OK and an
 * "action" extra of "mainWindow" or "levelDialog"; banner pause, resume and destroy follow the
 * activity lifecycle.
 */
package com.bridelin.musiccreator.uinterface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.AppSettings;
import app.ads.AdProvider;
import app.ads.GoogleAdProvider;
import app.ads.HuaweiAdProvider;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.common.components.SwipeDisabledViewPager;
import com.bridelin.musiccreator.uinterface.composition.TabPagerAdapter;
import com.google.android.material.tabs.TabLayout;

public class Activity_mc_iu_instant_song extends AppCompatActivity {

    TabPagerAdapter pagerAdapter;
    AppSettings settings;
    AdProvider adBanner;
    String goBackTo;
    Drawable waitDrawable;
    ImageView waitAnim;
    TextView waitMessage;
    AnimatedVectorDrawable waitVector;
    ImageView overlay;
    public SwipeDisabledViewPager viewPager;
    /**
     * When true, the next onPause ends the activity with a result; onPause sets it back to true
     * each time, so a false value spares only one pause.
     */
    boolean finishOnPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mc_iu_instant_song);
        hideSystemUi();
        Intent iTmp = this.getIntent();
        finishOnPause = true;
        // Read once and compared only in finishWithResult, where any value other than "mainWindow"
        // produces "levelDialog".
        goBackTo = iTmp.getStringExtra("gobackto");
        waitAnim = findViewById(R.id.waitanim);
        overlay = findViewById(R.id.inactive);
        waitMessage = findViewById(R.id.waitmessage);
        waitDrawable = waitAnim.getDrawable();
        // The cast requires the waitanim image to hold an AnimatedVectorDrawable; any other
        // drawable throws ClassCastException here.
        waitVector = (AnimatedVectorDrawable) waitDrawable;
        // The screen starts with the overlay transparent and letting touches through, and with the
        // animation and message hidden.
        setWaitVisible(false, "");
        settings = new AppSettings(this);
        // setupBanner reads settings, so it must run after AppSettings is built.
        setupBanner();
        pagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager(), settings);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // INVISIBLE keeps the tab strip's layout space while hiding it; the pager still works
        // through viewPager.
        tabLayout.setVisibility(View.INVISIBLE);
    }

    private void setupBanner() {
        adBanner = null;
        // adBanner stays null for any mobileService other than "hms" or "gms", which is why every
        // later banner call checks for null. Pro users still get a provider with analytics, but no
        // banner is loaded.
        if (settings.mobileService.equals("hms")) {
            adBanner = new HuaweiAdProvider();
            if (!settings.isPro) {
                adBanner.initialize(this);
                adBanner.setBannerId(getString(R.string.BannerInstantHms));
                adBanner.loadBanner(this, findViewById(R.id.adContainer));
            }
            adBanner.initAnalytics();
        } else if (settings.mobileService.equals("gms")) {
            adBanner = new GoogleAdProvider();
            if (!settings.isPro) {
                adBanner.initialize(this);
                adBanner.setBannerId(getString(R.string.BannerInstantAdmob));
                adBanner.loadBanner(this, findViewById(R.id.adContainer));
            }
            adBanner.initAnalytics();
        }

    }

    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                // Usar la bandera del sticky para que la barra no cambie
                // con los swipes del usuario sobre la pantalla
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Para evitar empujar el contenido cuando se oculta la barra de estatus
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * With pActive true, the overlay is tinted and consumes every touch and the animation shows;
     * with false, all of this is undone. The message is only set when activating with non-empty
     * text and only cleared when deactivating with empty text, so hiding with non-empty text keeps
     * the old message visible.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setWaitVisible(boolean pActive, String pMessage) {
        if (pActive) {
            if (!pMessage.equals("")) {
                waitMessage.setVisibility(View.VISIBLE);
                waitMessage.setText(pMessage);
            }
            overlay.setBackgroundColor(ContextCompat.getColor(Activity_mc_iu_instant_song.this, R.color.popupbackcolor));
            waitAnim.setVisibility(View.VISIBLE);
            // The end callback restarts the drawable, so the animation loops until stop is called;
            // starting is skipped if it is already running.
            if (waitDrawable instanceof AnimatedVectorDrawable && !waitVector.isRunning()) {
                waitVector.registerAnimationCallback(new Animatable2.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        waitVector.start();
                    }
                });
                waitVector.start();
            }
            overlay.setOnTouchListener(new View.OnTouchListener() {

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consumed so it doesn't reach the views below
                    return true;
                }
            });
        } else {
            if (pMessage.equals("")) {
                waitMessage.setVisibility(View.GONE);
                waitMessage.setText("");
            }
            overlay.setBackgroundColor(ContextCompat.getColor(Activity_mc_iu_instant_song.this, R.color.transparente));
            waitAnim.setVisibility(View.GONE);
            if (waitVector.isRunning()) {
                waitVector.stop();
            }
            overlay.setOnTouchListener(new View.OnTouchListener() {

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // not consumed so pass it to the views below
                    return false;
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Cuando la ventana gana foco, esconde las barras de nuevo.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Releases the pager adapter, returns the chosen "action" to the caller, then finishes;
     * goBackTo must be non-null because equals is called on it.
     */
    public void finishWithResult() {
        pagerAdapter.release();
        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();
        if (goBackTo.equals("mainWindow")){
            bundle.putString("action", "mainWindow");
        }
        else{
            bundle.putString("action", "levelDialog");
        }
        returnIntent.putExtras(bundle);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onDestroy(){
        // No provider exists when mobileService matched neither value.
        if(adBanner!=null){
            adBanner.destroy(this);
        }
        pagerAdapter.release();
        super.onDestroy();
    }

    /**
     * Forwards an analytics event to the provider; nothing happens when no provider was created.
     */
    public void forwardBannerData(String name, String data, String tag){
        if(adBanner!=null){
            adBanner.logEvent(name, data, tag);
        }
    }

    /**
     * Passing false lets the screen survive the next pause only, for example while another
     * activity is shown on top.
     */
    public void setFinishOnPause(boolean isFinish){
        finishOnPause = isFinish;
    }

    @Override
    public void onPause(){
        if(adBanner!=null){
            adBanner.pause(this);
        }
        // Any pause, such as leaving the app or opening another screen, closes this one with a
        // result unless the flag was cleared just before.
        if(finishOnPause) {
            finishWithResult();
        }
        finishOnPause = true;
        super.onPause();
    }

    @Override
    public void onResume(){
        // Resumes the banner before the superclass call, mirroring the pause handling above.
        if(adBanner!=null){
            adBanner.resume(this);
        }
        super.onResume();
    }
}
