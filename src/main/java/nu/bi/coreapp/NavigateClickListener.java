/*
 * Opens a new ContentFragment for a fixed URL in the activity's main content area and adds it to
 * the back stack, so Back returns to the previous page. The activity comes from the context of the
 * ImageLoadTask's view, which must be an AppCompatActivity.
 */
package nu.bi.coreapp;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class NavigateClickListener implements View.OnClickListener {

    public final ImageLoadTask imageLoadTask;
    public final String url;

    public NavigateClickListener(ImageLoadTask imageLoadTask, String url) {
        this.imageLoadTask = imageLoadTask;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        ContentFragment contentFragment = ContentFragment.newInstance(url);
        AppCompatActivity activity = (AppCompatActivity)imageLoadTask.view.getContext();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main_content, contentFragment).addToBackStack(null);
        fragmentTransaction.commit();
    }

}
