/*
 * Shows the constants of an enum class as a single-choice list of names, preselects the one whose
 * name matches current, and passes the chosen constant to the listener when OK is pressed.
 */
package com.galdanix.main.dialogs;

import android.content.Context;

import com.galdanix.core.IConfig;
import com.galdanix.main.R;
import com.galdanix.main.utils.ResourcesManager;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class EmuConfigSingleDialog {
	
    public static void show(Context context, String title, String current, Class enums, final IEmuConfigSingleDialog listener) {
        // list every enum constant by name and preselect the one matching the current value
        List<Object> shaderList = new ArrayList<>(Arrays.asList(enums.getEnumConstants()));
        CharSequence[] shaders = new CharSequence[shaderList.size()];
        // Stays 0 when no name matches current. If several names match, the last matching index
        // wins.
        int shaderIndex=0;
        for (int i = 0; i < shaderList.size(); i++) {
            if (shaderList.get(i) instanceof IConfig) {
                IConfig shader = (IConfig) shaderList.get(i);
                if(shader.getName().equals(current))
                    shaderIndex=i;
                shaders[i] = shader.getName();
            }
        }
        // A mutable holder is used because the lambdas below can only capture effectively final
        // locals.
        AtomicInteger selectedShader = new AtomicInteger(shaderIndex);
        new AlertDialog.Builder(context).setTitle(title)
                .setNegativeButton(ResourcesManager.getString(context, R.string.str_cancel), null)
                .setPositiveButton(ResourcesManager.getString(context, R.string.str_ok), (d, which) -> {
                    // Uses the last row the user tapped, or the preselected row if none was
                    // tapped. Cancel has a null listener and reports nothing.
                    Object mShader = shaderList.get(selectedShader.get());
                    listener.onChoice(mShader);
                })
                .setSingleChoiceItems(shaders, shaderIndex, (dialog1, which) -> {
                    selectedShader.set(which);
                })
                .show();
    }
    
    
    public interface IEmuConfigSingleDialog<T> {
        public void onChoice(T value);
    }
}
