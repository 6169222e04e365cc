/*
 * Reads and writes the app's private files as line-based text: a string set as one element per
 * line, and a string map as alternating key and value lines, each writer rewriting the whole file.
 * Readers return an empty collection or string when the file is missing or unreadable and only log
 * the failure; the writers likewise log and swallow I/O errors. The plain-text pair fileToString
 * and stringToFile instead propagate IOException and keep the text unchanged in UTF-8.
 */
package ca.pelriria.scpreader.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.commons.io.IOUtils;

public class IO {

    private IO() {}

    /**
     * Mode 0 is Context.MODE_PRIVATE, so the file is truncated and rewritten; an element holding a
     * newline would come back as two elements from readStringSetFromFile.
     */
    public static void writeStringSetToFile(HashSet<String> data, String filename, Context c) {
        try (OutputStream outputStream = c.openFileOutput (filename, 0);
             OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream)) {
            Iterator<String> it = data.iterator();
            while (it.hasNext()) {
                outputWriter.write(it.next()+"\n");
            }
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
    /**
     * Writes each key on one line and its value on the next. Newlines are stripped from values so
     * the pairs stay aligned, and a null value is written as an empty line. Keys are written as
     * they are.
     */
    public static void writeStringDictToFile(LinkedHashMap<String, String> data, String filename, Context c) {
        try (OutputStream outputStream = c.openFileOutput (filename, 0);
             OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream)) {
            for (String key : data.keySet()) {
                String value = data.get(key) == null ? "" : data.get(key);
                outputWriter.write(key+"\n"+value.replaceAll("\n", "")+"\n");
            }
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } catch (NullPointerException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Duplicate lines collapse into one element and order is lost, since the result is a HashSet;
     * a missing file yields an empty set.
     */
    public static HashSet<String> readStringSetFromFile(String filename, Context c) {
        HashSet<String> data = new HashSet<String>();
        try {
            InputStream inputStream = c.openFileInput (filename);
            if (inputStream != null) {
                InputStreamReader inputReader = new InputStreamReader (inputStream);
                BufferedReader bufferedReader = new BufferedReader (inputReader);
                String tmp;
                while ((tmp = bufferedReader.readLine()) != null ) {
                    data.add(tmp);
                }
                bufferedReader.close();
                inputReader.close();
                inputStream.close();
            }
        } catch (java.io.FileNotFoundException e) {
            Log.e("Exception", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("Exception", "Can not read file: " + e.toString());
        }
        return data;
    }
    /**
     * Reads back what writeStringDictToFile wrote; a value written for null comes back as an empty
     * string, not null.
     */
    public static LinkedHashMap<String, String> readStringDictFromFile(String filename, Context c) {
        LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();

        try {
            InputStream inputStream = c.openFileInput (filename);
            if (inputStream != null) {
                InputStreamReader inputReader = new InputStreamReader (inputStream);
                BufferedReader bufferedReader = new BufferedReader (inputReader);
                String key, value;
                // Entries are stored as alternating key and value lines
                while ((key = bufferedReader.readLine()) != null ) {
                    // With an odd line count the last key gets a null value, because readLine
                    // returns null at end of file; a repeated key keeps its last value but its
                    // first position in the map.
                    value = bufferedReader.readLine();
                    data.put(key, value);
                }
                bufferedReader.close();
                inputReader.close();
                inputStream.close();
            }
        } catch (java.io.FileNotFoundException e) {
            Log.e("Exception", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("Exception", "Can not read file: " + e.toString());
        }
        return data;
    }

    /**
     * Line breaks are dropped, so a file holding "a", newline, "b" comes back as "ab";
     * fileToString keeps them.
     */
    public static String readFileAsString(String filename, Context context) {
        InputStream inputStream;
        String tmp;
        StringBuilder result = new StringBuilder();
        try {
            inputStream = context.openFileInput (filename);
            if ( inputStream != null )
            {
                InputStreamReader inputReader = new InputStreamReader (inputStream);
                BufferedReader bufferedReader = new BufferedReader (inputReader);
                while ((tmp = bufferedReader.readLine()) != null ) {
                    result.append(tmp);
                }
                bufferedReader.close();
                inputReader.close();
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            Log.e( "IO", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("IO", "Can not read file: " + e.toString());
        }
        return result.toString();
    }

    /**
     * Reads a whole private file. Throws IOException (FileNotFoundException) when it is missing.
     */
    public static String fileToString(String filename, Context context) throws IOException {
        // The stream is closed by try-with-resources whether reading succeeds or throws.
        try (InputStream inputStream = context.openFileInput(filename)) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }
    }

    /**
     * Replaces a private file with the given text.
     */
    public static void stringToFile(String data, String filename, Context context) throws IOException {
        try (OutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            IOUtils.write(data, outputStream, StandardCharsets.UTF_8);
        }
    }
}
