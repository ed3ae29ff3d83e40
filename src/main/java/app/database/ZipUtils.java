/*
 * Extracts a zip archive into a destination directory and returns the paths of the regular files
 * it wrote. Before writing, it checks each entry's canonical path and refuses any entry that would
 * land outside the destination. Every exception is caught inside, including that refusal and
 * ordinary I/O failures. So callers get null on failure rather than a thrown IOException, and
 * files written before the failure stay on disk.
 */
package app.database;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
    private static final String TAG = "e";

    /**
     * Each path is built as destDirectory + separator + entry name, and paths are kept in archive
     * order. Directory entries are created but not listed, and an archive with no files gives an
     * empty list.
     */
    public static List<String> unzip(String zipFilePath, String destDirectory) throws IOException {
        List<String> files = null;
        try {
            final int BUFFER = 2048;
            File destinationDir = new File(destDirectory);
            if (!destinationDir.isDirectory()) {
                destinationDir.mkdirs();
            }

            // The canonical form resolves ".." and symbolic links, so the check below compares
            // real locations.
            String destCanonicalPath = destinationDir.getCanonicalPath();

            files = new ArrayList<>();
            ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
            try {
                ZipEntry entry;
                String filePath;
                while ((entry = zipIn.getNextEntry()) != null) {
                    filePath = destDirectory + File.separator + entry.getName();
                    File file = new File(filePath);
                    String canonicalPath = file.getCanonicalPath();
                    // With a destination of /data/out, the entry "../x" resolves to /data/x and is
                    // rejected, while "a/b.mp3" resolves to /data/out/a/b.mp3 and passes. The
                    // appended separator stops /data/outside from matching /data/out.
                    if (!canonicalPath.equals(destCanonicalPath)
                            && !canonicalPath.startsWith(destCanonicalPath + File.separator)) {
                        throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                    }

                    // If it's a file, the required folder should also be extracted
                    File parent = file.getParentFile();
                    if (parent != null && !parent.isDirectory()) {
                        //noinspection ResultOfMethodCallIgnored
                        parent.mkdirs();
                    }
                    if (!entry.isDirectory()) {
                        // false opens the file for overwrite, so an existing file of the same name
                        // is replaced.
                        FileOutputStream fos = new FileOutputStream(filePath, false);
                        try {
                            int count;
                            byte[] buffer = new byte[BUFFER];
                            // read returns -1 at the end of the current entry, which ends the loop
                            // for that entry.
                            while ((count = zipIn.read(buffer)) > 0) {
                                fos.write(buffer, 0, count);
                            }
                            zipIn.closeEntry();
                        }
                        finally {
                            fos.close();
                        }
                        files.add(filePath);
                    }
                }
            } finally {
                // Runs even when an entry is rejected, so the archive stream is always released.
                zipIn.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Unzip exception", e);
            files = null;
        }

        return files;
    }
}
