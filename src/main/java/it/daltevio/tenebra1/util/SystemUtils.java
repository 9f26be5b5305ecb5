/*
 * Static helpers with no shared state: regex search and replace, whitespace trimming, app and
 * device diagnostic text, screen size classing, string joining, rot13, a random integer and an MD5
 * hex digest. Each call compiles its own Pattern or reads platform state afresh.
 */
package it.daltevio.tenebra1.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * General utility functions
 */
public class SystemUtils {
    /**
     * Matches whole <tag ... attribute="value" ...>...</tag> blocks lazily and without DOTALL, so
     * a block must fit on one line. Results are keyed by attribute value, so a later tag with the
     * same value replaces an earlier one. For example, tag item and attribute id on <item
     * id="a">x</item> map "a" to that whole element.
     */
    public static Map<String, String> findTagsWithAttribute(String tag, String attribute, String xml) {
        String tagPattern = "<" + tag + "\\s+.*?" + attribute + "\\s*=\"(.*?)\"\\s*.*?>.*?</" + tag + ">";
        Pattern r = Pattern.compile(tagPattern);
        Matcher m = r.matcher(xml);

        Map<String, String> foundAttributeValues = new HashMap<String, String>();
        while (m.find()) {
            String attributeValue = m.group(1);
            String tagString = m.group();
            foundAttributeValues.put(attributeValue, tagString);
        }

        return foundAttributeValues;
    }

    /**
     * Both arguments use regex syntax, so $1 in the replacement refers to group 1.
     */
    public static String replaceRegex(String s, String pattern, String replacement) {
        Pattern r = Pattern.compile(pattern);
        // note that replaceAll always replaces all
        return r.matcher(s).replaceAll(replacement);
    }

    /**
     * Returns "" rather than null when nothing matches, so an empty match and no match look the
     * same.
     */
    public static String findFirstMatch(String s, String pattern) {
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(s);
        if (m.find()) {
            return m.group();
        }
        else {
            return "";
        }
    }

    /**
     * Index 0 is the whole match. A group that took no part in the match gives null, while no
     * match at all gives "".
     */
    public static String findGroup(String s, String pattern, int index) {
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(s);
        if (m.find()) {
            return m.group(index);
        }
        else {
            return "";
        }
    }

    /**
     * Trims only space, CR, LF and tab, unlike String.trim; for example "\t ab \n" gives "ab".
     */
    public static String trimWhitespace(String original) {
        // an empty or all-whitespace string gives ""
        int start = original.length();
        int end = original.length();
        for (int i = 0; i < original.length(); i++) {
            char character = original.charAt(i);
            if (character != ' ' && character != '\r' && character != '\n' && character != '\t') {
                start = i;
                break;
            }
        }
        // Scanning back only as far as start keeps end above start whenever a non-whitespace char
        // exists.
        for (int i = original.length() - 1; i >= start; i--) {
            char character = original.charAt(i);
            if (character != ' ' && character != '\r' && character != '\n' && character != '\t') {
                end = i + 1;
                break;
            }
        }
        return original.substring(start, end);
    }

    public static String getAppVersion(Context context) {
        // "error" is returned when the package info lookup fails.
        String version = "error";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception exception) {
        }

        return version;
    }

    /**
     * Ritorna "Classe::metodo" di chi ha chiamato il chiamante.
     */
    public static String getCallerName() {
        return Thread.currentThread().getStackTrace()[3].getClassName() + "::" + Thread.currentThread().getStackTrace()[3].getMethodName();
    }

    /**
     * Builds a multi-line report of android.os.Build fields under a banner, one NAME = value per
     * line, ending with a blank line.
     */
    public static String getDeviceInfo() {
        String DEVICE_INFOS = "";
        DEVICE_INFOS += "**********************************************************\n";
        DEVICE_INFOS += "*********************** DEVICE INFO **********************\n";
        DEVICE_INFOS += "**********************************************************\n\n";
        DEVICE_INFOS += "BOARD = " + android.os.Build.BOARD + "\n";
        DEVICE_INFOS += "BOOTLOADER = " + android.os.Build.BOOTLOADER + "\n";
        DEVICE_INFOS += "BRAND = " + android.os.Build.BRAND + "\n";
        DEVICE_INFOS += "DEVICE = " + android.os.Build.DEVICE + "\n";
        DEVICE_INFOS += "DISPLAY = " + android.os.Build.DISPLAY + "\n";
        DEVICE_INFOS += "FINGERPRINT = " + android.os.Build.FINGERPRINT + "\n";
        DEVICE_INFOS += "HARDWARE = " + android.os.Build.HARDWARE + "\n";
        DEVICE_INFOS += "HOST = " + android.os.Build.HOST + "\n";
        DEVICE_INFOS += "ID = " + android.os.Build.ID + "\n";
        DEVICE_INFOS += "MANUFACTURER = " + android.os.Build.MANUFACTURER + "\n";
        DEVICE_INFOS += "MODEL = " + android.os.Build.MODEL + "\n";
        DEVICE_INFOS += "PRODUCT = " + android.os.Build.PRODUCT + "\n";
        DEVICE_INFOS += "RADIO = " + android.os.Build.getRadioVersion() + "\n";
        DEVICE_INFOS += "SERIAL = " + android.os.Build.SERIAL + "\n";
        DEVICE_INFOS += "TAGS = " + android.os.Build.TAGS + "\n";
        DEVICE_INFOS += "TYPE = " + android.os.Build.TYPE + "\n";
        DEVICE_INFOS += "USER = " + android.os.Build.USER + "\n";
        DEVICE_INFOS += "CODENAME = " + android.os.Build.VERSION.CODENAME + "\n";
        DEVICE_INFOS += "INCREMENTAL = " + android.os.Build.VERSION.INCREMENTAL + "\n";
        DEVICE_INFOS += "RELEASE = " + android.os.Build.VERSION.RELEASE + "\n";
        DEVICE_INFOS += "SDK_INT = " + Integer.toString(Build.VERSION.SDK_INT) + "\n";
        return DEVICE_INFOS + "\n";
    }

    /***
     * Ritorna la classe dello schermo:
     * - 0 se larghezza e altezza sono entrambe sotto i 600dp
     * - 2 se larghezza o altezza raggiungono i 720dp
     * - 1 altrimenti
     */
    public static int getScreenSizeClass(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        int screenWidthDp = configuration.screenWidthDp;
        int screenHeightDp = configuration.screenHeightDp;

        // The 720dp test runs first, so one side reaching 720 wins even if the other is small. For
        // example, 800x400 gives 2, 650x400 gives 1 and 590x400 gives 0.
        if (screenWidthDp >= 720 || screenHeightDp >= 720) {
            return 2;
        }
        else if (screenWidthDp < 600 && screenHeightDp < 600) {
            return 0;
        }
        return 1;
    }

    /**
     * Formats the same metrics that getDisplayMetrics returns as NAME = value lines under a
     * banner.
     */
    public static String getDisplayInfo(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics fills the given object with the default display's size and density.
        display.getMetrics(metrics);

        String DISPLAY_INFOS = "";
        DISPLAY_INFOS += "**********************************\n";
        DISPLAY_INFOS += "********** DISPLAY INFO **********\n";
        DISPLAY_INFOS += "**********************************\n\n";
        DISPLAY_INFOS += "PIXEL_WIDTH = " + metrics.widthPixels + "\n";
        DISPLAY_INFOS += "PIXEL_HEIGHT = " + metrics.heightPixels + "\n";
        DISPLAY_INFOS += "DENSITY = " + metrics.density + "\n";
        DISPLAY_INFOS += "DENSITY_DPI = " + metrics.densityDpi + "\n";
        DISPLAY_INFOS += "SCALED_DENSITY = " + metrics.scaledDensity + "\n";
        DISPLAY_INFOS += "X_DPI = " + metrics.xdpi + "\n";
        DISPLAY_INFOS += "Y_DPI = " + metrics.ydpi + "\n";
        return DISPLAY_INFOS + "\n";
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    public static boolean isRulesSection(String section) {
        // Exact, case-sensitive comparison against five section names.
        return section.equals("REGOLE") || section.equals("ELENCO_SPECIALITA") || section.equals("REGOLAMENTO_FONDAMENTI") || section.equals("REGOLAMENTO_COMPLETO") || section.equals("REGOLAMENTO_DA_MARCHIO");
    }

    /**
     * Appends a delimiter after every element but the last, then adds the last one alone. For
     * example, {"a","b","c"} with "," gives "a,b,c", and an empty array gives "".
     */
    public static String join(String r[],String delimiter) {
        if (r.length == 0) return "";
        int i;
        StringBuffer sb = new StringBuffer();
        for (i=0;i<r.length-1;i++)
            sb.append( r[i] + delimiter );
        return sb.append(r[i]).toString();
    }

    /***
     * applica il rot13 alla stringa in input
     *
     * @param input stringa su cui applicare il rot13
     * @return la stringa in input trasformata con rot13
     */
    public static String rot13(String input) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // A–M and a–m move 13 forward, N–Z and n–z move 13 back, so applying it twice restores
            // the input and other chars pass through unchanged. For example, "Ab1" gives "No1".
            if ((c >= 'a' && c <= 'm') || (c >= 'A' && c <= 'M')) {
                c += 13;
            } else if ((c >= 'n' && c <= 'z') || (c >= 'N' && c <= 'Z')) {
                c -= 13;
            }
            sb.append(c);
        }
        return sb.toString();
    }


    public static int randomInt(int min, int max) {
        // Math.random is in [0,1), so scaling by the range size max-min+1 and flooring yields
        // min..max inclusive; for example, 3..5 gives 3, 4 or 5.
        return (int) Math.floor(Math.random() * (max - min + 1)) + min;
    }

    /**
     * Calcola l'MD5 sulla stringa in input
     * @return l'MD5 sulla stringa in input
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF maps a negative byte into 0..255, and the zero padding keeps
                // two hex digits per byte. For example, 0x0A becomes "0a", giving 32 chars for the
                // 16-byte digest.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            // Any failure, including MD5 being unavailable, yields null.
            return null;
        }
    }
}
