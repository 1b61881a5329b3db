/*
 * Exposes methods to JavaScript running in a BinuWebView. resize sets the view's height from CSS
 * pixels, and saveBlobData decodes a base64 data URL into a file in the public Downloads folder,
 * then shows a toast. A write is refused when the canonical target path falls outside Downloads.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WebBridge {
    public Context context;
    public BinuWebView webView;

    public WebBridge(BinuWebView webView, Context context) {
        this.webView = webView;
        this.context = context;
    }

    @JavascriptInterface
    public void resize(final float height) {
        // JavaScript interface calls arrive on a background thread, so the layout change is posted
        // to the view's thread.
        webView.post(new Runnable() {
            public void run() {
                // Converts dp to pixels with rounding. For example, a height of 100 at density 2.0
                // gives 200.5, which the cast makes 200.
                webView.getLayoutParams().height = (int) (height * context.getResources().getDisplayMetrics().density + 0.5f);
                webView.requestLayout();
            }
        });
    }

    @JavascriptInterface
    public void showAd() {
    }

    @JavascriptInterface
    public void saveBlobData(String data, String fileName) {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File outputFile = new File(downloads, fileName);
        try {
            // Names such as ../x that resolve outside Downloads end the call quietly, with no file
            // and no toast.
            if (!isInsideFolder(downloads, outputFile))
                return;
            try (FileOutputStream fos = new FileOutputStream(outputFile, false)) {
                // The payload starts 7 characters after the "base64," marker.
                int startOfBase64 = data.indexOf("base64,");
                System.out.println("base64data: " + data);
                fos.write(Base64.decode(data.substring(startOfBase64 + 7), Base64.DEFAULT));
            }
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.download_done, fileName), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing separator stops a sibling such as Downloads2 from matching the Downloads
        // prefix.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }
}
