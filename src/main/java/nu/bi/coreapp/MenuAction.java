/*
 * Lists the app's menu entries, each with a numeric item id, a title, two icon resources, a link
 * and a store name; only BOOKMARK has a non-null link and store. getName() maps an item id back to
 * its entry by scanning all values. When none match, it returns UNKNOWN, which has id 0, no title
 * and icons of -1. Ids run from 9 down to 0, each used once.
 */
package nu.bi.coreapp;

public enum MenuAction {
    SHARE(9, "Share App", R.drawable.ic_share_black_24dp , R.drawable.ic_share_black_24dp, null, null),
    ABOUT(8, "About", R.drawable.ic_info_black_24dp , R.drawable.ic_info_outline_black_24dp, null, null),
    USAGE(7, "Data Usage", R.drawable.ic_data_usage_black_24dp , R.drawable.ic_data_usage_black_24dp, null, null),
    SIGNIN(6, "Sign In", R.drawable.ic_account_circle_black_24dp , R.drawable.ic_account_circle_black_24dp, null, null),
    CONFIG(5, "Developer Menu", R.drawable.ic_settings_black_24dp , R.drawable.ic_settings_black_24dp, null, null),
    RATE(4, "Rate App", R.drawable.ic_star_black_24dp , R.drawable.ic_star_black_24dp, null, null),
    FEEDBACK(3, "Feedback", R.drawable.ic_feedback_black_24dp , R.drawable.ic_feedback_black_24dp, null, null),
    BOOKMARK(2, "Bookmarks", R.drawable.ic_bookmark_black_24dp , R.drawable.ic_bookmark_border_black_24dp, "content://bookmark", "bookmarkDb"),
    SHARE_D(1, "Share Document", R.drawable.ic_share_black_24dp , R.drawable.ic_share_black_24dp, null, null),
    UNKNOWN(0, null, -1, -1, null, null);

    public static final int LAST_ITEM_SEQ = 33;
    public static final int GROUP_ID = Integer.MAX_VALUE-1;

    public final static int MAX_ID = 32;

    public final int itemId;
    public final String title;
    public final int iconRes;
    public final int iconResAlt;
    public final String link;
    public final String store;

    MenuAction(int itemId, String title, int iconRes, int iconResAlt, String link, String store) {
        this.itemId = itemId;
        this.title = title;
        this.iconRes = iconRes;
        this.iconResAlt = iconResAlt;
        this.link = link;
        this.store = store;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getIconResAlt() {
        return iconResAlt;
    }

    public int getId() {
        return itemId;
    }

    public String getLink() {
        return link;
    }

    /**
     * A linear scan over values(): getName(2) returns BOOKMARK, and getName(42) or getName(0)
     * returns UNKNOWN.
     */
    public static MenuAction getName(int action) {
        for (MenuAction value : values()) {
            if (value.itemId == action)
                return value;
        }
        return UNKNOWN;
    }

    public String getStore() {
        return store;
    }

    public String getTitle() {
        return title;
    }
}
