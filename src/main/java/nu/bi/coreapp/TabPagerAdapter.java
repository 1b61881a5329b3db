/*
 * Supplies a view pager with one ContentFragment per tab of a TabNode; each fragment loads its
 * menu item's click URL, and the item text gives the page title. FragmentStatePagerAdapter creates
 * and saves these fragments, and getItemPosition refreshes an existing fragment before returning
 * the default position.
 */
package nu.bi.coreapp;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import nu.bi.coreapp.layoutnodes.MenuItemNode;
import nu.bi.coreapp.layoutnodes.TabNode;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    public TabNode mTab;

    public TabPagerAdapter(FragmentManager fm, Context context, TabNode tab) {
        super(fm);
        mTab = tab;
    }

    @Override
    public Fragment getItem(int position) {
        MenuItemNode mi = mTab.getMenuItemAt(position);
        mi.getClickUrl();
        return ContentFragment.newInstance(mi.getClickUrl());
    }

    @Override
    public int getCount() {
        // A null tab yields zero pages.
        return mTab != null ? mTab.getCount() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        MenuItemNode mi = mTab.getMenuItemAt(position);
        return mi.getText();
    }

    @Override
    public int getItemPosition(Object object) {
        String message = "getItemPosition: " + object;
        if(object != null)
            ((ContentFragment)object).refresh();
        return super.getItemPosition(object);
    }
}
