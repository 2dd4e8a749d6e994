/*
 * Shows a single-choice list of strings with OK and cancel buttons, and reports the chosen string
 * to the callback only when OK is pressed. The current value is preselected and is inserted at the
 * front of the list if it is missing.
 */
package com.galdanix.main.dialogs;

import android.content.Context;
import android.text.TextUtils;

import com.galdanix.main.R;
import com.galdanix.main.utils.ResourcesManager;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SingleStringListDialog {

    public static void show(Context context, String title, List<String> items, final String currentValue, ISelectCallback<String> callback) {
        // An empty currentValue falls back to the first item, so items must then be non-empty.
        String currentItem = TextUtils.isEmpty(currentValue) ? items.get(0) : currentValue;
        int currentIndex = 0;
        if (!items.contains(currentItem)) {
            // This changes the caller's list in place, so it must be mutable. Example: items [A,
            // B] with current C becomes [C, A, B], index 0.
            items.add(0, currentItem);
        }

        CharSequence[] charItems = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(currentItem)) {
                // With duplicates, the last matching index wins.
                currentIndex = i;
            }
            charItems[i] = items.get(i);
        }

        // Holds the selection so the lambdas can update and read it; it starts at the preselected
        // index.
        AtomicInteger selIndex = new AtomicInteger(currentIndex);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setNegativeButton(ResourcesManager.getString(context, R.string.str_cancel), null)
                .setPositiveButton(ResourcesManager.getString(context, R.string.str_ok), (dialog, which) -> {
                    String selected = items.get(selIndex.get());
                    callback.onSelected(selected);
                })
                .setSingleChoiceItems(charItems, currentIndex, (dialog, which) -> {
                    selIndex.set(which);
                })
                .show();
    }
}
