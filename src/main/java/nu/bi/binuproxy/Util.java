/*
 * Static helpers used across the library: gzip compression, null defaults, host extraction,
 * lenient integer parsing, map lookup with a fallback, JSON encoding of a string or a list, and
 * reading a raw resource into a String. Several of them catch failures and return a fallback
 * value, logging the error, instead of throwing.
 */
package nu.bi.binuproxy;

import android.content.Context;
import android.content.res.Resources;
import android.util.JsonWriter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class Util {

    public static byte[] compress(byte[] uncompressed) throws IOException {
        // The input length is only an initial capacity; the buffer grows if the compressed output
        // is larger.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(uncompressed.length);
        GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
        gzipOut.write(uncompressed);
        // Closing the gzip stream before toByteArray writes the gzip trailer; reading the buffer
        // earlier would give truncated output.
        gzipOut.close();
        byte[] compressed = baos.toByteArray();
        baos.close();
        return compressed;
    }

    public static <T> T defaultIfNull(@Nullable T object, @NonNull T defaultValue) {
        T returnVal = defaultValue;
        if (object != null) {
            returnVal = object;
        }
        return returnVal;
    }

    public static String getDomain(String urlStr) {
        String host = urlStr;
        if (urlStr != null && !urlStr.isEmpty()) {
            try {
                URL url = new URL(urlStr);
                host = url.getHost();
            } catch (MalformedURLException e) {
                host = "";
            }
        }
        return host;
    }

    public static int getIntValue(String valueStr, int defaultVal) {
        int res;
        if (valueStr != null) {
            try {
                // Unparsable text such as "12x" is logged and gives defaultVal; null gives
                // defaultVal without logging.
                res = Integer.parseInt(valueStr);
            } catch (NumberFormatException e) {
                res = defaultVal;
                Log.e("Util", "getIntValue: ", e);
            }
        } else {
            res = defaultVal;
        }
        return res;
    }

    public static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultVal) {
        V val = defaultVal;
        // The check uses containsKey, so a key that is present but mapped to null returns null,
        // not defaultVal.
        if (map.containsKey(key)) {
            val = map.get(key);
        }
        return val;
    }

    public static String jsonEncode(String str) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(stringWriter);
        try {
            // Wrapping the string in a one-element array lets JsonWriter quote and escape it; the
            // brackets are then cut off, so a"b becomes "a\"b" with its quotes.
            jsonWriter.beginArray().value(str).endArray();
        } catch (Throwable e) {
            Log.e("Util", "Unable to JSON-encode string \"" + str + "\"");
        }
        String fullJson = stringWriter.toString();
        return fullJson.substring(1, fullJson.length()-1);
    }

    public static String jsonEncode(List list) {
        if (list != null && !list.isEmpty()) {
            StringBuilder sb = new StringBuilder().append('[');
            for (Object str : list) {
                // Elements are appended through toString without quoting or escaping, so the
                // strings x and y give [x,y]; setCharAt then turns the final comma into the
                // closing bracket.
                sb.append(str.toString()).append(',');
            }
            sb.setCharAt(sb.length()-1, ']');
            return sb.toString();
        } else {
            return "[]";
        }
    }

    public static String readRawFile(Context ctx, @RawRes int id) {

        byte[] sBuf = new byte[512];
        Resources res = ctx.getResources();
        InputStream theFile = res.openRawResource(id);
        ByteArrayOutputStream writer = new ByteArrayOutputStream();
        int lenRead;
        try {
            // Copies the resource in 512-byte chunks until read returns -1; toString decodes the
            // bytes with the platform default charset. On an IOException it logs the resource name
            // and returns "".
            while ((lenRead = theFile.read(sBuf)) > 0) {
                writer.write(sBuf, 0, lenRead);
            }
            theFile.close();
            return writer.toString();
        } catch (IOException e) {
            String resName = res.getResourceName(id);
            Log.e("Util", "readRawFile: Error reading " + resName, e);
            return "";
        }
    }
}
