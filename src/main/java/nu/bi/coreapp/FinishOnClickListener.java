/*
 * Dialog button listener that finishes the loader's activity whichever button is pressed;
 * AppLoader uses it for its server-error alert.
 */
package nu.bi.coreapp;

import android.content.DialogInterface;

public class FinishOnClickListener implements DialogInterface.OnClickListener {
    public final AppLoader loader;

    public FinishOnClickListener(final AppLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int button) {
        loader.activity.finish();
    }
}
