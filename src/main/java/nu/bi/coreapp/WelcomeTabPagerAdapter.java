/*
 * Gives the pager one welcome page for each menu item of the tab. Each WelcomeFragment is built
 * from that item's click URL, with a flag that is true only for the last page, and the item's text
 * is the page title.
 */
package nu.bi.coreapp;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import nu.bi.coreapp.layoutnodes.TabNode;

/**
 * The welcome pages: a WelcomeFragment for the click URL of each menu item of the tabs.
 */
public class WelcomeTabPagerAdapter extends FragmentStatePagerAdapter {
    public final TabNode mTab;

    public WelcomeTabPagerAdapter(FragmentManager fm, Context context, TabNode tab) {
        super(fm);
        mTab = tab;
    }

    @Override
    public Fragment getItem(int position) {
        return WelcomeFragment.newInstance(mTab.getMenuItemAt(position).getClickUrl(), position == getCount() - 1);
    }

    @Override
    public int getCount() {
        // With no tab there are zero pages, so the pager has no position to ask getItem or
        // getPageTitle for.
        return mTab != null ? mTab.getCount() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTab.getMenuItemAt(position).getText();
    }
}
