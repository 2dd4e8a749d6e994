package com.galdanix.main.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.adapters.EmuPluginManagerAdapter;
import com.galdanix.main.entitys.EmuPluginItem;
import com.galdanix.main.views.DownloadProgressButton;
import com.galdanix.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * E9 core manager and C7 core add-ons: a core from the list is downloaded (cores/&lt;file&gt;.zip
 * from the downloader stand-in), unpacked into the core folder and shown as installed; a second
 * click uninstalls it.
 */
@RunWith(RobolectricTestRunner.class)
public class EmuPluginManagerActivityTest {

    @Test
    public void installsACoreFromTheListAndUninstallsIt() throws Exception {
        EmuPluginManagerActivity activity = Robolectric.buildActivity(EmuPluginManagerActivity.class).setup().get();
        TestSupport.idle();
        RecyclerView list = activity.findViewById(R.id.mRecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        EmuPluginItem item = ((EmuPluginManagerAdapter) list.getAdapter()).getItem(0);
        File core = new File(item.getCorePath());
        assertFalse(core.exists());
        DownloadProgressButton button = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mDownloadProgressButton);

        button.performClick();
        TestSupport.awaitDownloads();
        TestSupport.waitUntil(() -> "卸载".equals(shownText(button)));

        // the core file out of the downloaded archive, the same bytes as the build's core, recorded as installed
        File built = new File(System.getProperty("stubs.cores", "target/stub-cores"), core.getName());
        assertArrayEquals(Files.readAllBytes(built.toPath()), Files.readAllBytes(core.toPath()));
        File installed = new File(activity.getFilesDir(), "installed_cores.json");
        assertTrue(new String(Files.readAllBytes(installed.toPath()), StandardCharsets.UTF_8).contains(core.getName()));

        button.performClick();
        TestSupport.idle();

        assertEquals("安装", shownText(button));
        assertFalse(core.exists());
        assertFalse(new String(Files.readAllBytes(installed.toPath()), StandardCharsets.UTF_8).contains(core.getName()));
    }

    /** The text the button draws (it has no getter). */
    private static String shownText(DownloadProgressButton button) {
        try {
            Field f = DownloadProgressButton.class.getDeclaredField("mCurrentText");
            f.setAccessible(true);
            return String.valueOf(f.get(button));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
