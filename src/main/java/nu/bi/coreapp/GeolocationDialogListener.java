/*
 * Handles the user's answer to the location prompt for a web origin. From Android M on, it stores
 * the origin and callback on the fragment and requests location permissions with code 2001,
 * leaving the WebView's answer for later. Earlier releases grant access at once.
 */
package nu.bi.coreapp;

import android.content.DialogInterface;
import android.os.Build;
import android.webkit.GeolocationPermissions;

public final class GeolocationDialogListener implements DialogInterface.OnClickListener {

    public final String origin;
    public final GeolocationPermissions.Callback callback;
    public final ContentFragment fragment;

    public GeolocationDialogListener(final ContentFragment fragment, final String origin, final GeolocationPermissions.Callback callback) {
        super();
        this.fragment = fragment;
        this.origin = origin;
        this.callback = callback;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int button) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Unfortunately we have to defer the callback until we have permission.
            fragment.geolocationOrigin = origin;
            fragment.geolocationCallback = callback;
            fragment.requestPermissions(ContentFragment.LOCATION_PERMISSIONS, 2001);
        } else {
            // Grants access and asks the WebView to retain the grant for this origin.
            callback.invoke(origin, true, true);
        }
    }
}
