/*
 * Small file helpers: delete a file, check that a path exists, hash a file's contents with SHA-256
 * and turn a uri into a filesystem path.
 */
package com.daltatro.ips.blockchain.ui.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // isFile is checked first, so directories and missing paths give false without any delete
        // being tried.
        return file.isFile() && file.delete();
    }

    public static boolean fileExists(String path) {
        // A null path gives false instead of reaching the File constructor.
        return path != null && new File(path).exists();
    }

    /**
     * The SHA-256 of a file as lower-case hex.
     */
    public static String getFileSha256(String path) throws FileNotFoundException {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Reads in 8 KB chunks so a large file is never held in memory whole; only the bytes
            // actually read go into the digest, since the last chunk is usually short.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros and prints negative bytes as two digits, so the result
                // is always 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The file path behind a file:// or a media store content:// uri, or null.
     */
    public static String getPath(Context context, Uri uri) {
        // A file uri carries the path itself; any other uri is looked up through the content
        // resolver's DATA column.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            // A null cursor or an empty result gives null; a provider without a DATA column makes
            // getColumnIndexOrThrow throw.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        }
        return null;
    }
}
