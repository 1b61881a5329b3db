/*
 * Passed to AppNode.getStyle by AppLoader, its function() runs the steps AppLoader would otherwise
 * run directly: executing the dialogs with the share intent, building the drawer from the saved
 * bundle, setting the title and rebuilding the options menu.
 */
package nu.bi.coreapp;

import java.util.ArrayList;

import nu.bi.coreapp.layoutnodes.AppNode;
import nu.bi.coreapp.layoutnodes.DialogNode;
import nu.bi.coreapp.layoutnodes.ShareIntentNode;

public class StyleLoadedCallback implements AppNode.Callback {
    public final AppLoader loader;
    public final ArrayList dialogNodes;
    public final ShareIntentNode shareIntent;

    public StyleLoadedCallback(final AppLoader loader, final ArrayList dialogNodes, final ShareIntentNode shareIntent) {
        this.loader = loader;
        this.dialogNodes = dialogNodes;
        this.shareIntent = shareIntent;
    }

    @Override
    public void function() {
        if (dialogNodes != null){
            // The raw list is cast back to DialogNode elements; AppLoader passes the list from
            // getDialogNodes, so the unchecked cast holds.
            @SuppressWarnings("unchecked")
            final ArrayList<DialogNode> dialogNodes = this.dialogNodes;
            for (final DialogNode dialogNode : dialogNodes){
                dialogNode.execute(loader.context, shareIntent);
            }
        }

        loader.activity.initDrawer(loader.bundle);

        final String title = loader.activity.appNode.getTitle();
        loader.activity.setTitle(title == null ? "" : title);
        loader.activity.invalidateOptionsMenu();
    }
}
