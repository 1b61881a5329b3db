package standin;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import nu.bi.AppTestBase;
import nu.bi.binuapp.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): runs MainActivity as the launcher does, under Robolectric,
 * against the stand-in server serving stubs/sample (or the folder given with -Dpages=...), waits
 * until the APP page and the first content have loaded (or the app shows a dialog, or ends), then
 * prints what the screen shows, with the latest toast and the dialog, and writes target/screenshot.png.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = launch();
        waitFor(() -> activity.isFinishing() || shownDocument(activity) != null || dialog() != null);
        idleFor(1000);

        System.out.println("== The screen ==");
        if (activity.isFinishing()) {
            System.out.println("The app ended (see the log above)");
            return;
        }
        System.out.println("Title: " + activity.getTitle());
        if (activity.navigationView.getMenu().size() > 0) {
            System.out.println("Drawer: " + titles(activity.navigationView.getMenu()));
        }
        System.out.println("Bottom navigation: " + (activity.bottomNavView == null ? "none"
                : titles(activity.bottomNavView.getMenu())));
        if (shownDocument(activity) != null) {
            StringBuilder text = new StringBuilder();
            collectText(shownDocument(activity).getView(), text);
            System.out.println("Content:\n" + text);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (dialog() != null) {
            System.out.println("Dialog:\n" + shown(dialog().getWindow().getDecorView()));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
