// Stand-in for the OneUI MenuItem (de.dlyt.yanndroid.oneui, not served): one entry of the stand-in PopupMenu, backed by an android.view.MenuItem.
package de.dlyt.yanndroid.oneui.dialog;

import android.graphics.drawable.Drawable;

/**
 * An entry of a {@link PopupMenu}. Its id, group, title, icon and states come from the
 * inflated menu resource. Changing the title, icon or a state redraws the open popup and
 * reports the item to {@link PopupMenu.PopupMenuListener#onMenuItemUpdate(MenuItem)}.
 */
public class MenuItem {
    private final PopupMenu owner;
    private final android.view.MenuItem item;

    MenuItem(PopupMenu owner, android.view.MenuItem item) {
        this.owner = owner;
        this.item = item;
    }

    public int getItemId() {
        return item.getItemId();
    }

    public int getGroupId() {
        return item.getGroupId();
    }

    public int getOrder() {
        return item.getOrder();
    }

    public CharSequence getTitle() {
        return item.getTitle();
    }

    public MenuItem setTitle(CharSequence title) {
        item.setTitle(title);
        owner.onItemUpdated(this);
        return this;
    }

    public Drawable getIcon() {
        return item.getIcon();
    }

    public MenuItem setIcon(Drawable icon) {
        item.setIcon(icon);
        owner.onItemUpdated(this);
        return this;
    }

    public boolean isEnabled() {
        return item.isEnabled();
    }

    public MenuItem setEnabled(boolean enabled) {
        item.setEnabled(enabled);
        owner.onItemUpdated(this);
        return this;
    }

    public boolean isVisible() {
        return item.isVisible();
    }

    public MenuItem setVisible(boolean visible) {
        item.setVisible(visible);
        owner.onItemUpdated(this);
        return this;
    }

    public boolean isCheckable() {
        return item.isCheckable();
    }

    public boolean isChecked() {
        return item.isChecked();
    }

    public MenuItem setChecked(boolean checked) {
        item.setChecked(checked);
        owner.onItemUpdated(this);
        return this;
    }

    /**
     * The platform menu item this entry was inflated into.
     */
    public android.view.MenuItem getMenuItem() {
        return item;
    }

    @Override
    public String toString() {
        CharSequence title = getTitle();
        return title != null ? title.toString() : "";
    }
}
