/*
 * Reads a raw resource as UTF-8 text, either as a list of lines or as one joined string.
 */
package it.daltevio.tenebra1.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads raw resources as UTF-8 text.
 */
public class RawResourceReader {
    /**
     * readLine strips line terminators. On any read or decode error the method logs the error and
     * returns null instead of throwing.
     */
    public static ArrayList<String> readRawLines(Context context, int resourceId) {
        ArrayList<String> list = new ArrayList<String>();
        InputStream ins = context.getResources().openRawResource(resourceId);
        BufferedReader br = null;
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(ins, "UTF-8");
            br = new BufferedReader(isr);

            String line;
            while((line=br.readLine())!=null) {
                list.add(line);
            }

            return list;

        } catch(Exception e) {
            Log.e("FileUtility", "Error during raw resource Loading", e);
            return null;
        } finally {
            /* Close input buffer */
            try {
                // Closing the BufferedReader also closes the reader it wraps; failures while
                // closing are only logged, so they never replace the returned result.
                if (br != null)
                    br.close();
                if (isr != null)
                    isr.close();
            } catch (Exception e) {
                Log.e("FileUtility", "Error during raw resource Loading, unable to close buffers", e);
            }
        }
    }

    public static String readRawText(Context context, int resourceId) {
        ArrayList<String> lines = readRawLines(context, resourceId);
        StringBuilder inputText = new StringBuilder("");
        // Lines are concatenated with no separator, so a resource holding "a" and "b" on two lines
        // gives "ab".
        for (String line : lines) {
            inputText.append(line);
        }
        return inputText.toString();
    }
}
