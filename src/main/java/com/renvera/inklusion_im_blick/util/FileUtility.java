/*
 * Static file helpers for extracting a zip from the app's assets into a directory, reading and
 * writing a JSON object as a text file, and deleting a directory tree recursively.
 */
package com.renvera.inklusion_im_blick.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtility {

    /**
     * Streams the archive entry by entry: directory entries are created with mkdirs, and file
     * entries are copied in 8192-byte chunks, overwriting existing files. A file entry needs its
     * parent folder already present, either on disk or from an earlier directory entry; otherwise
     * FileOutputStream throws.
     */
    public static void unzipAsset(Context context, String assetName, File externalFilesDir) throws IOException {
        InputStream is;
        ZipInputStream zis;
        String filename;
        int BUFFER_SIZE = 8192;

        is = context.getAssets().open(assetName);
        zis = new ZipInputStream(new BufferedInputStream(is));
        ZipEntry ze;
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;

        while ((ze = zis.getNextEntry()) != null) {
            // zapis do souboru
            filename = ze.getName();

            // Need to create directories if not exists, or
            // it will generate an Exception...
            if (ze.isDirectory()) {
                new File(externalFilesDir, filename).mkdirs();
            } else {
                FileOutputStream fout = new FileOutputStream(new File(externalFilesDir, filename));

                try {
                    // cteni zipu a zapis
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
            }
            zis.closeEntry();
        }

        zis.close();
    }

    /**
     * Reads the whole file line by line, joining the lines with newlines, and parses it as one
     * JSON object; text that is not a single object throws JSONException.
     */
    public static JSONObject readJsonObjectFromFile(File filePath) throws IOException, JSONException {
        BufferedReader br = new BufferedReader(new FileReader(filePath));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            br.close();
        }
        return (new JSONObject(sb.toString()));
    }

    /**
     * Creates missing parent folders, then replaces the file's contents with the compact JSON text
     * from toString().
     */
    public static void writeJsonObjectToFile(File filePath, JSONObject jsonObject) throws IOException {
        File filePathParent = filePath.getParentFile();
        if (! filePathParent.exists()) {
            // create folder structure if not exists
            filePathParent.mkdirs();
        }

        BufferedWriter bw = new BufferedWriter(new FileWriter(filePath));
        try {
            bw.write(jsonObject.toString());
        } finally {
            bw.close();
        }
    }

    /**
     * Depth-first: the contents go before the folder itself, because File.delete fails on a
     * non-empty directory. A plain file is deleted directly, and failed deletes are ignored.
     */
    public static void deleteFolder(File folder) {
        if (folder.isDirectory()) {
            for (File f : folder.listFiles()) {
                deleteFolder(f);
            }
        }
        folder.delete();
    }

}
