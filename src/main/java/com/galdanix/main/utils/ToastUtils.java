/*
 * Shows short or long toasts, dropping calls with a null context or an empty or blank message.
 * Each toast is passed to ThreadManager's runOnMainThread rather than shown inline.
 */
package com.galdanix.main.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.galdanix.runtime.utils.ThreadManager;

public class ToastUtils {

  public static void showShortToast(final Context context, final String text) {
    if (context == null) {
      return;
    }
    if (TextUtils.isEmpty(text)) {
      return;
    }
    // Whitespace-only text is also dropped, which TextUtils.isEmpty alone does not catch.
    if (text.trim().isEmpty()) {
      return;
    }
    ThreadManager.getInstance().runOnMainThread(
        () -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
  }

  public static void showShortToast(final Context context, int id) {
    // A resource id of 0 is treated as no message.
    if (context == null || id == 0) {
      return;
    }
    ThreadManager.getInstance().runOnMainThread(
        () -> Toast.makeText(context, id, Toast.LENGTH_SHORT).show());
  }

  public static void showLongToast(final Context context, final String text) {
    if (context == null) {
      return;
    }
    if (TextUtils.isEmpty(text)) {
      return;
    }
    if (text.trim().isEmpty()) {
      return;
    }
    ThreadManager.getInstance()
        .runOnMainThread(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
  }
}
