/*
 * Shows confirm and notice dialogs built with the imported AlertDialog builder, and hands each
 * button or dismiss callback to ThreadManager's runOnMainThread. Every variant wraps show() in a
 * try/catch that only prints the stack trace, so a dialog that cannot be shown fails silently.
 * showNoAskAgTipsDialog adds a remembered choice stored in the default MMKV instance, which lets
 * later calls skip the dialog and run the saved branch directly.
 */
package com.galdanix.main.utils;

import android.content.Context;
import android.content.DialogInterface;

import com.galdanix.main.R;
import com.galdanix.main.dialogs.DialogNoAskAg;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.ThreadManager;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

public class DialogUtils {

    /**
     * Cancel and OK buttons with localized labels; either runnable may be null, and that button
     * then has no action of its own.
     */
    public static void showTipsDialog(Context context, String title, String content,Runnable cancel,Runnable runnable) {

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setNegativeButton(ResourcesManager.getString(context, R.string.str_cancel), (dialog1, which) -> {
                    if(cancel!=null){
                        ThreadManager.getInstance().runOnMainThread(cancel);
                    }
                })
                .setPositiveButton(ResourcesManager.getString(context, R.string.str_ok), (dialog1, which) -> {
                    if(runnable!=null){
                        ThreadManager.getInstance().runOnMainThread(runnable);
                    }
                })
                .create();

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Single OK button with a caller-supplied title; a null runnable leaves the button with no
     * action of its own.
     */
    public static void showTipsOkDialog(Context context, String title, String content, Runnable runnable) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(ResourcesManager.getString(context, R.string.str_ok), (dialog1, which) -> {
                    if(runnable!=null){
                        ThreadManager.getInstance().runOnMainThread(runnable);
                    }
                })
                .create();

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Same as the titled variant above, but uses the localized hint title.
     */
    public static void showTipsOkDialog(Context context,String content, Runnable runnable) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(ResourcesManager.getString(context, R.string.dialog_hint_title))
                .setMessage(content)
                .setPositiveButton(ResourcesManager.getString(context, R.string.str_ok), (dialog1, which) -> {
                    if(runnable!=null){
                        ThreadManager.getInstance().runOnMainThread(runnable);
                    }
                })
                .create();

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }



    /**
     * Like the first showTipsDialog, but with caller-supplied button labels instead of the
     * localized cancel and OK.
     */
    public static void showTipsDialog(Context context, String title, String content,String cancelTex,String okTex,Runnable cancel,Runnable runnable) {

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setNegativeButton(cancelTex, (dialog1, which) -> {
                    if(cancel!=null){
                        ThreadManager.getInstance().runOnMainThread(cancel);
                    }
                })
                .setPositiveButton(okTex, (dialog1, which) -> {
                    if(runnable!=null){
                        ThreadManager.getInstance().runOnMainThread(runnable);
                    }
                })
                .create();

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }public static void showTipsDialog(Context context, String title, String content,Runnable dismiss) {

        // Both buttons have empty handlers. The only callback is dismiss, which the listener below
        // runs however the dialog closes, whether through either button or any other dismissal.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setNegativeButton(ResourcesManager.getString(context, R.string.str_cancel), (dialog1, which) -> {

                })
                .setPositiveButton(ResourcesManager.getString(context, R.string.str_ok), (dialog1, which) -> {

                })
                .create();
        dialog.setOnDismissListener(dialog1 -> {
            if(dismiss!=null){
                ThreadManager.getInstance().runOnMainThread(dismiss);
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * The negative button is labeled 继续 (continue) and runs cancel; the positive button is labeled
     * 中止 (abort) and runs runnable. A non-null dismiss runs on every dismissal, so a button tap
     * schedules both that button's runnable and dismiss.
     */
    public static void showCitraCoreErrorDialog(Context context, String title, String content,
                                                Runnable cancel,Runnable runnable,Runnable dismiss) {

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setNegativeButton("继续", (dialog1, which) -> {
                    ThreadManager.getInstance().runOnMainThread(cancel);
                }).setPositiveButton("中止", (dialog1, which) -> {
                    ThreadManager.getInstance().runOnMainThread(runnable);
                }).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(dismiss!=null){
                    ThreadManager.getInstance().runOnMainThread(dismiss);
                }
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * tag is the preference key recording that the user chose not to be asked again, and tag +
     * "_choose" holds which button they picked. Example: the first call shows the dialog, and
     * ticking the option and confirming stores true under both keys and runs runnable. After that,
     * every call with this tag runs runnable straight away without a dialog.
     */
    public static void showNoAskAgTipsDialog(Context context, String content, Runnable cancel, Runnable runnable, String tag){

        if(MMKVUtils.defaultMMKV().decodeBool(tag,false)){
            // The saved choice defaults to false, so a tag marked without a stored choice runs
            // cancel.
            if(MMKVUtils.defaultMMKV().decodeBool(tag + "_choose",false)){
                if(runnable!=null){
                    ThreadManager.getInstance().runOnMainThread(runnable);
                }
            }else{
                if(cancel!=null){
                    ThreadManager.getInstance().runOnMainThread(cancel);
                }
            }
        }else{
            new DialogNoAskAg(context,content,(aBoolean, aBoolean2) -> {
                // Without the option ticked nothing is stored, so the dialog appears again on the
                // next call.
                if(aBoolean){//下次不再询问
                    MMKVUtils.defaultMMKV().encode(tag,true);
                    MMKVUtils.defaultMMKV().encode(tag + "_choose",aBoolean2);
                }
                if(aBoolean2){
                    if(runnable!=null){
                        ThreadManager.getInstance().runOnMainThread(runnable);
                    }
                }else{
                    if(cancel!=null){
                        ThreadManager.getInstance().runOnMainThread(cancel);
                    }
                }
            }).show();
        }

    }

}
