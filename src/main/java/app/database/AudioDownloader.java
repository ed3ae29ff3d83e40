/*
 * Saves a stream into an app-private directory named by dirName, under the name in fileName.
 * downloadAndExtract also unzips the saved archive in place, deletes the archive, and decodes each
 * extracted mp3 into a pcm file and then a wav file beside it. While it copies, it reports
 * progress through a ProgressListener, but only when totalSize is known. isCached checks for
 * fileName under a subpath of that directory. moveSvgFiles moves .svg files into a second private
 * directory, which must first be named with setTargetDir. fileName must be set before either save
 * method runs, because both write to it.
 */
package app.database;

import android.content.Context;
import android.content.ContextWrapper;

import app.audio.AudioUtil;
import app.media.StorageHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class AudioDownloader {

    private String dirName;
    private String fileName;
    /**
     * Stays null until setTargetDir is called; moveSvgFiles does nothing while it is null.
     */
    private String targetDir;
    private Context context;
    /**
     * The expected byte count used to scale progress; 0 turns progress reporting off.
     */
    private long totalSize;
    private ProgressListener progressListener;

    public AudioDownloader(String dirName, String fileName, long totalSize, Context context){
        this.dirName = dirName;
        this.fileName = fileName;
        this.context = context;
        this.totalSize = totalSize;
    }

    /**
     * Leaves totalSize at 0, so downloadAndExtract reports no progress.
     */
    public AudioDownloader(String dirName, Context context){
        this.dirName = dirName;
        this.fileName = "";
        this.context = context;
    }

    /**
     * Sets totalSize to 0 explicitly, so this instance reports no progress.
     */
    public AudioDownloader(String dirName, String fileName, Context context) {
        this.dirName = dirName;
        this.fileName = fileName;
        this.context = context;
        totalSize = 0;
    }

    /**
     * Context.getDir returns the private directory and creates it if it is missing.
     */
    public boolean isCached(String subDir) {
        ContextWrapper contextWrapper = new ContextWrapper(context.getApplicationContext());
        File targetDirectory = contextWrapper.getDir(dirName, Context.MODE_PRIVATE);
        // subDir is joined to the directory path as plain text with no separator, so it must start
        // with one: "/x" checks <dir>/x/fileName.
        File targetFile = new File(targetDirectory + subDir, fileName);
        return targetFile.exists();
    }

    public void moveSvgFiles() {
        if(targetDir == null) {
            return;
        }
        ContextWrapper contextWrapper = new ContextWrapper(context.getApplicationContext());
        File sourceDirectory = contextWrapper.getDir(dirName, Context.MODE_PRIVATE);

        File targetDirectory = contextWrapper.getDir(targetDir, Context.MODE_PRIVATE);
        // Matching is case-sensitive, so a name ending in ".SVG" stays where it is.
        String[] files = sourceDirectory.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                return (filename.endsWith(".svg"));
            }
        });
        for (String fileName : files) {
            File sourceFile = new File(sourceDirectory, fileName);
            sourceFile.renameTo(new File(targetDirectory, fileName));
        }
    }

    /**
     * Writes all of input to fileName in 8192-byte chunks, then extracts it as a zip into the same
     * directory and returns that directory's path. input is read to its end but not closed here,
     * so the caller keeps ownership of it.
     */
    public String downloadAndExtract(InputStream input, int maxProgress) throws IOException {
        int count;
        byte data[] = new byte[8192];
        long total = 0;

        ContextWrapper contextWrapper = new ContextWrapper(context.getApplicationContext());
        File targetDirectory = contextWrapper.getDir(dirName, Context.MODE_PRIVATE);
        File outFile = new File(targetDirectory, fileName);
        OutputStream output = new BufferedOutputStream(new FileOutputStream(outFile));
        while ((count = input.read(data)) != -1) {
            total += count;
            output.write(data, 0, count);
            if(progressListener != null && this.totalSize > 0){
                // Scales bytes read to maxProgress, e.g. 4096 of 8192 bytes with max 100 gives 50;
                // skipped when totalSize is unknown.
                progressListener.onProgress(maxProgress * total / this.totalSize);
            }
        }
        // Flushing and closing first puts every buffered byte on disk before ZipUtils reopens the
        // file by path.
        output.flush();
        output.close();
        List<String> files;
        files = ZipUtils.unzip(outFile.getAbsolutePath(), targetDirectory.getAbsolutePath());
        // The archive is removed even when unzip returned null.
        outFile.delete();
        // null from unzip means extraction failed; nothing is converted, but the directory path is
        // still returned.
        if(files != null && files.size() > 0) {
            for(String fullFile : files) {
                String ext = StorageHelper.getExtension(fullFile);
                // The pcm and wav names are the mp3 path without its extension.
                String fileName = StorageHelper.removeExtension(fullFile);
                // The comparison ignores case, so "A.MP3" is converted just as "a.mp3" is.
                if(ext.toLowerCase().equals("mp3")) {
                    File mp3File = new File(fullFile);
                    String pcmName = fileName + ".pcm";
                    String wavName = fileName + ".wav";
                    File pcmFile = new File(pcmName);
                    // The pcm file must exist before wrapAsWav reads it: /dir/a.mp3 becomes
                    // /dir/a.pcm, then /dir/a.wav.
                    AudioUtil.decodeMp3ToWav(mp3File, pcmFile, true);
                    File wavFile = new File(wavName);
                    AudioUtil.wrapAsWav(pcmFile, wavFile, true);
                }
            }
        }
        return targetDirectory.getAbsolutePath();
    }

    /**
     * Copies input as-is in 1024-byte chunks, with no extraction and no progress, and returns the
     * directory path.
     */
    public String saveStream(InputStream input) throws IOException
    {
        int count;
        byte data[] = new byte[1024];

        ContextWrapper contextWrapper = new ContextWrapper(context.getApplicationContext());
        File targetDirectory = contextWrapper.getDir(dirName, Context.MODE_PRIVATE);
        File outFile = new File(targetDirectory, fileName);
        OutputStream output = new BufferedOutputStream(new FileOutputStream(outFile));
        while ((count = input.read(data)) != -1) {
            output.write(data, 0, count);
        }
        output.flush();
        output.close();
        return targetDirectory.getAbsolutePath();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setTargetDir(String targetDir) {
        this.targetDir = targetDir;
    }

    public void setProgressListener(ProgressListener progressListener){
        this.progressListener = progressListener;
    }
}
