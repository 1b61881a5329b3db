/*
 * Stores an item's checked state in SharedPreferences: checking saves the item's tags under its
 * item id, and unchecking removes that key. The list node's maxSelected caps how many selections
 * may be stored.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import nu.bi.coreapp.layoutnodes.ItemNode;
import nu.bi.coreapp.layoutnodes.ListNode;

public class SelectionCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final RecyclerViewAdapter.ItemHolder holder;
    public final SharedPreferences preferences;
    public final CheckBox checkBox;
    public final Context context;
    public final ItemNode node;

    public SelectionCheckListener(RecyclerViewAdapter.ItemHolder holder,
                                  SharedPreferences preferences, CheckBox checkBox,
                                  Context context, ItemNode node) {
        this.holder = holder;
        this.preferences = preferences;
        this.checkBox = checkBox;
        this.context = context;
        this.node = node;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor = preferences.edit();
        if (buttonView.isChecked()) {
            int maxSelected = holder.node !=null ? ((ListNode)holder.node).getMaxSelected() : 0;
            // Every entry in these preferences counts toward the cap. With maxSelected 3 and three
            // entries stored, a fourth check is undone and a toast is shown. setChecked(false)
            // calls this listener again, and its unchecked branch removes an id that was never
            // stored. Zero, or a holder without a node, means no limit.
            if (maxSelected!=0 && preferences.getAll().size() >= maxSelected) {
                checkBox.setChecked(false);
                Toast.makeText(context, "too many items have been selected",
                        Toast.LENGTH_SHORT).show();
            } else {
                editor.putStringSet(node.getItemId(), node.getItemTags());
            }
        } else {
            editor.remove(node.getItemId());
        }
        // apply updates the in-memory preferences at once, so the next check's getAll count
        // already includes this change.
        editor.apply();
    }
}
