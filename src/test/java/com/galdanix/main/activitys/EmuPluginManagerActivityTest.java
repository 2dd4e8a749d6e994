package com.galdanix.main.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.adapters.EmuPluginManagerAdapter;
import com.galdanix.main.views.DownloadProgressButton;
import com.galdanix.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

/**
 * E9 core manager and C7 core add-ons (我的 → 模拟器管理): two cores of the list installed one after the other are
 * downloaded (cores/&lt;file&gt;.zip from the downloader stand-in), unpacked into the core folder, shown as installed
 * and both recorded; a click on an installed core uninstalls it, and a bundled core installs again from the app.
 */
@RunWith(RobolectricTestRunner.class)
public class EmuPluginManagerActivityTest {

    @Test
    public void twoCoresInstalledOneAfterTheOtherAreBothRecordedAndABundledOneIsReinstalledWithoutDownload() throws Exception {
        HomeActivity home = TestSupport.openHome();
        TestSupport.awaitBundledCores(home);
        TestSupport.showTab(home, 3);
        home.findViewById(R.id.btnEmuManager).performClick();
        EmuPluginManagerActivity activity = Robolectric.buildActivity(EmuPluginManagerActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        RecyclerView list = activity.findViewById(R.id.mRecyclerView);
        TestSupport.layout(list);
        EmuPluginManagerAdapter adapter = (EmuPluginManagerAdapter) list.getAdapter();
        File first = new File(adapter.getItem(0).getCorePath());
        File second = new File(adapter.getItem(1).getCorePath());
        assertFalse(first.exists() || second.exists());

        button(list, 0).performClick();
        button(list, 1).performClick();
        TestSupport.awaitDownloads();
        TestSupport.waitUntil(() -> "卸载".equals(shownText(button(list, 0))) && "卸载".equals(shownText(button(list, 1))));

        // each core file out of its downloaded archive, the same bytes as the build's core, and both recorded
        for (File core : new File[]{first, second}) {
            assertArrayEquals(builtCore(core.getName()), Files.readAllBytes(core.toPath()));
        }
        Set<String> installed = TestSupport.installedCores(activity).keySet();
        assertTrue(installed.toString(), installed.containsAll(List.of(first.getName(), second.getName())));

        // a bundled core (installed at the start): uninstalled, then installed again out of the app's cores.7z
        int fc = 0;
        while (!TestSupport.BUNDLED_CORES.get(0).equals(adapter.getItem(fc).getEmuSystem().getCoreFileName())) {
            fc++;
        }
        File bundled = new File(adapter.getItem(fc).getCorePath());
        DownloadProgressButton button = button(list, fc);
        assertEquals("卸载", shownText(button));
        button.performClick();
        TestSupport.idle();
        assertEquals("安装", shownText(button));
        assertFalse(bundled.exists());
        assertEquals(Set.of(TestSupport.BUNDLED_CORES.get(1), first.getName(), second.getName()),
                TestSupport.installedCores(activity).keySet());

        button.performClick();
        TestSupport.waitUntil(() -> "卸载".equals(shownText(button)));
        assertArrayEquals(builtCore(bundled.getName()), Files.readAllBytes(bundled.toPath()));
        // recorded as the bundle lists it: a download would record the remote entry with its fileUrl
        assertFalse(TestSupport.installedCores(activity).get(bundled.getName()).has("fileUrl"));
    }

    private static byte[] builtCore(String name) throws Exception {
        return Files.readAllBytes(new File(System.getProperty("stubs.cores", "target/stub-cores"), name).toPath());
    }

    private static DownloadProgressButton button(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.mDownloadProgressButton);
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
