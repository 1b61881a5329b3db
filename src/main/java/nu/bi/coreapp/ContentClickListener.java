/*
 * Opens a content URL in a new ContentFragment that replaces the main content area and is added to
 * the back stack, so Back returns to the previous screen.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public class ContentClickListener implements View.OnClickListener {
    public final String contentUrl;
    public final Context context;

    public ContentClickListener(RecyclerViewAdapter.ItemHolder holder,
                                String contentUrl, Context context) {
        this.contentUrl = contentUrl;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        Fragment fragment = ContentFragment.newInstance(contentUrl);
        Bundle args = fragment.getArguments();
        // Arguments are set only when newInstance supplied a bundle. overrideTitle follows the app
        // attributes and is false when none are loaded.
        if (args!=null) {
            args.putBoolean("showDefault", true);
            args.putInt("position", -1);
            BinuAppAttributes attrs = BinuActivity.getAppAttributes();
            args.putBoolean("overrideTitle", attrs !=null && attrs.overrideTitle);
        }

        ((BinuActivity)context).getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, fragment).addToBackStack(null).commit();
    }
}
