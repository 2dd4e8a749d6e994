/*
 * Gates the send-file and receive-file screens behind runtime permissions for Wi-Fi, network and
 * location, plus nearby-device and notification permissions on Android 13 and later. Each button
 * first checks every permission. If all are held, it opens its screen directly. Otherwise it
 * records which button was pressed in pendingActionCode and launches one multi-permission request,
 * whose callback opens the recorded screen only if nothing was denied. onInitListener uses the
 * views looked up in onInitView, so onInitView must run first.
 */
package com.galdanix.main.filetransfer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class FileTransferActivity extends BaseActivity {
    /**
     * These codes are only compared against pendingActionCode to pick the destination screen. They
     * are never passed to the system as request codes.
     */
    private static final int CODE_PERMISSIONS_SEND = 665;
    private static final int CODE_PERMISSIONS_RECEIVE = 666;

    private View btnBack;
    private View btnSendFile;
    private View btnReceiveFile;

    /**
     * Holds -1 until a button triggers a request. It is never reset afterwards, so it always
     * reflects the most recent button that needed permissions.
     */
    private int pendingActionCode = -1;

    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * which the AndroidX result API requires.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            permissionRes -> {
                // The first denied entry shows a toast and ends the callback. If the result map is
                // empty, no denial is found and the pending screen opens.
                for (boolean granted : permissionRes.values()) {
                    if (!granted) {
                        onPermissionDenied();
                        return;
                    }
                }
                // If pendingActionCode is still -1, neither branch matches and nothing opens.
                if (pendingActionCode == CODE_PERMISSIONS_SEND) {
                    startActivity(new Intent(FileTransferActivity.this, SendFileActivity.class));
                } else if (pendingActionCode == CODE_PERMISSIONS_RECEIVE) {
                    startActivity(new Intent(FileTransferActivity.this, ReceiveFileActivity.class));
                }
            }
    );

    private String[] getRequiredPermissions() {
        List<String> permissionList = new ArrayList<>();

        permissionList.add(Manifest.permission.INTERNET);
        permissionList.add(Manifest.permission.ACCESS_WIFI_STATE);
        permissionList.add(Manifest.permission.CHANGE_WIFI_STATE);
        permissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
        permissionList.add(Manifest.permission.CHANGE_NETWORK_STATE);
        // These two permissions only exist from API 33 onward, so they are requested only on those
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionList.add(Manifest.permission.NEARBY_WIFI_DEVICES);
            permissionList.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);

        return permissionList.toArray(new String[0]);
    }

    /**
     * Returns false at the first permission not granted. It uses the same list as the request, so
     * the check and the request always cover the same permissions.
     */
    private boolean allPermissionGranted() {
        String[] permissions = getRequiredPermissions();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void onPermissionDenied() {
        ToastUtils.showLongToast(FileTransferActivity.this, "缺少权限，请先授予权限");
    }

    @Override
    public void onInitData() {

    }

    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        btnBack = findViewById(R.id.btnBack);
        btnSendFile = findViewById(R.id.btnSendFile);
        btnReceiveFile = findViewById(R.id.btnReceiveFile);
    }

    @Override
    public void onInitListener() {
        btnBack.setOnClickListener(v -> finish());

        btnSendFile.setOnClickListener(v -> {
            // When every permission is already held, the request and its callback are skipped
            // entirely.
            if (allPermissionGranted()) {
                startActivity(new Intent(this, SendFileActivity.class));
            } else {
                pendingActionCode = CODE_PERMISSIONS_SEND;
                permissionLauncher.launch(getRequiredPermissions());
            }
        });

        btnReceiveFile.setOnClickListener(v -> {
            if (allPermissionGranted()) {
                startActivity(new Intent(this, ReceiveFileActivity.class));
            } else {
                pendingActionCode = CODE_PERMISSIONS_RECEIVE;
                permissionLauncher.launch(getRequiredPermissions());
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_transfer_file;
    }

}
