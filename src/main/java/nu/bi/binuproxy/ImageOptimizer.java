/*
 * Rewrites an image URL so that it is fetched through the deployment's image-optimizing server,
 * with resize and format options encoded in the path. initFromContext must run first, because
 * optimize reads the screen density and base URL that it caches in static fields. optimize merges
 * option strings from the caller and from the URL's binuImgOpt query parameter, converts pixel
 * sizes to density-independent units and can report the intended display size. It returns null
 * whenever the proxy settings are disabled.
 */
package nu.bi.binuproxy;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageOptimizer {
    /**
     * Stays null until initFromContext runs; optimize dereferences it to get the density.
     */
    public static DisplayMetrics displayMetrics;
    public static String imageBaseUrl;
    /**
     * Matches "key_value" pairs and skips separators such as commas. For example,
     * "w_200,c_crop,dw_0.5" gives w=200, c=crop and dw=0.5.
     */
    public static Pattern paramPattern = Pattern.compile("([\\w]+)\\s*_\\s*([\\w|:.]+)[;]?");

    public static void initFromContext(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
        ProxySettings sett = BinuProxy.getSettings();
        imageBaseUrl = "https://" + sett.mDeployment.mImageServer +
                context.getResources().getString(R.string.binu_img_optimizer_str);
    }

    public static String optimize(int w, int h, String imageUrl, @Nullable String preferedOpt,
                                   @Nullable String requiredOpt, @Nullable HashMap<String, Integer> realOutputSize) {
        float scale = displayMetrics.density;
        ProxySettings sett = BinuProxy.getSettings();
        //If already rewritten, do nothing
        if (imageUrl.startsWith("https://" + sett.mDeployment.mImageServer)) {
            // Even a URL that was already rewritten yields null when the settings are disabled.
            return sett.isEnabled() ? imageUrl : null;
        }

        HashMap<String, String> fragments = new HashMap<>();
        Uri aUri = Uri.parse(imageUrl);
        String urlOpt = aUri.getQueryParameter("binuImgOpt");

        // The strings are joined in the order preferred, required, URL, and later puts into the
        // map overwrite earlier ones: a preferred "w_100" with binuImgOpt "w_300" ends as w=300. A
        // leading comma left by a null preferedOpt is skipped by the pattern.
        String param = "";
        if (preferedOpt != null) {
            param += preferedOpt;
        }
        if (requiredOpt != null) {
            param += "," + requiredOpt;
        }
        if (urlOpt != null) {
            param += "," + urlOpt;
        }
        Matcher m = paramPattern.matcher(param.trim());
        while (m.find()) {
            fragments.put(m.group(1), m.group(2));
        }
        String crop = fragments.get("c");
        // Gravity "g" is kept only when "c" equals "crop", ignoring case.
        if (crop == null || !crop.equalsIgnoreCase("crop")) {
            fragments.remove("g"); //remove gravity if c not set to crop
        }
        // The caller's w and h apply only when the options set neither; a zero value is not added.
        if (!fragments.containsKey("w") && !fragments.containsKey("h")) {
            if (w != 0) fragments.put("w", Integer.toString(w));
            if (h != 0) fragments.put("h", Integer.toString(h));
        }
        if (fragments.containsKey("w")) {
            // Divides by density and truncates toward zero: w 301 at density 2.0 becomes 150.
            fragments.put("w", Integer.toString((int) (Double.parseDouble(fragments.get("w")) / scale)));
        }
        if (fragments.containsKey("h")) {
            fragments.put("h", Integer.toString((int) (Double.parseDouble(fragments.get("h")) / scale)));
        }
        if (!fragments.containsKey("dw")) {
            // The default dw is the caller's raw pixel width, not scaled by density.
            fragments.put("dw", Integer.toString(w));
        }
        if (realOutputSize != null) {
            int dw;
            String stringDw = fragments.get("dw");
            // dw is either an absolute integer or a fraction of w: "dw_0.5" with w=400 gives 200.
            // A value that is not numeric at all makes parseDouble throw NumberFormatException out
            // of optimize.
            try {
                dw = Integer.parseInt(stringDw);
            } catch (NumberFormatException e) {
                dw = (int) (w * Double.parseDouble(stringDw));
            }
            realOutputSize.put("dw", dw);
            // A display width of 0 drops the width option, so the server receives no width.
            if (dw == 0) {
                fragments.remove("w");
            }
        }
        // dw and dh are only reported to the caller; they are removed on every path so they never
        // reach the server URL.
        fragments.remove("dw");
        if (!fragments.containsKey("dh")) {
            fragments.put("dh", Integer.toString(h));
        }
        if (realOutputSize != null) {
            int dh;
            String stringDh = fragments.get("dh");
            try {
                dh = Integer.parseInt(stringDh);
            } catch (NumberFormatException e) {
                dh = (int) (Double.parseDouble(stringDh) * h);
            }
            realOutputSize.put("dh", dh);
        }
        fragments.remove("dh");

        String finalUrl;
        // A value of "false", ignoring case, in any of the three option strings turns off
        // rewriting, and the original URL is returned instead, still subject to isEnabled.
        if ((preferedOpt == null || !preferedOpt.equalsIgnoreCase("false")) &&
                (requiredOpt == null || !requiredOpt.equalsIgnoreCase("false")) &&
                (urlOpt == null || !urlOpt.equalsIgnoreCase("false"))
        ) {
            String options = "";
            // HashMap iteration order is unspecified, so the order of options in the URL is not
            // fixed.
            for (String key : fragments.keySet()) {
                options = options + key + "_" + fragments.get(key) + ",";
            }
            // Strips the trailing comma; with no fragments the option string stays empty.
            if (options.length() > 1 && options.charAt(options.length()-1) == ',') {
                options = options.substring(0,options.length()-1);
            }
            // For paths ending in ".svg" (case-sensitive), all computed options are replaced by
            // "w_1".
            if (aUri.getPath().matches(".+\\.(svg)")) {
                options = "w_1";
            }
            // imageBaseUrl is used as part of the format pattern, producing base + options + "/" +
            // the full original URL.
            finalUrl = String.format(imageBaseUrl + "%s/%s", options, imageUrl);
            // Don't force WebP on SVG images
            if ((aUri.getPath().matches(".+\\.(svg)"))) {
                // The replacement runs over the whole URL, including the resource-defined base and
                // the original image URL.
                finalUrl = finalUrl.replaceAll("f_webp,", "f_svg,");
            }
        } else {
            finalUrl = imageUrl;
        }
        return sett.isEnabled() ? finalUrl : null;
    }

    public static String optimize(int w, int h, String imageUrl, @Nullable HashMap<String, Integer> realOutputSize) {
        // Passing no option strings leaves only binuImgOpt and the caller's size to shape the
        // result.
        return optimize(w, h, imageUrl, null, null, realOutputSize);
    }

}
