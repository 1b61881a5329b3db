/*
 * Models a dialog described by a tag, or a plain message, and shows it as an Android alert. The
 * tree constructor reads the action, display mode, exit behaviour, id, style, title and the first
 * text child. execute applies the mode gate and then calls doAction, which picks share, rate or
 * plain-message handling. Share and rate prompts are further gated by a navigation count kept in
 * the "MainActivity" shared preferences and by flags that the prompt's own buttons write there.
 */
package nu.bi.coreapp.layoutnodes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.MenuItem;

import java.util.Iterator;
import java.util.Locale;

import nu.bi.binuproxy.session.SessionManager;
import nu.bi.coreapp.Constants;
import nu.bi.coreapp.MenuAction;
import nu.bi.coreapp.MenuActionUtil;
import nu.bi.coreapp.R;
import nu.bi.coreapp.Util;
import nu.bi.coreapp.styles.MarkdownStyle;
import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TextNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class DialogNode extends TagNode {
    public Action action = Action.VIEW;
    /**
     * The navigation count that must be exceeded before a share or rate prompt appears; the config
     * value is the default.
     */
    public int atCount = Constants.mConfig.mRateAtCount;
    /**
     * ALWAYS applies when no mode attribute is given, but a mode value that is not recognised
     * falls back to ONCE.
     */
    public Mode mode = Mode.ALWAYS;
    public ExitBehavior onExit = ExitBehavior.CONTINUE;
    public String id;
    public String style;
    public String text = "";
    public String title = "";

    public DialogNode(TagNode tree) {
        super(tree.getName());

        AttributeList attrList = tree.getAttrList();
        if (attrList != null) {
            Iterator iterator = attrList.getIterator();
            while (iterator.hasNext()) {
                Attribute attr = (Attribute) iterator.next();
                // Attribute names are matched case-insensitively, and each enum value is
                // upper-cased before lookup, so "rate" and "Rate" both give RATE.
                switch (attr.getName().toLowerCase(Locale.ROOT)) {
                    case "action":
                        try {
                            action = Action.valueOf(attr.getValue().toUpperCase(Locale.ROOT));
                        } catch (IllegalArgumentException ex) {
                            action = Action.VIEW;
                        }
                        break;

                    case "atcount":
                        atCount = Util.getIntValue(attr.getValue(), Constants.mConfig.mRateAtCount);
                        break;

                    case "id":
                        id = attr.getValue();
                        break;

                    case "mode":
                        try {
                            mode = Mode.valueOf(attr.getValue().toUpperCase(Locale.ROOT));
                        } catch (IllegalArgumentException ex) {
                            mode = Mode.ONCE;
                        }
                        break;

                    case "onexit":
                        try {
                            onExit = ExitBehavior.valueOf(attr.getValue().toUpperCase(Locale.ROOT));
                        } catch (IllegalArgumentException ex) {
                            onExit = ExitBehavior.CONTINUE;
                        }
                        break;

                    case "style":
                        style = attr.getValue();
                        break;

                    case "title":
                        title = attr.getValue();
                        break;
                }
            }
        }

        TreeNode node = tree.getChild();
        // Only a first child that is a text leaf becomes the message. Later children are ignored,
        // and a first child that is not text leaves the message empty.
        if ((node != null) && node.isLeaf() && (node.getType() == TreeNodeType.TEXT)) {
            text = ((TextNode) node).getText();
        }

        // This runs after the attribute loop, so a share or rate dialog always ends up ALWAYS
        // whatever the mode attribute said. How often it reappears is then decided by the count
        // and flags checked in doAction.
        if (action == Action.RATE || action == Action.SHARE) {
            mode = Mode.ALWAYS;
        }
    }

    /**
     * Builds a bare message dialog under the MD tag name with the VIEW action, ALWAYS mode,
     * CONTINUE on exit and an empty title, so doAction shows it with the title "Message".
     */
    public DialogNode(String text) {
        super(Label.MD.toString());
        this.text = text;
    }

    public final void doAction(final Context context, final ShareIntentNode shareIntentNode) {
        DialogInterface.OnClickListener shareListener;
        DialogInterface.OnClickListener rateListener;
        final SharedPreferences prefs =
                context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The stored navigation count; the share and rate branches compare it with atCount.
        final int navCount = prefs.getInt("nav_count", 0);
        String.format("doAction: action=%s nav=%d atCount=%d", action, navCount, atCount);
        switch (action) {
            case SHARE:
                // The prompt appears only when the count is strictly above atCount and the user
                // has neither shared nor declined. With atCount 5, a count of 6 shows it and a
                // count of 5 does not.
                if ((navCount > atCount) &&
                        !prefs.getBoolean("declined_share_app", false) &&
                        !prefs.getBoolean("shared_app", false)) {
                    // show share, remind, decline selector
                    shareListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The flag is written before the share call, so the prompt
                                    // stays away even if the share is then abandoned.
                                    prefs.edit().putBoolean("shared_app", true).apply();
                                    MenuActionUtil.mi_share(context, (MenuItem) null, shareIntentNode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    prefs.edit().putBoolean("declined_share_app", true).apply();
                                    break;
                                // Remind later: both the stored count and the session count go
                                // back to zero, so the prompt returns only once the count again
                                // grows past atCount.
                                case DialogInterface.BUTTON_NEUTRAL:
                                    prefs.edit().putInt("nav_count", 0).apply();
                                    SessionManager.resetNavCount();
                            }
                        }
                    };
                    // A title attribute overrides the menu action's title. Cancelling is disabled,
                    // so one of the three buttons must be pressed.
                    builder.setTitle((title.isEmpty() ? MenuAction.SHARE.getTitle() : title))
                            .setPositiveButton(R.string.button_share, shareListener)
                            .setNeutralButton(R.string.button_remind, shareListener)
                            .setNegativeButton(R.string.button_decline, shareListener)
                            .setCancelable(false)
                            .setMessage(text.trim())
                            .create()
                            .show();
                }
                break;

            case RATE:
                // Uses the same gate as sharing, with the rate flags: with atCount 5, a count of 6
                // shows the prompt.
                if ((navCount > atCount) &&
                        !prefs.getBoolean("declined_rate_app", false) &&
                        !prefs.getBoolean("rated_app", false)) {
                    // show rate, remind, decline selector
                    rateListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    MenuActionUtil.mi_rateApp(context);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    prefs.edit().putBoolean("declined_rate_app", true).apply();
                                    break;
                                case DialogInterface.BUTTON_NEUTRAL:
                                    prefs.edit().putInt("nav_count", 0).apply();
                                    SessionManager.resetNavCount();
                            }
                        }
                    };
                    builder.setTitle((title.isEmpty() ? MenuAction.RATE.getTitle() : title))
                            .setPositiveButton(R.string.button_rate, rateListener)
                            .setNeutralButton(R.string.button_remind, rateListener)
                            .setNegativeButton(R.string.button_decline, rateListener)
                            .setCancelable(false)
                            .setMessage(text.trim())
                            .create()
                            .show();
                }
                break;

            // VIEW is the only branch that shows without any count or flag check.
            case VIEW:
                DialogInterface.OnClickListener msgListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        switch (onExit) {
                            case CONTINUE:
                                break;

                            // FINISH casts the context to an Activity to end it, so the context
                            // must be an Activity in that case.
                            case FINISH:
                                ((Activity) context).finish();
                                break;
                        }
                    }
                };
                // The button label is the exit behaviour's constant name, either FINISH or
                // CONTINUE.
                builder.setTitle(title.isEmpty() ? "Message" : title)
                        .setPositiveButton(onExit.toString(), msgListener)
                        .setCancelable(false)
                        .setMessage(text.trim())
                        .create()
                        .show();
                break;
        }
    }

    public Action getAction() {
        return action;
    }

    /**
     * Applies the mode gate, then records the date marker and id of a daily or once dialog, whether
     * or not it was shown.
     */
    public void execute(final Context context, final ShareIntentNode shareIntentNode) {
        int nodeDate = 0;
        switch (mode) {
            case ALWAYS:
                doAction(context, shareIntentNode);
                break;
            case DAILY:
                // Counts whole days since the Unix epoch in UTC. For example, 172,800,000 ms
                // divides down to day 2, and the dialog shows when the stored marker holds an
                // earlier day.
                nodeDate = (int)(System.currentTimeMillis()/1000/60/60/24);
                if (Constants.mConfig.mMsgNodeDate < nodeDate)
                    doAction(context, shareIntentNode);
                break;
            case ONCE:
                // ONCE stores -1 as its marker, so a nonzero stored marker with a matching id
                // means the dialog was already shown. A stored 0, or a different id compared
                // ignoring case, shows it again; a null id never matches, so it shows every time.
                nodeDate = -1;
                if((Constants.mConfig.mMsgNodeDate == 0) || !Constants.mConfig.mMsgNodeId.equalsIgnoreCase(id))
                    doAction(context, shareIntentNode);
                break;
        }
        // An ALWAYS dialog (rate and share included) leaves the marker of a ONCE or DAILY one alone
        if (mode != Mode.ALWAYS) context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit()
                .putInt("msg_node_date", nodeDate)
                .putString("msg_node_id", id)
                .apply();
    }

    public MarkdownStyle getStyle() {
        return (MarkdownStyle) Stylesheet.getStyle("md", style, "message");
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public enum Action {
        /**
         * UPDATE has no case in doAction, so a dialog with this action displays nothing.
         */
        UPDATE,
        VIEW,
        RATE,
        SHARE
    }

    public enum Mode {
        // Show always
        ALWAYS,
        // First time only
        ONCE,
        // Daily
        DAILY
    }

    public enum ExitBehavior {
        // End the app when dialog is dismissed
        FINISH,
        // Continue rendering page
        CONTINUE
    }
}
