/*
 * Lets the player manage the two memory-card slots through the shared PCSX2MemoryCardProxy:
 * switching folder auto-manage and per-slot enable, picking or swapping the card in each slot,
 * creating a new card and importing an existing card file. onInitView fetches the proxy and the
 * widgets, onInitListener wires every control, and onInitData calls loadData to copy the proxy's
 * state into the widgets. Slot changes go to the proxy and take effect through applySettings, and
 * the back button saves the final state into an MMKV store. The create dialog's radio buttons and
 * name watcher fill the type, fileType and cardName fields, which its create button then reads.
 */
package com.galdanix.main.fragments.game;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galdanix.main.R;
import com.galdanix.main.activitys.game.utils.PCSX2MemoryCardProxy;
import com.galdanix.main.dialogs.FileSelectorDialogCenter;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.utils.ToastUtils;
import com.galdanix.main.views.SwitchView;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.runtime.utils.MMKVUtils;
import com.tencent.mmkv.MMKV;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import xyz.calvevia.android.MemoryCardInfo;

public class GameMemoryCardSettingFragment extends BaseGameMenuFragment {
    PCSX2MemoryCardProxy memoryCardProxy;

    private String cardName;

    /**
     * Card kind passed to createMemoryCard: 1 for each of the four sized file buttons, 2 for the
     * folder button; the create button refuses 0.
     */
    private int type;

    /**
     * Size code passed to createMemoryCard: 1 to 4 for the 8MB, 16MB, 32MB and 64MB buttons in
     * that order, and 0 for the folder button.
     */
    private int fileType;

    private TextView tvMemoryCardName1;

    private TextView tvMemoryCardName2;


    /**
     * The defaults (type 1, fileType 1, empty name) are the same pair the 8MB button sets, and
     * showCardCreateDialog restores them before each dialog.
     */
    public GameMemoryCardSettingFragment() {
        type = 1;
        fileType = 1;
        cardName = "";
    }

    private SwitchView swMcdFolderAutoManage;
    private SwitchView swMemoryCardEnable1;
    private SwitchView swMemoryCardEnable2;


    @Override
    public void onInitView(View rootView, Bundle savedInstanceState) {
        // The proxy must be set up before this fragment is shown, because every listener and
        // loadData dereference it without checks.
        memoryCardProxy = PCSX2MemoryCardProxy.getInstance();
        if (memoryCardProxy == null) {
            throw new IllegalStateException("IPCSX2MemoryCardProxy is not set. Please set it before using GameMemoryCardSettingFragment.");
        }

        swMcdFolderAutoManage = findViewById(R.id.swMcdFolderAutoManage);
        swMemoryCardEnable1 = findViewById(R.id.swMemoryCardEnable1);
        swMemoryCardEnable2 = findViewById(R.id.swMemoryCardEnable2);

        tvMemoryCardName1 = findViewById(R.id.tvMemoryCardName1);
        tvMemoryCardName2 = findViewById(R.id.tvMemoryCardName2);
    }


    @Override
    public void onInitListener() {

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The enable switches only record their state, so applying here first makes the
                // pending slot changes take effect before the values are read back and saved.
                memoryCardProxy.applySettings();

                // 保存最新的MCD配置信息
                MMKV mmkv = MMKVUtils.MMKVWithName("PCSX2_MEMORY_CARD_INFOS");
                // Slot index 0 is saved under the slot1 keys and index 1 under the slot2 keys.
                mmkv.putBoolean("mcd_folder_auto_manage", memoryCardProxy.isMcdFolderAutoManage());

                mmkv.putString("mcd_slot1_card_name", memoryCardProxy.getMemoryCardName(0));
                mmkv.putString("mcd_slot2_card_name", memoryCardProxy.getMemoryCardName(1));

                mmkv.putBoolean("mcd_slot1_card_enable", memoryCardProxy.isMemoryCardEnabled(0));
                mmkv.putBoolean("mcd_slot2_card_enable", memoryCardProxy.isMemoryCardEnabled(1));

                doBack();
            }
        });

        findViewById(R.id.btnImport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCardImportDialog();
            }
        });

        findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCardCreateDialog();
            }
        });

        swMcdFolderAutoManage.setOnStateListener(new SwitchView.OnStateListener() {
            @Override
            public void onState(boolean isOpen) {
                // Unlike the enable switches, this option is applied at once.
                memoryCardProxy.setMcdFolderAutoManage(isOpen);
                memoryCardProxy.applySettings();
            }
        });

        swMemoryCardEnable1.setOnStateListener(new SwitchView.OnStateListener() {
            @Override
            public void onState(boolean isOpen) {
                // This only records the flag; it takes effect at the next applySettings, at the
                // latest when the back button is pressed.
                memoryCardProxy.setMemoryCardEnabled(0, isOpen);
            }
        });

        swMemoryCardEnable2.setOnStateListener(new SwitchView.OnStateListener() {
            @Override
            public void onState(boolean isOpen) {
                memoryCardProxy.setMemoryCardEnabled(1, isOpen);
            }
        });


        findViewById(R.id.btnMemoryCardSelect1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMemoryCard(0);
            }
        });

        findViewById(R.id.btnMemoryCardSelect2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMemoryCard(1);
            }
        });

        findViewById(R.id.btnMemoryCardSwap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both names are read before either is written so neither is lost; the enabled
                // flags stay with their slots and are not swapped.
                String mcd1 = memoryCardProxy.getMemoryCardName(0);
                String mcd2 = memoryCardProxy.getMemoryCardName(1);
                memoryCardProxy.setMemoryCardName(0, mcd2);
                memoryCardProxy.setMemoryCardName(1, mcd1);
                memoryCardProxy.applySettings();
                loadData();
            }
        });

    }

    /**
     * The choice list has the empty-slot entry at position 0, then each available card name, minus
     * the card held by the other slot so that one card cannot sit in both slots. Example: cards A,
     * B and C with slot 0 holding A and slot 1 holding B; picking for slot 0 removes B, giving
     * [empty, A, C], and A is preselected at position 1.
     */
    private void selectMemoryCard(int cardIndex) {
        MemoryCardInfo[] allMemoryCards = memoryCardProxy.getAvailableMemoryCards(true);
        List<String> items = new ArrayList<>();
        String mcd1 = memoryCardProxy.getMemoryCardName(0);
        String mcd2 = memoryCardProxy.getMemoryCardName(1);
        String otherMcd = cardIndex == 1 ? mcd1 : mcd2;
        items.add("空插槽");
        for (MemoryCardInfo memoryCard : allMemoryCards) {
            items.add(memoryCard.name);
        }

        // 移除另一个插槽正在使用的MC
        if (!TextUtils.isEmpty(otherMcd)) {
            // Removes the first list entry equal to that name; nothing changes if the other slot's
            // card is no longer available.
            items.remove(otherMcd);
        }

        // 找到当前插槽使用的MC
        String selectMcd = cardIndex != 0 ? mcd2 : mcd1;
        // A name absent from the list, such as an empty slot, gives indexOf -1, which is clamped
        // to 0 so the empty-slot entry is preselected.
        int selectIndex = Math.max(items.indexOf(selectMcd), 0);

        // Holds the radio choice in a mutable object that both anonymous listeners capture; it is
        // only acted on when OK is pressed.
        final AtomicInteger chooseIndex = new AtomicInteger(selectIndex);
        final CharSequence[] cItems = items.toArray(new CharSequence[0]);

        new AlertDialog.Builder(requireContext())
                .setTitle("选择记忆卡" + cardIndex)
                .setNegativeButton(ResourcesManager.getString(getContext(), R.string.str_cancel), null)
                .setPositiveButton(ResourcesManager.getString(getContext(), R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pressing OK without changing the choice writes nothing and skips
                        // applySettings.
                        if (chooseIndex.get() == selectIndex) {
                            return; // 没变化
                        }
                        // Position 0 is the empty-slot entry, so it clears the name and disables
                        // the slot; any other position loads that card and enables the slot.
                        if (chooseIndex.get() == 0) {
                            memoryCardProxy.setMemoryCardName(cardIndex, "");
                            memoryCardProxy.setMemoryCardEnabled(cardIndex, false);
                        } else {
                            memoryCardProxy.setMemoryCardName(cardIndex, String.valueOf(cItems[chooseIndex.get()]));
                            memoryCardProxy.setMemoryCardEnabled(cardIndex, true);
                        }
                        memoryCardProxy.applySettings();
                        loadData();
                    }
                }).setSingleChoiceItems(cItems, selectIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chooseIndex.set(which);
                    }
                }).show();
    }

    @Override
    public void onInitData() {
        loadData();
    }

    /**
     * Empty names are shown as the empty-slot label, the same text used as entry 0 in
     * selectMemoryCard.
     */
    private void loadData() {
        // 获取并设置开关状态
        swMcdFolderAutoManage.setOpened(memoryCardProxy.isMcdFolderAutoManage());
        swMemoryCardEnable1.setOpened(memoryCardProxy.isMemoryCardEnabled(0));
        swMemoryCardEnable2.setOpened(memoryCardProxy.isMemoryCardEnabled(1));

        // 获取并设置记忆卡名称
        String mcd1 = memoryCardProxy.getMemoryCardName(0);
        String mcd2 = memoryCardProxy.getMemoryCardName(1);
        tvMemoryCardName1.setText(TextUtils.isEmpty(mcd1) ? "空插槽" : mcd1);
        tvMemoryCardName2.setText(TextUtils.isEmpty(mcd2) ? "空插槽" : mcd2);
    }

    /**
     * Resets the fields shared with the dialog's widgets so choices from an earlier dialog do not
     * carry over.
     */
    private void showCardCreateDialog() {
        type = 1;
        fileType = 1;
        cardName = "";

        View contentView = buildMemoryCardContentView();
        new AlertDialog.Builder(requireContext())
                .setView(contentView)
                .setTitle("创建记忆卡")
                .setNegativeButton(ResourcesManager.getString(getContext(), R.string.str_cancel), null)
                .setPositiveButton("创建", (dialog, which) -> {
                    // An empty name closes the dialog with nothing created and no message.
                    if (TextUtils.isEmpty(cardName)) {
                        return;
                    }

                    if (type == 0) {
                        return;
                    }

                    // ".ps2" is always appended, so a typed name "save" is checked and created as
                    // "save.ps2"; an existing card of that name stops creation.
                    if (memoryCardProxy.getMemoryCardInfo(cardName + ".ps2") != null) {
                        ToastUtils.showShortToast(getContext(), "已存在相同的记忆卡");
                        return;
                    }

                    // A toast is shown only when creation reports true; a false result gives no
                    // message.
                    if (memoryCardProxy.createMemoryCard(cardName + ".ps2", type, fileType)) {
                        ToastUtils.showShortToast(getContext(), "记忆卡" + cardName + ".ps2已创建");
                    }
                })
                .create()
                .show();
    }

    /**
     * The five radio buttons are kept mutually exclusive by hand: each button, when checked,
     * unchecks the other four and then maps the single checked button to type and fileType.
     */
    private View buildMemoryCardContentView() {
        // initialzie dialog contentView
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.view_memorycard_create, null, false);
        // initialize components
        RadioButton mcFile8MB, mcFile16MB, mcFile32MB, mcFile64MB, mcFolder;
        mcFile8MB = view.findViewById(R.id.mcFile8MB);
        mcFile16MB = view.findViewById(R.id.mcFile16MB);
        mcFile32MB = view.findViewById(R.id.mcFile32MB);
        mcFile64MB = view.findViewById(R.id.mcFile64MB);
        mcFolder = view.findViewById(R.id.mcFolder);

        RadioButton[] mcGroup = new RadioButton[]{mcFile8MB, mcFile16MB, mcFile32MB, mcFile64MB, mcFolder};

        for (RadioButton mc : mcGroup) {
            mc.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    for (RadioButton mcButton : mcGroup) {
                        // Each unchecked button calls this listener again with isChecked false,
                        // which does nothing, so there is no loop.
                        if (mcButton != buttonView) {
                            mcButton.setChecked(false);
                        }
                    }
                    // Runs after the others are unchecked, so only the button just checked matches
                    // here.
                    if (mcFile8MB.isChecked()) {
                        type = 1;
                        fileType = 1;
                    } else if (mcFile16MB.isChecked()) {
                        type = 1;
                        fileType = 2;
                    } else if (mcFile32MB.isChecked()) {
                        type = 1;
                        fileType = 3;
                    } else if (mcFile64MB.isChecked()) {
                        type = 1;
                        fileType = 4;
                    } else if (mcFolder.isChecked()) {
                        type = 2;
                        fileType = 0;
                    } else {
                        type = 0;
                        fileType = 0;
                    }
                }
            });
        }

        EditText edMemoryCardName = view.findViewById(R.id.edMemoryCardName);
        // The watcher copies each edit into cardName, which the create button reads when pressed.
        edMemoryCardName.addTextChangedListener(new MemoryCardNameWatcher(edMemoryCardName));
        return view;
    }

    /**
     * Only the suffix is checked, and the check is case-sensitive: "a.mcd" passes, while "a.MCD"
     * and "a.txt" fail.
     */
    private boolean isValidateMemoryCardName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }

        return fileName.endsWith(".ps2") || fileName.endsWith(".mcr") || fileName.endsWith(".mcd") || fileName.endsWith(".bin");
    }

    private void showCardImportDialog() {
        FileSelectorDialogCenter fileSelectorDialog = new FileSelectorDialogCenter();
        fileSelectorDialog.setOnSelectedCallback(filePath -> {
            if (TextUtils.isEmpty(filePath)) {
                return;
            }

            if (!isValidateMemoryCardName(filePath)) {
                ToastUtils.showShortToast(getContext(), "您选择的不是有效的PS2内存卡文件.");
                return;
            }

            // The copy keeps the source's file name inside the proxy's memory-card folder.
            String cardName = FileUtil.getFileName(filePath);
            FileUtil.copyFile(filePath, memoryCardProxy.getMemoryCardFolderPath() + "/" + cardName);

            ToastUtils.showShortToast(getContext(), "导入成功");
        });

        fileSelectorDialog.show(getChildFragmentManager(), "FileSelectorDialog");
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game_memorycard_setting;
    }

    /**
     * Declared as an inner class so it can write the enclosing fragment's cardName field.
     */
    public class MemoryCardNameWatcher implements TextWatcher {
        private final EditText mEditText;

        public MemoryCardNameWatcher(EditText editText) {
            mEditText = editText;
        }

        @Override
        public final void afterTextChanged(Editable editable) {
            cardName = mEditText.getText().toString();
        }

        @Override
        public final void beforeTextChanged(CharSequence charSequence, int i, int start, int i2) {
        }

        @Override
        public final void onTextChanged(CharSequence charSequence, int i, int start, int i2) {
        }
    }
}
