/*
 * Pairs a display label and an icon resource id with one Action constant; the package-private
 * constructor sets all three public, mutable fields.
 */
package unnamed;

public class ActionItem {
    public Action action;
    public String label;
    public int iconRes;

    ActionItem(String label, int iconRes, Action action) {
        this.label = label;
        this.iconRes = iconRes;
        this.action = action;
    }

    public enum Action {
        CREATE_PUBLIC_LINK, ADD_FAVOURITE, REMOVE_FAVOURITE, DOWNLOAD, OPEN_WITH, EDIT_PUBLIC_LINK, DELETE_PUBLIC_LINK, SHARE_PL_TROUGH_APP
    }

}
