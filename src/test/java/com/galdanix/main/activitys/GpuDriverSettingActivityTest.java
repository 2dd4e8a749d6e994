/*
 * Covers the GPU driver settings screen: downloading a driver offered by the app's list, importing
 * a driver zip through the file selector, and choosing a row, each checked through the
 * "gpu_driver" MMKV value and GpuDriverHelper's custom driver name. Before an import the list has
 * two rows, the default driver at position 0 and a listed driver after it; an imported package
 * adds a third row at position 1. The last test shows that choosing position 0 again sets the
 * stored value and the driver name back to empty.
 */
package com.galdanix.main.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.dialogs.FileSelectorDialog;
import com.galdanix.main.fragments.UserMainFragment;
import com.galdanix.main.fragments.UserMainFragmentTest;
import com.galdanix.runtime.utils.GpuDriverHelper;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.testsupport.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * E24 GPU drivers: a driver of the app's driver list is downloaded from its row and chosen; a driver package picked with
 * 导入 is listed with its meta.json, and choosing it installs it as the driver the cores load.
 */
@RunWith(RobolectricTestRunner.class)
public class GpuDriverSettingActivityTest {

    /**
     * The bytes written as the library inside the package, later compared byte for byte with the
     * installed file to show the library was extracted unchanged.
     */
    private static final byte[] LIBRARY = {0x7f, 'E', 'L', 'F', 2, 1, 1};

    /** A driver package as its makers ship it: the Vulkan library and its meta.json. */
    private static File driverPackage() throws Exception {
        // Written under the emulated external storage; its file name, turnip_v24.zip, is the value
        // stored as gpu_driver once the imported driver is chosen.
        File zip = new File(Environment.getExternalStorageDirectory(), "turnip_v24.zip");
        // The storage directory may not exist yet in a fresh Robolectric environment.
        zip.getParentFile().mkdirs();
        // try-with-resources closes the stream, which finishes the zip before anything reads it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("meta.json"));
            // The row's version line is built from driverVersion and vendor, and libraryName names
            // the entry that is installed under files/gpu_driver.
            out.write(("{\"name\":\"Turnip\",\"description\":\"Mesa Turnip for Adreno\",\"author\":\"K11MCH1\","
                    + "\"vendor\":\"Mesa\",\"driverVersion\":\"24.1.0\",\"minApi\":28,\"libraryName\":\"libvulkan_freedreno.so\","
                    + "\"packageVersion\":\"3\",\"schemaVersion\":\"1\"}").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("libvulkan_freedreno.so"));
            out.write(LIBRARY);
        }
        return zip;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listedDriverIsDownloadedFromItsRowAndChosen() {
        ShadowBuild.setSystemOnChipManufacturer("QTI"); // a Qualcomm phone: 我的 offers the GPU drivers
        UserMainFragment tab = UserMainFragmentTest.userTab();
        tab.requireView().findViewById(R.id.btnGpuDriver).performClick();
        // The activity is built from the intent the tab's click started, so it opens with the same
        // extras as it would from the 我的 tab.
        GpuDriverSettingActivity activity = Robolectric.buildActivity(GpuDriverSettingActivity.class,
                shadowOf(tab.requireActivity()).getNextStartedActivity()).setup().get();
        RecyclerView list = activity.findViewById(R.id.mRecyclerView);
        // Waits for both rows to load; position 1 holds the listed driver.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        TestSupport.layout(list);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Turnip 24.3", text(row, R.id.name));

        // btn_status starts the download, and awaitDownloads returns once it has finished.
        row.findViewById(R.id.btn_status).performClick();
        TestSupport.awaitDownloads();
        row.findViewById(R.id.radio_button).performClick();
        // The stored value is the downloaded file name, turnip_24.3.0.zip, not the display name.
        TestSupport.waitUntil(() -> "turnip_24.3.0.zip".equals(MMKVUtils.defaultMMKV().getString("gpu_driver", "")));
        assertEquals("Turnip 24.3", GpuDriverHelper.getCustomDriverName(activity));
    }

    @Test
    public void importedDriverIsListedAndChoosingItInstallsIt() throws Exception {
        File driver = driverPackage();
        GpuDriverSettingActivity activity = Robolectric.buildActivity(GpuDriverSettingActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.mRecyclerView);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 2); // the system's and the listed driver

        activity.findViewById(R.id.btnAdd).performClick();
        TestSupport.idle();
        // Hands the zip to the selector as if the user had picked it.
        TestSupport.pickFile((FileSelectorDialog) activity.getSupportFragmentManager().findFragmentByTag("FileSelectorDialog"), driver);
        assertEquals("导入驱动文件成功", ShadowToast.getTextOfLatestToast());
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 3);
        TestSupport.layout(list);
        // The imported driver is listed at position 1, ahead of the driver from the list.
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Turnip", text(row, R.id.name));
        // Built as "Driver: v" + driverVersion + " • " + vendor from meta.json.
        assertEquals("Driver: v24.1.0 • Mesa", text(row, R.id.vendor_driver_version));

        row.findViewById(R.id.radio_button).performClick();
        TestSupport.waitUntil(() -> "turnip_v24.zip".equals(MMKVUtils.defaultMMKV().getString("gpu_driver", "")));
        assertEquals("Turnip", GpuDriverHelper.getCustomDriverName(activity));
        // Choosing the imported row installs its library under files/gpu_driver with the name
        // given by libraryName.
        assertArrayEquals(LIBRARY, Files.readAllBytes(new File(activity.getFilesDir(), "gpu_driver/libvulkan_freedreno.so").toPath()));
    }

    @Test
    public void choosingTheDefaultDriverAgainRemovesTheImportedOne() throws Exception {
        File driver = driverPackage();
        GpuDriverSettingActivity activity = Robolectric.buildActivity(GpuDriverSettingActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.mRecyclerView);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        activity.findViewById(R.id.btnAdd).performClick();
        TestSupport.idle();
        TestSupport.pickFile((FileSelectorDialog) activity.getSupportFragmentManager().findFragmentByTag("FileSelectorDialog"), driver);
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 3);
        TestSupport.layout(list);
        // The imported driver is chosen first so that choosing the default afterwards has a choice
        // to undo.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.radio_button).performClick();
        TestSupport.waitUntil(() -> "turnip_v24.zip".equals(MMKVUtils.defaultMMKV().getString("gpu_driver", "")));

        // Lays the list out again before reading position 0, so its view holder is bound after the
        // first choice.
        TestSupport.layout(list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.radio_button).performClick(); // 默认驱动
        TestSupport.waitUntil(() -> "".equals(MMKVUtils.defaultMMKV().getString("gpu_driver", "")));
        assertEquals("", GpuDriverHelper.getCustomDriverName(activity));
    }
}
