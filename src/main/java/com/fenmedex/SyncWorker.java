/*
 * Keeps a cache folder of static files in step with a manifest fetched from the server, as a
 * background job. doWork reads the hash of the last manifest it saved and sends it with the
 * manifest request. It splits the reply into "path:hash" entries and compares each cached file's
 * SHA-1 hex against its entry, downloading only missing or mismatched files through a ".tmp" file.
 * Afterwards it stores the new manifest's hash and text, so the next run sends that hash. The
 * static helpers handle whole-file text I/O and hex digests, while download streams a URL's body
 * into a file.
 */
package com.fenmedex;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SyncWorker extends Worker {
    /**
     * Kept so doWork can reach the app's cache directory; every file this worker touches lives
     * under its "temp" subfolder.
     */
    public Context context;

    public SyncWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @Override
    public Result doWork() {
        try{
            File tempDirectory = new File(context.getCacheDir(), "temp");
            if(! tempDirectory.exists()) {
                tempDirectory.mkdir();
            }

            File static_hash_file = new File(tempDirectory, "static_hash.txt");
            String current_hash = "";

            // With no saved hash, the request carries an empty hash value.
            if(static_hash_file == null || (! static_hash_file.exists())) {
                current_hash = "";
            }
            else {
                // readFromFile yields null on a read error, and string concatenation would then
                // send the text "null" as the hash.
                current_hash = SyncWorker.readFromFile(static_hash_file);
            }

            File staticFiles = new File(tempDirectory, "new_hashes.txt");
            // The manifest is always fetched into new_hashes.txt, replacing the previous copy
            // because download deletes its target first.
            if(download("https://www.appsite.example/download/static/hashes?hash=" + current_hash, staticFiles)) {
                String staticList = SyncWorker.readFromFile(staticFiles);
                String files[] = null;
                String entry[] = null;
                if(staticList != null && staticList.trim().length() > 0) {
                    int index = staticList.indexOf(";");
                    // Only a manifest containing at least one ";" is processed, so a lone entry
                    // with no separator leaves files and saved hashes untouched.
                    if(index >= 0) {
                        files = staticList.split(";");

                        // split drops trailing empty strings, so "css/a.css:ab12;b.js:cd34;" gives
                        // exactly two entries.
                        for(int i=0; i<files.length; i++) {
                            entry = files[i].split(":");
                            // Slashes become underscores so every file sits flat in the temp
                            // folder, for example "css/a.css" is stored as "css_a.css".
                            String path = entry[0].replaceAll("/", "_");
                            File file = new File(tempDirectory, path);
                            // Downloading into a separate ".tmp" file leaves the cached copy in
                            // place until a complete new copy exists.
                            File tempFile = new File(tempDirectory, path + ".tmp");
                            // Download only when the file is missing or its hash differs
                            boolean needsDownload = true;
                            if(file != null && file.exists()) {
                                needsDownload = !compareFileHash(entry[1], file);
                            }
                            if(needsDownload) {
                                // download removes any leftover ".tmp" before writing, so a stale
                                // partial file is never renamed into place here.
                                if(download("https://appsite.example/app/static/" + entry[0], tempFile)) {
                                    try {
                                        if(file != null && file.exists()) {
                                            file.delete();
                                        }
                                        if(tempFile != null && tempFile.exists()) {
                                            // The old file is deleted first because the rename may
                                            // not replace an existing target; the rename's return
                                            // value is not checked.
                                            tempFile.renameTo(file);
                                        }
                                    }
                                    catch (Exception exp) {
                                        exp.printStackTrace();
                                        System.out.println(exp);
                                    }
                                }
                                else {
                                    // On a failed download both the cached copy and any partial
                                    // ".tmp" are removed, so the entry counts as missing on a
                                    // later run.
                                    try {
                                        if (file != null && file.exists()) {
                                            file.delete();
                                        }
                                        if (tempFile != null && tempFile.exists()) {
                                            tempFile.delete();
                                        }
                                    } catch (Exception exp) {
                                        exp.printStackTrace();
                                        System.out.println(exp);
                                    }
                                }
                            }
                        }

                        // The manifest's hash is saved even when some file downloads failed in the
                        // loop above.
                        String new_hash = getSha1Hex(staticList);
                        SyncWorker.writeToFile(static_hash_file, new_hash);
                        // The raw manifest text is kept beside the files it lists.
                        File static_files_file = new File(tempDirectory, "static_files.txt");
                        SyncWorker.writeToFile(static_files_file, staticList);
                        System.out.println(new_hash);
                    }
                }
            }
        }
        catch(Exception exp) {
            exp.printStackTrace();
            System.out.println(exp);
            return Result.failure();
        }
        return Result.success();
    }

    /**
     * Overwrites the file with the given text; errors are only printed, so callers cannot tell
     * whether the write happened.
     */
    public static void writeToFile(File file, String data) {
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(data);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e);
        }
    }

    /**
     * Returns the whole file as one string, read with the platform default charset in
     * 4096-character chunks, or null on any error.
     */
    public static String readFromFile(File file) {
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            StringBuilder stringBuilder = new StringBuilder();
            char[] cbuf = new char[4096];

            for (int read = bufferedReader.read(cbuf); read != -1; read = bufferedReader.read(cbuf)) {
                stringBuilder.append(new String(cbuf), 0, read);
                cbuf = new char[4096];
            }

            bufferedReader.close();
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e);
            return null;
        }
    }

    /**
     * Deletes the target, then copies the body of address.openStream() into it in 4096-byte
     * chunks. Returns true only after the copy finishes; any exception returns false and may leave
     * a partial file, which doWork deletes.
     */
    public boolean download(String address, File file) {
        try {
            if (file != null && file.exists()) {
                try {
                    file.delete();
                } catch (Exception ex) {
                }
            }

            URL url = new URL(address);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setDoOutput(true);

            // The body is read from url.openStream(), a connection separate from urlConnection
            // above.
            DataInputStream dataInputStream = new DataInputStream(url.openStream());

            byte[] buffer = new byte[4096];

            DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(file));

            int count = 0;

            while ((count = dataInputStream.read(buffer)) != -1) {
                dataOutputStream.write(buffer, 0, count);
            }

            dataInputStream.close();
            dataOutputStream.flush();
            dataOutputStream.close();

            return true;
        } catch (FileNotFoundException exp) {
            exp.printStackTrace();
            System.out.println(exp);
            return false;
        } catch (IOException exp) {
            exp.printStackTrace();
            System.out.println(exp);
            return false;
        } catch (Exception exp) {
            exp.printStackTrace();
            System.out.println(exp);
            return false;
        }
    }

    /**
     * Reads the file in 8192-byte chunks into a SHA-1 digest and compares the lowercase hex result
     * to hash, case-sensitively. Any failure, including a missing file or an unavailable
     * algorithm, returns false, so doWork re-downloads the file.
     */
    public static boolean compareFileHash(String hash, File file) {
        boolean result = false;

        try {
            MessageDigest messageDigest = null;
            try {
                messageDigest = MessageDigest.getInstance("SHA1");
            } catch (NoSuchAlgorithmException exp) {
                exp.printStackTrace();
                System.out.println(exp);
                return false;
            }

            InputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);

            } catch (FileNotFoundException exp) {
                exp.printStackTrace();
                System.out.println(exp);
                return false;
            }
            byte[] buffer = new byte[8192];
            int count;
            try {
                while ((count = fileInputStream.read(buffer)) > 0) {
                    messageDigest.update(buffer, 0, count);
                }

                byte[] digest = messageDigest.digest();
                StringBuilder hexBuilder = new StringBuilder();
                for (byte b : digest) {
                    // Adding 0x100 forces three hex digits and dropping the first keeps a leading
                    // zero, for example byte 0x0A gives 266, "10a", then "0a".
                    hexBuilder.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
                }
                String fileHash = hexBuilder.toString();
                if (hash.equals(fileHash)) {
                    result = true;
                }
            } catch (IOException exp) {
                exp.printStackTrace();
                System.out.println(exp);
            } finally {
                try {
                    // Closed in finally so the stream is released even when reading fails; the
                    // file was already opened successfully at this point.
                    fileInputStream.close();
                } catch (IOException exp) {
                    exp.printStackTrace();
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            System.out.println(exp);
        }

        return result;
    }

    /**
     * Hashes the UTF-8 bytes of data into 40 lowercase hex characters using the same padding trick
     * as compareFileHash, or returns null if hashing fails.
     */
    public static String getSha1Hex(String data) {
        try {
            MessageDigest msdDigest = MessageDigest.getInstance("SHA-1");
            msdDigest.update(data.getBytes("UTF-8"));

            StringBuffer hexString = new StringBuffer();
            byte messageDigest[] = msdDigest.digest();
            for (int i = 0; i < messageDigest.length; i++) {
                hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
            }

            return hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives the same output as getSha1Hex, but through "%02x", which formats a negative byte such
     * as -1 as "ff". It returns null silently on failure.
     */
    public static String toSha1(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] hash = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception exp) {

        }
        return null;
    }
}
