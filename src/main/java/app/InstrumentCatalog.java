/*
 * Maps instrument ids to sample names and icons, and holds static app-wide constants such as
 * folder names, server base addresses and network limits. The three methods switch on the same ten
 * case-sensitive ids: isKnownInstrument reports whether an id is one of them, toSampleName builds
 * its sample name, and getInstrumentIcon loads its drawable. Each returns false or null for any
 * other id, so adding an instrument means adding its case to all three switches.
 */
package app;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.bridelin.musiccreator.R;

public class InstrumentCatalog {
    public static String rawDir = "raw";
    public static String appName = "MUSIC TOUCH APP";
    public static int maxVoices = 10;
    /**
     * 48 comma-separated wav file names in alphabetical order, each base name appearing with the
     * suffixes 2 to 5.
     */
    public static String sampleFiles = "a2.wav,a3.wav,a4.wav,a5.wav,as2.wav,as3.wav,as4.wav,as5.wav,b2.wav,b3.wav,b4.wav,b5.wav,c2.wav," +
                                    "c3.wav,c4.wav,c5.wav,cs2.wav,cs3.wav,cs4.wav,cs5.wav,d2.wav,d3.wav,d4.wav,d5.wav,ds2.wav,ds3.wav,ds4.wav,ds5.wav,"+
                                    "e2.wav,e3.wav,e4.wav,e5.wav,f2.wav,f3.wav,f4.wav,f5.wav,fs2.wav,fs3.wav,fs4.wav,fs5.wav,g2.wav,g3.wav,"+
                                    "g4.wav,g5.wav,gs2.wav,gs3.wav,gs4.wav,gs5.wav";
    public static String recordingsDir = "recordings";
    /**
     * firstServerUrl is also the default for AppSettings.contentServerUrl when no address is
     * stored.
     */
    public static String firstServerUrl = "https://api-one.example";
    public static String secondServerUrl = "https://api-two.example";
    public static String thirdServerUrl = "https://api-three.example";
    public static String fourthServerUrl = "https://api-four.example";
    public static String fifthServerUrl = "https://api-five.example";
    public static int timeoutMs = 15000;
    public static int pageSize = 25;
    public static int retryCount = 5;

    /**
     * A null baseId throws NullPointerException, since a switch on a String calls its hashCode.
     */
    public static boolean isKnownInstrument(String baseId){
        switch (baseId) {
            case "K":  // KICK
            case "S":  // SNARE
            case "PC": // PERCUSSION CLAVE
            case "H":  // HIHAT
            case "AK": // ACOUSTIC KICK
            case "AS": // ACOUSTIC SNARE
            case "AH": // ACOUSTIC HIHAT
            case "pad":
            case "piano":
            case "bass":
                return true;
            default:
                return false;
        }
    }

    /**
     * Drum ids return wavId unchanged, while pad, piano and bass prefix it with their id and an
     * underscore, so ("piano", "c4") gives "piano_c4". Unknown ids return null.
     */
    public static String toSampleName(String baseId, String wavId) {
        switch (baseId) {
            case "K":  // KICK
            case "S":  // SNARE
            case "PC": // PERCUSSION CLAVE
            case "H":  // HIHAT
            case "AK": // ACOUSTIC KICK
            case "AS": // ACOUSTIC SNARE
            case "AH": // ACOUSTIC HIHAT
                return wavId;
            case "pad":
                return "pad_" + wavId;
            case "piano":
                return "piano_" + wavId;
            case "bass":
                return "bass_" + wavId;
            default:
                return null;
        }
    }

    /**
     * Loads a drawable from the context's resources on each call. itemId must not be null, for the
     * same reason as in isKnownInstrument.
     */
    public static Drawable getInstrumentIcon(Context context, String itemId) {
        switch (itemId) {
            case "K":
                return ContextCompat.getDrawable(context,R.drawable.ic_ui_rc_kick_24dp);
            case "S":
                return ContextCompat.getDrawable(context,R.drawable.ic_ui_rc_snare_24dp);
            case "PC":
                return ContextCompat.getDrawable(context,R.drawable.ic_ui_rc_percussion_clave);
            case "H":
                return ContextCompat.getDrawable(context,R.drawable.ic_ui_rc_hihat_24dp);
            case "AK":
                return ContextCompat.getDrawable(context,R.drawable.ic_ui_rc_acustic_kick_24dp);
            case "AS":
                return ContextCompat.getDrawable(context,R.drawable.ic_ui_rc_acustic_snare_24dp);
            case "AH":
                return ContextCompat.getDrawable(context,R.drawable.ic_ui_rc_acustic_hihat_24dp);
            case "pad":
                return ContextCompat.getDrawable(context,R.drawable.ic_ui_mu_pad_24dp);
            case "bass":
                return ContextCompat.getDrawable(context,R.drawable.ic_ui_mu_bass_24dp);
            case "piano":
                return ContextCompat.getDrawable(context,R.drawable.ic_ui_mu_piano_24dp);
            default:
                return null;
        }
    }
}
