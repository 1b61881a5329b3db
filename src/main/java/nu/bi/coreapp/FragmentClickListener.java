package nu.bi.coreapp;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Opens the URL in a new ContentFragment that replaces the main content. It goes on the back
 * stack, so Back returns to this fragment.
 */
public final class FragmentClickListener implements View.OnClickListener {
    public final String url;
    public final ContentFragment fragment;

    public FragmentClickListener(final ContentFragment fragment, final String url) {
        super();
        this.fragment = fragment;
        this.url = url;
    }

    @Override
    public final void onClick(final View view) {
        // Create a new content fragment for the clicked URL
        final Fragment contentFragment = ContentFragment.newInstance(url);
        // This is how to pass initial arguments to a fragment.
        final Bundle args = contentFragment.getArguments();
        args.putBoolean("showDefault", true);
        args.putInt("position", -1);  // Don't have a position, as this is a sub-fragment
        // The sub-fragment inherits this fragment's title override setting.
        args.putBoolean("overrideTitle", fragment.overrideTitle);
        args.getBoolean("showDefault");
        args.getBoolean("overrideTitle");

        ((AppCompatActivity) view.getContext()).getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_content, contentFragment)
                .addToBackStack(null)
                .commit();
    }
}
