// Stand-in for the OneUI PopupMenu (de.dlyt.yanndroid.oneui, not served): inflates a menu resource and shows its items in a PopupWindow built in code.
package de.dlyt.yanndroid.oneui.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup list of the items of a menu resource. inflate(menuRes) reads the resource into a
 * menu; show() opens a PopupWindow under the anchor (or over it, when built with
 * overlapAnchor = true) with one row per visible item, optionally separated by a divider where
 * the group changes. Clicking an enabled row reports it to the listener and closes the popup.
 */
public class PopupMenu {
    private static final String TAG = "PopupMenu";

    private final Context context;
    private final boolean overlapAnchor;
    private final MenuBuilder menu;
    private final List<MenuItem> items = new ArrayList<>();

    private View anchor;
    private int animationStyle = -1;
    private boolean groupDividerEnabled;
    private PopupMenuListener listener;
    private PopupWindow popupWindow;
    private LinearLayout list;

    public PopupMenu(Context context) {
        this(context, false);
    }

    public PopupMenu(Context context, boolean overlapAnchor) {
        this.context = context;
        this.overlapAnchor = overlapAnchor;
        this.menu = new MenuBuilder(context);
    }

    /**
     * Adds the items of the given menu resource.
     */
    public void inflate(int menuRes) {
        new MenuInflater(context).inflate(menuRes, menu);
        syncItems();
        refreshRows();
    }

    public void setAnchor(View anchor) {
        this.anchor = anchor;
    }

    public View getAnchor() {
        return anchor;
    }

    /**
     * The window animation used when the popup opens and closes (a style resource, 0 for none).
     */
    public void setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
        if (popupWindow != null) {
            popupWindow.setAnimationStyle(animationStyle);
        }
    }

    public void setGroupDividerEnabled(boolean enabled) {
        this.groupDividerEnabled = enabled;
        refreshRows();
    }

    public void setPopupMenuListener(PopupMenuListener listener) {
        this.listener = listener;
    }

    public MenuItem findItem(int id) {
        for (MenuItem item : items) {
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    public int size() {
        return items.size();
    }

    public MenuItem getItem(int index) {
        return items.get(index);
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void show() {
        if (anchor == null || anchor.getWindowToken() == null) {
            Log.w(TAG, "show() needs an anchor that is attached to a window");
            return;
        }
        if (isShowing()) {
            popupWindow.dismiss();
        }
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setMinimumWidth(dp(180));
        int pad = dp(8);
        list.setPadding(0, pad, 0, pad);
        refreshRows();

        ScrollView scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(list, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        GradientDrawable background = new GradientDrawable();
        background.setColor(resolveColor(android.R.attr.colorBackground, 0xFFFFFFFF));
        background.setCornerRadius(dp(16));

        popupWindow = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(background);
        popupWindow.setElevation(dp(8));
        popupWindow.setOutsideTouchable(true);
        if (animationStyle != -1) {
            popupWindow.setAnimationStyle(animationStyle);
        }
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                list = null;
            }
        });
        int yOffset = overlapAnchor ? -anchor.getHeight() : 0;
        popupWindow.showAsDropDown(anchor, 0, yOffset, Gravity.START);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    void onItemUpdated(MenuItem item) {
        if (listener != null) {
            listener.onMenuItemUpdate(item);
        }
        refreshRows();
    }

    private void syncItems() {
        List<MenuItem> old = new ArrayList<>(items);
        items.clear();
        for (int i = 0; i < menu.size(); i++) {
            android.view.MenuItem platformItem = menu.getItem(i);
            MenuItem wrapper = null;
            for (MenuItem candidate : old) {
                if (candidate.getMenuItem() == platformItem) {
                    wrapper = candidate;
                    break;
                }
            }
            items.add(wrapper != null ? wrapper : new MenuItem(this, platformItem));
        }
    }

    private void refreshRows() {
        if (list == null) {
            return;
        }
        list.removeAllViews();
        boolean first = true;
        int lastGroup = 0;
        for (final MenuItem item : items) {
            if (!item.isVisible()) {
                continue;
            }
            if (!first && groupDividerEnabled && item.getGroupId() != lastGroup) {
                View divider = new View(context);
                divider.setBackgroundColor(resolveColor(android.R.attr.textColorSecondary, 0xFF888888) & 0x33FFFFFF);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1) / 2));
                params.setMargins(dp(16), dp(4), dp(16), dp(4));
                list.addView(divider, params);
            }
            first = false;
            lastGroup = item.getGroupId();
            list.addView(buildRow(item), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private View buildRow(final MenuItem item) {
        CheckedTextView row = new CheckedTextView(context);
        row.setText(item.getTitle());
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(resolveColor(android.R.attr.textColorPrimary, 0xFF000000));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight(dp(48));
        row.setPadding(dp(24), dp(8), dp(24), dp(8));
        row.setCompoundDrawablePadding(dp(12));
        Drawable icon = item.getIcon();
        if (icon != null) {
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        }
        if (item.isCheckable()) {
            row.setCheckMarkDrawable(resolveDrawable(android.R.attr.listChoiceIndicatorSingle));
            row.setChecked(item.isChecked());
        }
        row.setEnabled(item.isEnabled());
        row.setAlpha(item.isEnabled() ? 1f : 0.4f);
        Drawable ripple = resolveDrawable(android.R.attr.selectableItemBackground);
        if (ripple != null) {
            row.setBackground(ripple);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!item.isEnabled()) {
                    return;
                }
                if (listener != null) {
                    listener.onMenuItemClick(item);
                }
                dismiss();
            }
        });
        return row;
    }

    private int resolveColor(int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } catch (RuntimeException e) {
            return fallback;
        } finally {
            a.recycle();
        }
    }

    private Drawable resolveDrawable(int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getDrawable(0);
        } catch (RuntimeException e) {
            return null;
        } finally {
            a.recycle();
        }
    }

    private int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public interface PopupMenuListener {
        /**
         * Called when a row is clicked; return true when the click was handled.
         */
        boolean onMenuItemClick(MenuItem item);

        /**
         * Called when an item's title, icon or state was changed.
         */
        void onMenuItemUpdate(MenuItem menuItem);
    }
}
