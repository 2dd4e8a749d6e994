package com.galdanix.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.dialogs.FileSelectorDialog;
import com.galdanix.main.entitys.UserCookie;
import com.google.gson.Gson;

import shadows.galdanixdownloader.ShadowDownloadManager;
import shadows.galdanixnetcore.ShadowAPI;

import java.io.File;
import java.util.function.BooleanSupplier;

/** What the job tests share: running the main looper, waiting for the stand-ins, a logged-in user. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background answers post to it), at most 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        // counted, not timed: clock reads in this (instrumented) class give Robolectric's fake clock
        for (int i = 0; ; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (i == 500) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the downloader stand-in to finish its transfers and hands their events to the screens. */
    public static void awaitDownloads() {
        if (!ShadowDownloadManager.awaitIdle(10_000)) {
            throw new AssertionError("downloads still running after 10 s");
        }
        idle();
    }

    /** A user signed in at the backend stand-in and saved as the app saves a login. */
    public static UserCookie login(String nickName) {
        String json = ShadowAPI.signInForTest(2, "local-qq-" + nickName, nickName);
        return new Gson().fromJson(json, UserCookie.class).save();
    }

    /** Lays the view out on a phone-sized screen, so a list binds its rows. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Taps down through the folders of the file selector to the file, as a user does. */
    public static void pickFile(FileSelectorDialog selector, File file) {
        RecyclerView files = selector.requireView().findViewById(R.id.mFileSelectorView);
        for (int step = 0; step < 5 && !selector.isRemoving(); step++) {
            layout(files);
            for (int i = 0; i < files.getChildCount(); i++) {
                View row = files.getChildAt(i);
                String name = ((TextView) row.findViewById(R.id.file_path)).getText().toString();
                if (name.equals(file.getName()) || file.getAbsolutePath().startsWith(name + "/")) {
                    row.performClick();
                    break;
                }
            }
            idle();
        }
    }
}
