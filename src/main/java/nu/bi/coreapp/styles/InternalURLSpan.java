/*
 * Link span that opens its target inside the app rather than in a browser: the constructor strips
 * a binu- prefix from the URL, and a click swaps a new ContentFragment for that URL into the main
 * content container.
 */
package nu.bi.coreapp.styles;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import nu.bi.coreapp.ContentFragment;
import nu.bi.coreapp.R;

public class InternalURLSpan extends ClickableSpan {

    public static final String TAG = "InternalURLSpan";
    public String url;

    public InternalURLSpan(String _url) {
        // Removes the five-character prefix, so binu-page.html becomes page.html; other URLs are
        // kept as given.
        this.url = _url.startsWith("binu-") ? _url.substring(5) : _url;
    }

    @Override
    public void onClick(View widget) {
        Context context = widget.getContext();
        if(url != null) {
            Fragment contentFrag = ContentFragment.newInstance(url);
            // The view's context must be an AppCompatActivity for this cast to succeed.
            FragmentManager fragMan = ((AppCompatActivity)context).getSupportFragmentManager();
            // Adding to the back stack lets the back button return to the page that held the link.
            fragMan.beginTransaction().replace(R.id.main_content, contentFrag).addToBackStack(null).commit();
        } else {
            Toast.makeText(context, R.string.url_missing, Toast.LENGTH_SHORT).show();
        }
    }
}
