/*
 * Gathers Android storage helpers: permission and free-space checks that return small int state
 * codes, stream-based file copies, name and extension parsing, and loading icons from the private
 * images directory with SVG rasterizing. An instance holds a Context and the Uri and path of the
 * last file it opened. openAudioOutput and openDocumentOutput use a MediaStore insert on Android
 * 10 and later, or a plain file in public external storage before that, and record both values so
 * callers can locate the result after writing.
 */
package app.media;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import com.bridelin.musiccreator.uinterface.DrawUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.UUID;

public class StorageHelper { 
	  // App folders
	  public static String APP_FOLDER = "/MusicCreator/";

	  // StorageAccess STATES
	  public static int STORAGE_READY = 0;
	  /**
	   * STORAGE_* and AUDIO_* reuse the values 0 to 2, so compare a result only with the set
	   * belonging to the method that returned it.
	   */
	  public static int STORAGE_NOT_MOUNTED = 1; 
	  public static int STORAGE_REQUEST_PENDING = 2;   

	  // RecordAccess STATES
	  public static int AUDIO_READY = 0;
	  public static int AUDIO_LOW_SPACE = 1;
	  public static int PERMISSION_PENDING = 2;
  
	  // mime types
	  public static String MIME_WAV = "audio/wav";
	  public static String MIME_JSON = "text/json";
	  public static String MIME_MIDI = "audio/mid";
	  public static String MIME_AAC = MediaFormat.MIMETYPE_AUDIO_AAC;

    private static final String LOG_TAG = "b";
	Context context;
	/**
	 * Overwritten by each open*Output call with the destination of the stream it returned, so read
	 * getLastUri and getLastPath before opening another file.
	 */
	Uri lastUri;
	String lastPath;

	public StorageHelper(Context context){ 
	  this.context = context;
	} 
 	  
  /**
   * On API 23 and later, a missing RECORD_AUDIO grant starts a request with code 2 and returns
   * PERMISSION_PENDING immediately; the answer arrives in the activity's permission callback. With
   * the grant, or on older versions where it is given at install, under 20 MB free gives
   * AUDIO_LOW_SPACE.
   */
  public static int checkRecordPermission(Context context){
    if (Build.VERSION.SDK_INT >= 23)  { 
      if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
          == PackageManager.PERMISSION_GRANTED) {
        if (StorageHelper.availableMegabytes(context) < 20){
          return AUDIO_LOW_SPACE; 
        }
        return AUDIO_READY; 
      }else{ 
        // The cast throws ClassCastException unless context is an Activity.
        ActivityCompat.requestPermissions((Activity)context , new String[]{Manifest.permission.RECORD_AUDIO}, 2);  
        return PERMISSION_PENDING;
      }
    }else{
      if (StorageHelper.availableMegabytes(context) < 20){
        return AUDIO_LOW_SPACE; 
      }
      return AUDIO_READY; 
    }
  }
  
  /**
   * Same pattern as checkRecordPermission for WRITE_EXTERNAL_STORAGE, with request code 1 and a
   * mounted-storage check instead of a space check.
   */
  public static int checkStoragePermission(Context context){ 
    if (Build.VERSION.SDK_INT >= 23) { 
      if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
          == PackageManager.PERMISSION_GRANTED) {
        if (!StorageHelper.isExternalStorageMounted()){
          return STORAGE_NOT_MOUNTED; 
        }
        return STORAGE_READY; 
      }else{ 
        ActivityCompat.requestPermissions((Activity)context, 
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);  
        return STORAGE_REQUEST_PENDING;
      }
    }else{
      if (!StorageHelper.isExternalStorageMounted()){
        return STORAGE_NOT_MOUNTED; 
      }
      return STORAGE_READY; 
    }
  }
  
  /**
   * Nested finally blocks close the output before the input, and still close the input if opening
   * dst throws. An existing dst is truncated first.
   */
  public static void copyFile(File src, File dst) throws IOException {
    InputStream in = new FileInputStream(src);
    try {
      OutputStream out = new FileOutputStream(dst);
      try {
        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }

  /**
   * Copies the first bytes bytes of src, or all of src if it is shorter.
   */
  public static void copyBytes(File src, File dst, int bytes) throws IOException {
    copyRange(src, dst, 0, bytes);
  }

  /**
   * Copies up to len bytes starting offset bytes into src; dst is shorter if src ends first. For
   * example, offset 100 and len 2500 write chunks of 1024, 1024 and then 452 before the loop
   * stops. With len 0 the first pass writes nothing and breaks.
   */
  public static void copyRange(File src, File dst, int offset, int len) throws IOException {
    InputStream in = new FileInputStream(src);
    try {
      OutputStream out = new FileOutputStream(dst);
      try {
        if (offset > 0) {
          in.skip(offset);
        }
        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len_total = 0;
        int len_act = 0;
        int len_left = 0;
        while ( (len_act = in.read(buf)) > 0) {
          len_left = len - len_total;
          // Trims the final chunk so no more than len bytes are written in total.
          len_act = Math.min(len_act, len_left);
          out.write(buf, 0, len_act);
          len_total += len_act;
          if (len_total >= len) {
            break;
          }
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }
  
  /**
   * Free space on the volume holding the app's internal files directory, in whole MiB rounded
   * down. For example, 5000 free blocks of 4096 bytes is 20,480,000 bytes, which gives 19.
   */
  public static long availableMegabytes(Context context) {
    File mPath = new File(context.getFilesDir().getPath());
    StatFs stat = new StatFs(mPath.getPath());
    long blockSize = 0L;
    long availableBlocks = 0L;
    // The long getters exist from API 18; older versions fall back to the int ones.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      blockSize = stat.getBlockSizeLong();
      availableBlocks = stat.getAvailableBlocksLong();
    }else{
      blockSize = stat.getBlockSize();
      availableBlocks = stat.getAvailableBlocks();
    }
    return (availableBlocks * blockSize) / (1024 * 1024);
  }

  /**
   * Returns the text after the last dot, or the whole name when there is no dot: "song.mix.wav"
   * gives "wav" and "readme" gives "readme". For "a." the result is "a", because split drops
   * trailing empty strings.
   */
  public static String getExtension(String fileName) {
    String regexp = "\\.";
    String[] elem = fileName.split(regexp);
    String ext = "";
    if (elem != null && elem.length > 0) {
      ext = elem[elem.length - 1];
    }
    return ext;
  }

  /**
   * Builds a path without creating the file, inside the app-private directory folder, which getDir
   * creates if it is missing. All spaces are stripped from file, and when unique is set a random
   * UUID is prefixed with no separator.
   */
  public static File createFile(Context context, String folder, String file, boolean unique) {
    File directory = new ContextWrapper(context).getDir(folder, Context.MODE_PRIVATE);
    String tmp = file.replaceAll(" ", "");
    String name = (unique) ? UUID.randomUUID() + tmp : tmp;
    File path = new File(directory, name);
    return path;
  }

  public static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      return true;
    }
    return false;
  }

  /**
   * Case-insensitive. A bare name "svg" also matches, since getExtension returns the whole name
   * when there is no dot.
   */
  public static boolean isSvg(String fileName) {
    if (getExtension(fileName).toLowerCase().equals("svg")) {
      return true;
    }
    return false;
  }

  /**
   * Reads name from the private images directory. SVG is rasterized into a 45 dp square ARGB
   * bitmap; other formats go to BitmapFactory, which returns null for undecodable data. A missing
   * file or a bad SVG is reported to Crashlytics and logged, and null is returned.
   */
  public static Bitmap loadImage(Context context, String name) {
    File directory = new ContextWrapper(context.getApplicationContext()).getDir("images", Context.MODE_PRIVATE);
    try {
      File file = new File(directory.getAbsolutePath(), name);
      InputStream stream = new FileInputStream(file);
      Bitmap ima = null;
      if (isSvg(name)) {
        SVG doc = SVG.getFromInputStream(stream);
        int iconSize = DrawUtils.dpToPxInt(context, 45);
        ima = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(ima);
        // The target rectangle makes the document scale to fill the square icon.
        doc.renderToCanvas(canvas, new RectF(0, 0, iconSize, iconSize));
      } else {
        ima = BitmapFactory.decodeStream(stream);
      }
      return ima;
    } catch (FileNotFoundException | SVGParseException e) {
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("FilesManager", "Error 1");
      com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
      Log.e(LOG_TAG, "o se pudo cargar imagen. " + e.getMessage());
      e.printStackTrace();
      return null;
    }
  }

  //obtener name without extension
  public static String removeExtension(String name) {
    // Joins every dot-separated part except the last, with dots between them: "a.b.wav" gives
    // "a.b". A name without a dot gives an empty string, and so does "x.", since split drops the
    // trailing empty part.
    String[] elem = name.split("\\.");
    String par = "";
    if (elem != null && elem.length > 0) {
      for (int i = 0; i < elem.length - 1; ++i) {
        par += elem[i];
        if (i + 1 < elem.length - 1) {
          par += ".";
        }
      }
    }
    return par;
  }


  /**
   * Maps mime to an extension (AAC to .mp3, WAV to .wav, MIDI to .midi, anything else to .mc) and
   * returns an open stream that the caller must close. On Android 10 and later it inserts a
   * MediaStore audio row under the Music folder. On earlier versions it writes into the
   * MusicCreator folder inside public Music storage.
   */
  public OutputStream openAudioOutput(String name, String mime) throws Exception {
    String folder = APP_FOLDER;
    String file_name = name + ((mime.equals(MIME_AAC)) ? ".mp3" : (mime.equals(MIME_WAV) ? ".wav" : (mime.equals(StorageHelper.MIME_MIDI) ? ".midi" : ".mc")));
    OutputStream out = null;
    lastPath = "";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      lastUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      // Removes any earlier audio entry with the same display name, so saving again replaces it.
      context.getContentResolver().delete(lastUri, MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[]{file_name});
      ContentResolver resolver = context.getContentResolver();
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, file_name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC);
      lastUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      // requireNonNull throws if the insert produced no row.
      out = resolver.openOutputStream(Objects.requireNonNull(lastUri));
      String[] projection = {MediaStore.MediaColumns.DATA};
      // The path comes from the new row's DATA column. If the query returns no cursor, lastPath
      // stays empty.
      Cursor cursor = context.getContentResolver().query(lastUri, projection, null, null, null);
      if (cursor != null) {
        cursor.moveToFirst();
        int column_index = cursor.getColumnIndex(projection[0]);
        lastPath = cursor.getString(column_index);
        cursor.close();
      }
    } else {
      String appFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + folder;
      File rootDir = new File(appFolder);
      rootDir.mkdirs();
      File destFile = new File(rootDir, file_name);
      lastPath = destFile.getAbsolutePath();
      // getUriForFile throws IllegalArgumentException unless a provider with the packageName +
      // ".provider" authority is declared and covers this folder.
      lastUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", destFile);
      out = new FileOutputStream(destFile);
    }
    return out;
  }

  /**
   * Same flow as openAudioOutput for documents, in the MusicCreator folder under Documents: JSON
   * gets .json and anything else .mc. On Android 10 and later, the delete matches the display name
   * across the whole external Files collection, not only this folder.
   */
  public OutputStream openDocumentOutput(String name, String mime) throws Exception {
    String folder = Environment.DIRECTORY_DOCUMENTS + APP_FOLDER;
    String file_name = name + ((mime.equals(MIME_JSON)) ? ".json" : ".mc");
    OutputStream out = null;
    lastPath = "";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      lastUri = MediaStore.Files.getContentUri("external");
      context.getContentResolver().delete(lastUri, MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[]{file_name});
      ContentResolver resolver = context.getContentResolver();
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, file_name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
      lastUri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
      out = resolver.openOutputStream(Objects.requireNonNull(lastUri));
      if (lastUri == null) {
        Log.e(LOG_TAG, "uri is null");
      }
      String[] projection = {MediaStore.MediaColumns.DATA};
      Cursor cursor = context.getContentResolver().query(lastUri, projection, null, null, null);
      if (cursor != null) {
        cursor.moveToFirst();
        int column_index = cursor.getColumnIndex(projection[0]);
        lastPath = cursor.getString(column_index);
        cursor.close();
      }
    } else {
      String appFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + APP_FOLDER;
      File rootDir = new File(appFolder);
      rootDir.mkdirs();
      File destFile = new File(rootDir, file_name);
      lastPath = destFile.getAbsolutePath();
      lastUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", destFile);
      out = new FileOutputStream(destFile);
    }
    return out;
  }


  public String getLastPath() {
    return lastPath;
  }


  public Uri getLastUri() {
    return lastUri;
  }
}
