/*
 * A GPU driver settings screen. The add button opens FileSelectorDialog, and the chosen path is
 * handed to GpuDriverFragment, which is looked up in the R.id.gpuDriverConfig container, for
 * import. Back uses NoDoubleClickListener to close the screen. start launches it from the activity
 * the application reports as current.
 */
package com.galdanix.main.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.base.BaseApplication;
import com.galdanix.main.dialogs.FileSelectorDialog;
import com.galdanix.main.fragments.GpuDriverFragment;
import com.galdanix.main.views.NoDoubleClickListener;

public class GpuDriverSettingActivity extends BaseActivity {

    @Override
    public void onInitData() {

    }

    @Override
    public void onInitView(View root, Bundle savedInstanceState) {

    }

    @Override
    public void onInitListener() {
        findViewById(R.id.btnBack).setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileSelectorDialog dialog=new FileSelectorDialog();
                dialog.setOnSelectedCallback((path)->{
                    // The fragment is looked up when the file is chosen, not when the dialog
                    // opens. If no GpuDriverFragment is in that container, the selected path is
                    // dropped.
                    GpuDriverFragment fragment = (GpuDriverFragment) getSupportFragmentManager().findFragmentById(R.id.gpuDriverConfig);
                    if(fragment!=null){
                        fragment.importDriver(path);
                    }
                });
                dialog.show(getSupportFragmentManager(), "FileSelectorDialog");
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_gpudriver_setting;
    }


    public static void start() {
        Intent intent = new Intent(BaseApplication.getInstance().getCurrentActivity(), GpuDriverSettingActivity.class);
        BaseApplication.getInstance().getCurrentActivity().startActivity(intent);
    }
}
