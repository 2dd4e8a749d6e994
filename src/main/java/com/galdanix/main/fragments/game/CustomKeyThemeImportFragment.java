/*
 * A settings screen for the current key theme. It covers the font file, the normal and pressed
 * font colours, the portrait and landscape backgrounds, the empty-button images and the images of
 * each key, and it writes every change into the theme save directory or the theme config.
 * onInitView reads the key configuration and an optional listener from the arguments, keeps only
 * the keys that have drawables (and drops buttons when button import is not supported), and shows
 * them in a list below a settings header. Each row builds a nested horizontal DrawableAdapter from
 * bitmaps that the configuration loads. After any copy, delete or colour change, the caches in
 * keyThemeUtil, configure and the wrapper are cleared before the row or list is redrawn. onPause
 * writes each d-pad's render mode to config, and onDestroy saves the config and then notifies.
 */
package com.galdanix.main.fragments.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.galdanix.common.utils.DpPxConvertUtil;
import com.galdanix.main.R;
import com.galdanix.main.base.BaseActivity;
import com.galdanix.main.dialogs.ColorPickerPopupWindow;
import com.galdanix.main.dialogs.FileSelectorDialog;
import com.galdanix.main.utils.ImageSelectUtils;
import com.galdanix.main.utils.ResourcesManager;
import com.galdanix.main.views.NoDoubleClickListener;
import com.galdanix.runtime.utils.FileUtil;
import com.galdanix.virtualpad.db.EmuKeyProperties;
import com.galdanix.virtualpad.db.EmuKeyPropertyDisplayInfo;
import com.galdanix.virtualpad.keys.BaseEmuKeysConfigure;
import com.galdanix.virtualpad.utils.KeyThemeUtil;

import de.dlyt.yanndroid.oneui.dialog.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Every field is assigned in onInitView, and onPause and onDestroy use adapter and keyThemeUtil
 * directly, so those callbacks rely on onInitView having run first.
 */
public class CustomKeyThemeImportFragment extends BaseGameMenuFragment {
    /**
     * Supplies the original key properties, loads key bitmaps and keeps its own resource cache,
     * which must be cleared together with keyThemeUtil's cache whenever an image file changes.
     */
    private BaseEmuKeysConfigure configure;
    /**
     * Taken from configure; the save path, config values, font, font colours and the cached image
     * resources all go through it.
     */
    private KeyThemeUtil keyThemeUtil;
    /**
     * Used by the header callbacks and by every nested DrawableAdapter to clear caches and redraw
     * rows, so it is shared across all rows.
     */
    private Adapter adapter;
    /**
     * Optional; when it is non-null, onDestroy tells configure and then this listener that the
     * theme changed.
     */
    private IKeyThemeSetListener keyThemeChangeListener;

    @Override
    public int getLayoutId() {
        return R.layout.activity_custom_keytheme_import;
    }

    /**
     * Intentionally empty; all setup depends on the arguments and views and happens in onInitView.
     */
    @Override
    public void onInitData() {

    }

    @Override
    public void onInitView(View view, Bundle savedInstanceState) {

        // Both values come from Serializable arguments; if no listener was passed, the cast yields
        // null and onDestroy skips notification.
        this.configure = (BaseEmuKeysConfigure) getArguments().getSerializable("KeyConfiguration");
        this.keyThemeChangeListener = (IKeyThemeSetListener) getArguments().getSerializable("KeyThemeChangeListener");
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Must be set before the filter below, which calls supportCustomButtonThemeImport on it.
        keyThemeUtil = configure.getKeyThemeUtil();

        // 显示按键原始资源以便执行导入
        List<EmuKeyProperties> originalData = configure.getOriginalNormalKeyProperties().stream()
                .filter(p -> {
                    // A key needs a non-null, non-empty drawable list to appear. A button with
                    // drawables is still excluded when button import is unsupported, for example a
                    // button with two drawable names when supportCustomButtonThemeImport returns
                    // false.
                    boolean result = p.getDrawables() != null && !p.getDrawables().isEmpty();
                    if (p.isButton() && !keyThemeUtil.supportCustomButtonThemeImport()) {
                        return false;
                    } else {
                        return result;
                    }
                })
                .collect(Collectors.toList());

        // Each wrapper starts with a null drawables list; convert fills it on first bind.
        adapter = new Adapter(originalData.stream()
                .map(EmuKeyWrapper::new)
                .collect(Collectors.toList()));

        // Inflated without a parent; once added as the adapter header, it shifts every key row by
        // getHeaderLayoutCount when notifying by position.
        View header = LayoutInflater.from(getContext()).inflate(R.layout.layout_keytheme_header, null, false);
        initHeaderView(header);
        adapter.addHeaderView(header);
        adapter.bindToRecyclerView(mRecyclerView);
    }

    @Override
    public void onInitListener() {
        // The back button only calls doBack; saving and notification happen later in onDestroy.
        findViewById(R.id.btnBack).setOnClickListener(v -> doBack());
    }

    @Override
    public void onPause() {
        super.onPause();


        // 十字键当前渲染模式的图片若未全部导入，则回退到模式0
        adapter.getData().stream()
                .filter(w -> w.properties.isDpad())
                .forEach(w -> {

                    // Mode 0 counts as complete without any check. For any other mode, every
                    // drawable name of that mode must exist as name.png in the save path. For
                    // example, mode 1 with names a and b but only a.png present gives exist false,
                    // so finalIndex becomes 0.
                    int drawableIndex = w.properties.getValidDisplayInfo().getDrawableIndex();
                    boolean exist = drawableIndex == 0 || w.properties.getDrawables(drawableIndex).stream()
                            .allMatch(d -> FileUtil.isFileExist(keyThemeUtil.getCurrentKeyThemeSavePath() + "/" + d + ".png"));

                    int finalIndex = exist ? drawableIndex : 0;

                    // The config key is the lowercased key name plus a suffix, so a key named DPAD
                    // is stored under dpad_drawable_index.
                    String configKeyName = w.properties.getName().toLowerCase() + "_drawable_index";

                    // Stored as a string in the theme config; saveConfig in onDestroy is called
                    // after this.
                    this.keyThemeUtil.updateConfig(configKeyName, String.valueOf(finalIndex));

                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saving happens even when no listener was given; configure is notified before the
        // listener so it can react to the new theme first.
        keyThemeUtil.saveConfig();
        if (this.keyThemeChangeListener != null) {
            configure.notifyKeyThemeChange();
            keyThemeChangeListener.onKeyThemeChange();
        }
    }

    /**
     * 更新字体显示有效实例
     */
    private void updateTypefaceDisplay(TextView tvFontStyleB, TextView tvFontStyleS) {
        // Both preview labels share one Typeface, so after refreshKeyThemeFont they show the newly
        // copied font together.
        Typeface font = keyThemeUtil.getFont();
        tvFontStyleB.setTypeface(font);
        tvFontStyleS.setTypeface(font);
    }

    /**
     * 更新图片设置
     *
     * @param path               删除时参照的路径，或显示时参照的路径
     * @param name               导入时保存的文件名称
     * @param imageView          目标View
     * @param delete             删除按钮
     * @param defaultImageBitmap 默认图片（如果不是显示默认图片那么可以不设置）
     * @param updateRunnable     更新成功时的回调（如果不是显示默认图片那么可以不设置）
     */
    private void updateImage(String path, String name, ImageView imageView, View delete, Bitmap defaultImageBitmap, Runnable updateRunnable) {
        // A non-null path means an imported file exists: its bitmap is shown, and the delete
        // button removes the file and calls this method again with a null path. A null path hides
        // delete and shows defaultImageBitmap, which is null for the backgrounds, so those views
        // go empty.
        if (path != null) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    FileUtil.deleteFile(path);
                    updateImage(null, name, imageView, delete, defaultImageBitmap, updateRunnable);
                    if (updateRunnable != null) {
                        updateRunnable.run();
                    }
                }
            });
        } else {
            delete.setVisibility(View.GONE);
            imageView.setImageBitmap(defaultImageBitmap);
        }
        // The click handler is set on every call, so it always captures the current name and
        // callback. A picked image is copied to name.png in the save path whatever its source
        // format, and then this method runs again with that path.
        imageView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                ImageSelectUtils.selectImage((BaseActivity) getActivity(), false, 1, 1, false, -1, null, new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // Only the first selected item is used.
                        String resultPath = result.get(0).getRealPath();
                        // Because the file is always saved under the fixed name, a new import
                        // overwrites the previous one, and the prefix lookups in initHeaderView
                        // find it again the next time the screen opens.
                        String resultSavePath = keyThemeUtil.getCurrentKeyThemeSavePath() + "/" + name + ".png";
                        FileUtil.copyFile(resultPath, resultSavePath);
                        updateImage(resultSavePath, name, imageView, delete, defaultImageBitmap, updateRunnable);
                        if (updateRunnable != null) {
                            updateRunnable.run();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

    /**
     * Wires the header settings: font file, two font colours, two backgrounds and two empty-button
     * images. The font and background changes affect only the header, while the colour and
     * empty-button changes also clear all caches and redraw the key list.
     */
    private void initHeaderView(View view) {

        View lyBackgroundSettings = view.findViewById(R.id.lyBackgroundSettings);

        // 不支持自定义背景图片时隐藏背景设置
        if (!keyThemeUtil.supportCustomBackgroundImage()) {
            // Only the visibility changes; the background views below are still bound as usual.
            lyBackgroundSettings.setVisibility(View.GONE);
        }

        TextView tvFontStyleB = (TextView) view.findViewById(R.id.tvFontStyleB);
        TextView tvFontStyleS = (TextView) view.findViewById(R.id.tvFontStyleS);

        // Shows the font currently held by keyThemeUtil before any change.
        updateTypefaceDisplay(tvFontStyleB, tvFontStyleS);

        // 字体风格设置
        view.findViewById(R.id.btnFontStyle).setOnClickListener(v -> {
            FileSelectorDialog fileSelectorDialog = new FileSelectorDialog();
            // Null entries are rejected. Directories pass so the user can browse into them, and
            // files pass only with a .ttf or .otf suffix.
            fileSelectorDialog.setFileFilter((file) -> {
                if (file == null) {
                    return false;
                }
                return file.isDirectory() || file.toString().endsWith(".ttf") || file.toString().endsWith(".otf");
            });

            fileSelectorDialog.setOnSelectedCallback((resultPath) -> {
                // 删除旧的字体文件，再将选择的文件复制到配置目录并更名
                String extension = FileUtil.getFileExtension(resultPath);

                // Every file whose name starts with key_theme_font is deleted first, so only one
                // font file remains even when the extension changes, for example an old
                // key_theme_font.otf is removed before a new .ttf is copied.
                List<String> files = FileUtil.listAllFiles(keyThemeUtil.getCurrentKeyThemeSavePath());
                files.stream()
                        .filter(f -> FileUtil.getFileName(f).startsWith("key_theme_font"))
                        .forEach(f -> FileUtil.deleteFile(f));

                // The source extension is kept, so a chosen font.ttf becomes key_theme_font.ttf in
                // the save path.
                FileUtil.copyFile(resultPath, keyThemeUtil.getCurrentKeyThemeSavePath() + "/key_theme_font." + extension);
                // 刷新字体资源
                keyThemeUtil.refreshKeyThemeFont();
                // The previews are refreshed only after refreshKeyThemeFont, otherwise they would
                // keep the old Typeface.
                updateTypefaceDisplay(tvFontStyleB, tvFontStyleS);
            });

            fileSelectorDialog.show(getChildFragmentManager(), "FileSelectorDialog");
        });

        View vColorN = view.findViewById(R.id.vColorN);
        View vColorP = view.findViewById(R.id.vColorP);

        // The stored colour strings must be in a form Color.parseColor accepts, or parsing throws;
        // the pickers below always store #RRGGBB.
        vColorN.setBackgroundColor(Color.parseColor(keyThemeUtil.getFontColor(false)));
        vColorP.setBackgroundColor(Color.parseColor(keyThemeUtil.getFontColor(true)));

        // 字体颜色设置
        view.findViewById(R.id.btnColorN).setOnClickListener(v -> {
            int currentColor = Color.parseColor(keyThemeUtil.getFontColor(false));
            ColorPickerPopupWindow.Builder builder = new ColorPickerPopupWindow.Builder(getContext())
                    .initialColor(currentColor | 0xff000000) // 强制透明度为255
                    .enableBrightness(false)
                    .enableAlpha(false)
                    .okTitle(ResourcesManager.getString(getContext(), R.string.str_ok))
                    .cancelTitle(ResourcesManager.getString(getContext(), R.string.str_cancel))
                    .showIndicator(true)
                    .showValue(true);

            ColorPickerPopupWindow colorPickerPopupWindow = builder.build();
            colorPickerPopupWindow.show(v, new ColorPickerPopupWindow.ColorPickerObserver() {
                @Override
                public void onColorPicked(int color) {
                    // Only the RGB part is stored: 0xFFFFFF & color drops alpha and %06X writes
                    // six upper-case hex digits, so 0xFF12AB34 becomes #12AB34. All caches are
                    // then cleared and every row is redrawn so the bitmaps are loaded again.
                    keyThemeUtil.setFontColor(false, String.format("#%06X", (0xFFFFFF & color)));
                    vColorN.setBackgroundColor(color);
                    adapter.cleanAllCache();
                    adapter.notifyDataSetChanged();
                }
            });
        });

        // 字体颜色设置
        view.findViewById(R.id.btnColorP).setOnClickListener(v -> {
            int currentColor = Color.parseColor(keyThemeUtil.getFontColor(true));
            ColorPickerPopupWindow.Builder builder = new ColorPickerPopupWindow.Builder(getContext())
                    .initialColor(currentColor | 0xff000000) // 强制透明度为255
                    .enableBrightness(false)
                    .enableAlpha(false)
                    .okTitle(ResourcesManager.getString(getContext(), R.string.str_ok))
                    .cancelTitle(ResourcesManager.getString(getContext(), R.string.str_cancel))
                    .showIndicator(true)
                    .showValue(true);

            ColorPickerPopupWindow colorPickerPopupWindow = builder.build();
            colorPickerPopupWindow.show(v, new ColorPickerPopupWindow.ColorPickerObserver() {
                @Override
                public void onColorPicked(int color) {
                    // Same as the normal colour, but the true flag selects the pressed colour, and
                    // vColorP shows the pick.
                    keyThemeUtil.setFontColor(true, String.format("#%06X", (0xFFFFFF & color)));
                    vColorP.setBackgroundColor(color);
                    adapter.cleanAllCache();
                    adapter.notifyDataSetChanged();
                }
            });
        });

        ImageView ivPortraitBackground = (ImageView) view.findViewById(R.id.ivPortraitBackground);
        View btnPortraitDelete = view.findViewById(R.id.btnPortraitDelete);

        ImageView ivLandscapeBackground = (ImageView) view.findViewById(R.id.ivLandscapeBackground);
        View btnLandscapeDelete = view.findViewById(R.id.btnLandscapeDelete);

        // The file list is read once when the header is built; the background and empty-button
        // paths below reflect the files present at that moment.
        List<String> files = FileUtil.listAllFiles(keyThemeUtil.getCurrentKeyThemeSavePath());

        // The first file whose name starts with the background name is taken, so the match depends
        // on the name prefix and not on the extension.
        String portraitBackgroundPath = files.stream().filter(f -> FileUtil.getFileName(f).startsWith(keyThemeUtil.getBackgroundName(true))).findFirst().orElse(null);
        String landscapeBackgroundPath = files.stream().filter(f -> FileUtil.getFileName(f).startsWith(keyThemeUtil.getBackgroundName(false))).findFirst().orElse(null);

        // Backgrounds pass no default bitmap and no callback, so deleting one leaves the view
        // empty and does not redraw the key list.
        updateImage(portraitBackgroundPath, keyThemeUtil.getBackgroundName(true), ivPortraitBackground, btnPortraitDelete, null, null);
        updateImage(landscapeBackgroundPath, keyThemeUtil.getBackgroundName(false), ivLandscapeBackground, btnLandscapeDelete, null, null);

        ImageView ivEmptyButtonNormal = (ImageView) view.findViewById(R.id.ivEmptyButtonNormal);
        View btnEmptyButtonNormalDelete = view.findViewById(R.id.btnEmptyButtonNormalDelete);

        ImageView ivEmptyButtonPressed = (ImageView) view.findViewById(R.id.ivEmptyButtonPressed);
        View btnEmptyButtonPressedDelete = view.findViewById(R.id.btnEmptyButtonPressedDelete);

        // 普通状态的图片不能匹配到按下状态的图片
        String emptyButtonPath = files.stream().filter(f -> FileUtil.getFileName(f).startsWith("button_empty")
                && !FileUtil.getFileName(f).startsWith("button_empty_pressed")).findFirst().orElse(null);
        // Matches only the pressed image; the normal lookup above excludes this prefix because
        // button_empty is also a prefix of button_empty_pressed.
        String emptyButtonPressedPath = files.stream().filter(f -> FileUtil.getFileName(f).startsWith("button_empty_pressed")).findFirst().orElse(null);

        // Shared by both empty-button images; after an import or delete it clears every cache and
        // redraws the whole list so all keys load the new images.
        Runnable runnable = () -> {
            adapter.cleanAllCache();
            adapter.notifyDataSetChanged();
        };
        // The bundled drawables are shown whenever no imported file exists, including right after
        // a delete.
        updateImage(emptyButtonPath, "button_empty", ivEmptyButtonNormal, btnEmptyButtonNormalDelete, BitmapFactory.decodeResource(getResources(), R.drawable.button_empty), runnable);
        updateImage(emptyButtonPressedPath, "button_empty_pressed", ivEmptyButtonPressed, btnEmptyButtonPressedDelete, BitmapFactory.decodeResource(getResources(), R.drawable.button_empty_pressed), runnable);
    }

    /**
     * The adapter for the key rows. The positions it passes around are data indices, and the
     * header count is added only when calling notifyItemChanged.
     */
    private class Adapter extends BaseQuickAdapter<EmuKeyWrapper, BaseViewHolder> {

        public Adapter(List<EmuKeyWrapper> data) {
            super(R.layout.item_custom_keytheme_edit, data);
        }


        @Override
        protected void convert(BaseViewHolder helper, EmuKeyWrapper item) {
            // EmuKeyWrapper does not override equals, so indexOf finds this exact wrapper and
            // returns its data index, which excludes the header.
            int dataPosition = mData.indexOf(item);

            TextView tvButtonName = (TextView) helper.getView(R.id.tvButtonName);

            // 按键信息文字说明
            String keyInfoText = item.properties.getKeyInfoText();
            // Buttons get a text prefix, and other key types show the info text as it is.
            tvButtonName.setText(item.properties.isButton() ? "按键: " + keyInfoText : keyInfoText);

            TextView tvButtonRenderMode = (TextView) helper.getView(R.id.tvButtonRenderMode);
            View btnModeChange = helper.getView(R.id.btnModeChange);
            // The mode selector appears only when a key has more than one drawable list. The label
            // is read from getRenderModeDescription at the current drawable index, so for a d-pad
            // index 0 shows 单方向 and index 1 shows 8方向.
            if (item.properties.getDrawables() != null && item.properties.getDrawables().size() > 1) {

                // 所有按键描述
                CharSequence[] modeDescription = item.getRenderModeDescription();
                tvButtonRenderMode.setText(modeDescription[item.properties.getValidDisplayInfo().getDrawableIndex()]);
                tvButtonRenderMode.setVisibility(View.VISIBLE);
                btnModeChange.setVisibility(View.VISIBLE);
                btnModeChange.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    protected void onNoDoubleClick(View v) {
                        // The AtomicInteger carries the choice from the list callback to the OK
                        // callback, since lambdas can only capture effectively final locals.
                        // Cancelling leaves the stored index unchanged.
                        AtomicInteger newIndex = new AtomicInteger(item.properties.getValidDisplayInfo().getDrawableIndex());

                        new AlertDialog.Builder(CustomKeyThemeImportFragment.this.getContext())
                                .setTitle("渲染模式")
                                .setNegativeButton(ResourcesManager.getString(CustomKeyThemeImportFragment.this.getContext(), R.string.str_cancel), null)
                                .setPositiveButton(ResourcesManager.getString(CustomKeyThemeImportFragment.this.getContext(), R.string.str_ok), (dialog, which) -> {
                                    item.properties.getValidDisplayInfo().setDrawableIndex(newIndex.get());
                                    // Passing -1 clears the cache of every drawable in this row.
                                    // The notify position adds the header count, so data index 2
                                    // with one header redraws adapter position 3.
                                    cleanCache(dataPosition, -1);
                                    notifyItemChanged(dataPosition + getHeaderLayoutCount());
                                })
                                .setSingleChoiceItems(modeDescription, newIndex.get(), (dialog, which) -> {
                                    newIndex.set(which);
                                })
                                .show();
                    }
                });

            } else {
                // INVISIBLE keeps the space, so rows line up whether or not a mode selector is
                // shown.
                tvButtonRenderMode.setVisibility(View.INVISIBLE);
                btnModeChange.setVisibility(View.INVISIBLE);
            }


            RecyclerView rvDrawables = (RecyclerView) helper.getView(R.id.rvDrawables);
            // A new layout manager is set on every bind because the nested RecyclerView may come
            // from a reused view holder.
            rvDrawables.setLayoutManager(new LinearLayoutManager(CustomKeyThemeImportFragment.this.getContext(), LinearLayoutManager.HORIZONTAL, false));

            // Rebuilds this key's drawables from the current mode on every bind, so cache clears
            // and mode changes take effect here.
            item.obtainDrawableWrapperList();

            // The nested adapter gets this row's data index so its import and delete callbacks can
            // clear and redraw exactly this row.
            DrawableAdapter drawableAdapter = new DrawableAdapter(dataPosition);
            rvDrawables.setAdapter(drawableAdapter);
            drawableAdapter.setNewData(item.drawables);
        }

        // 清除数据或指定项的缓存
        public void cleanCache(int position, int drawablePosition) {
            // A drawablePosition of -1 means the whole row; any other value is an index into this
            // wrapper's drawables, which convert must have built for this row.
            EmuKeyWrapper w = mData.get(position);

            if (drawablePosition == -1) {
                w.drawables.forEach(d -> {
                    keyThemeUtil.cleanResourceCache(d.drawableName);
                });
            } else {
                String drawableName = w.drawables.get(drawablePosition).drawableName;
                keyThemeUtil.cleanResourceCache(drawableName);
            }

            // After the theme cache, configure's cache for this key and the wrapper's list are
            // cleared too; the next convert rebuilds all of them.
            configure.cleanResourceCache(w.properties);
            w.cleanCache();
        }

        // 释放所有缓存
        public void cleanAllCache() {
            // 释放所有虚拟手柄资源
            configure.cleanAllResourceCache();

            // 释放按键皮肤的所有资源
            keyThemeUtil.cleanAllResourceCache();

            // Each wrapper's list is emptied; convert builds it again when the row is redrawn.
            for (EmuKeyWrapper w : mData) {
                w.cleanCache();
            }
        }
    }

    /**
     * Pairs one key property with its drawable wrappers; the list is null until the row's first
     * bind.
     */
    private class EmuKeyWrapper {
        public EmuKeyProperties properties;
        public List<DrawableWrapper> drawables;

        public EmuKeyWrapper(EmuKeyProperties properties) {
            this.properties = properties;
        }

        // 获取按钮文字说明
        private String getButtonDescription(int drawableIndex) {
            // Index 0 is the normal state, and every other index, not just 1, is labelled as
            // pressed.
            String description;
            switch (drawableIndex) {
                case 0:
                    description = "正常";
                    break;
                case 1:
                default:
                    description = "按下";
                    break;
            }
            return description;
        }

        // 获取摇杆文字说明
        private String getJoystickDescription(int drawableIndex) {
            // Joystick images are labelled for indices 0 to 3, and any other index gets an empty
            // label.
            String description;
            switch (drawableIndex) {
                case 0:
                    description = "摇杆正常";
                    break;
                case 1:
                    description = "摇杆选中";
                    break;
                case 2:
                    description = "摇杆外圈正常";
                    break;
                case 3:
                    description = "摇杆外圈选中";
                    break;
                default:
                    description = "";
                    break;
            }
            return description;
        }

        // 获取8方向十字键文字说明
        private String get8WayDpadDescription(int drawableIndex) {
            // Used for d-pad mode 0; only indices 0 and 1 have labels, and the rest are empty.
            String description;
            switch (drawableIndex) {
                case 0:
                    description = "左正常";
                    break;
                case 1:
                    description = "左按下";
                    break;
                default:
                    description = "";
                    break;
            }
            return description;
        }

        // 获取默认十字键文字说明
        private String getNormalDescription(int drawableIndex) {
            // Used for d-pad mode 1; indices 0 to 8 cover the normal image and the eight pressed
            // directions, and any other index is empty.
            String description;
            switch (drawableIndex) {
                case 0:
                    description = "正常";
                    break;
                case 1:
                    description = "左按下";
                    break;
                case 2:
                    description = "上按下";
                    break;
                case 3:
                    description = "右按下";
                    break;
                case 4:
                    description = "下按下";
                    break;
                case 5:
                    description = "右下按下";
                    break;
                case 6:
                    description = "左下按下";
                    break;
                case 7:
                    description = "左上按下";
                    break;
                case 8:
                    description = "右上按下";
                    break;
                default:
                    description = "";
                    break;
            }
            return description;
        }

        // 获取十字键各状态文字说明
        private String getDpadDescription(int drawableIndex) {
            String description;
            // The label depends on the key's current mode, so after a mode change the same index
            // can get a different label once the row is rebuilt.
            int modeIndex = properties.getValidDisplayInfo().getDrawableIndex();
            switch (modeIndex) {
                case 0:
                    description = get8WayDpadDescription(drawableIndex);
                    break;
                case 1:
                    description = getNormalDescription(drawableIndex);
                    break;
                default:
                    description = "";
                    break;
            }
            return description;
        }

        // 获取文字说明
        private String getDescription(int drawableIndex) {
            String description;
            // Button types 0 and 1 share the button labels, type 2 uses the joystick labels, type
            // 3 the d-pad labels, and any other type gets an empty label.
            switch (properties.getButtonType()) {
                case 0:
                case 1:
                    description = getButtonDescription(drawableIndex);
                    break;

                case 2:
                    description = getJoystickDescription(drawableIndex);
                    break;

                case 3:
                    description = getDpadDescription(drawableIndex);
                    break;

                default:
                    description = "";
            }
            return description;
        }

        // 获取渲染模式的文字说明
        public CharSequence[] getRenderModeDescription() {
            CharSequence[] modeDescription;
            // Only d-pads have render modes; every other key gets an empty array.
            if (!properties.isDpad()) {
                modeDescription = new CharSequence[0];
            } else {
                modeDescription = new CharSequence[]{
                        "单方向",
                        "8方向"
                };
            }
            return modeDescription;
        }

        // 清除缓存
        public void cleanCache() {
            // Returns early when the list has not been built yet. clear keeps the list object, but
            // convert replaces it with a new list anyway.
            if (drawables == null) {
                return;
            }
            drawables.clear();
        }

        /**
         * 将properties转换为drawables
         */
        private void obtainDrawableWrapperList() {
            // A fresh list is built on each call, so the list filled by an earlier call is no
            // longer updated.
            drawables = new ArrayList<>();
            EmuKeyPropertyDisplayInfo displayInfo = properties.getValidDisplayInfo();

            // 没有有效的显示信息时不加载图片
            if (displayInfo == null) {
                return;
            }

            // The bitmaps and names are paired by index, and the loop runs over the bitmap count,
            // so the name list for this mode needs at least as many entries.
            Bitmap[] bitmaps = configure.loadButtonDrawables(properties, displayInfo);
            List<String> names = properties.getDrawables(displayInfo.getDrawableIndex());
            for (int i = 0; i < bitmaps.length; i++) {
                DrawableWrapper wrapper = new DrawableWrapper();
                wrapper.drawableName = names.get(i);
                wrapper.description = getDescription(i);
                wrapper.bitmap = bitmaps[i];
                wrapper.properties = this.properties;

                // An entry counts as default when no local file exists for its name; this hides
                // its delete button.
                wrapper.isDefault = !keyThemeUtil.isDrawableExistInLocal(names.get(i));

                drawables.add(wrapper);
            }
        }
    }

    /**
     * A plain holder for one image of one key, built in obtainDrawableWrapperList.
     */
    private static class DrawableWrapper {
        public Bitmap bitmap;
        public String description;
        public EmuKeyProperties properties;
        public String drawableName;
        public boolean isDefault; // 此项为true时，不允许删除资源
    }

    private class DrawableAdapter extends BaseQuickAdapter<DrawableWrapper, BaseViewHolder> {
        /**
         * The outer row's data index, without the header offset.
         */
        public final int parentDataPosition;
        public int buttonPadding;
        public int padding;

        public DrawableAdapter(int position) {
            super(R.layout.item_key_theme);
            this.parentDataPosition = position;
            // The dp values are converted to pixels once per nested adapter: buttons get 18dp of
            // padding and other keys 9dp.
            buttonPadding = DpPxConvertUtil.dip2px(CustomKeyThemeImportFragment.this.getContext(), 18.0F);
            padding = DpPxConvertUtil.dip2px(CustomKeyThemeImportFragment.this.getContext(), 9.0F);
        }

        @Override
        protected void convert(BaseViewHolder helper, DrawableWrapper item) {
            // The index within this row's drawables; cleanCache uses it to clear only this image's
            // cache.
            int position = mData.indexOf(item);
            ImageView ivButtonImage = (ImageView) helper.getView(R.id.ivButtonImage);
            ivButtonImage.setImageBitmap(item.bitmap);

            if (item.properties.isButton()) {
                ivButtonImage.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
            } else {
                ivButtonImage.setPadding(padding, padding, padding, padding);
            }

            TextView tvDescription = (TextView) helper.getView(R.id.tvDescription);
            tvDescription.setText(item.description);

            // 点击编辑按钮
            helper.itemView.setOnClickListener(v -> ImageSelectUtils.selectImage((BaseActivity) getActivity(), false, 1, 1, false, -1, null, new OnResultCallbackListener<LocalMedia>() {
                @Override
                public void onResult(ArrayList<LocalMedia> result) {
                    // Only the first pick is used. It is copied over drawableName.png in the save
                    // path, replacing any earlier import.
                    String resultPath = result.get(0).getRealPath();
                    String resultSavePath = keyThemeUtil.getCurrentKeyThemeSavePath() + "/" + item.drawableName + ".png";
                    FileUtil.copyFile(resultPath, resultSavePath);

                    // adapter刷新
                    adapter.cleanCache(parentDataPosition, position);
                    // Redrawing the outer row makes convert rebuild this key's wrappers from the
                    // new file.
                    adapter.notifyItemChanged(parentDataPosition + adapter.getHeaderLayoutCount());
                }

                @Override
                public void onCancel() {

                }
            }));

            // 删除按钮
            View btnButtonDelete = helper.getView(R.id.btnButtonDelete);
            // Default images cannot be deleted. The listener is cleared as well because view
            // holders are reused, and a recycled one could still hold a delete handler.
            if (item.isDefault) {
                btnButtonDelete.setVisibility(View.GONE);
                btnButtonDelete.setOnClickListener(null);
            } else {
                btnButtonDelete.setVisibility(View.VISIBLE);
                btnButtonDelete.setOnClickListener(v -> {
                    // Removes only the imported file; on the rebuild that follows, isDefault is
                    // recomputed from whether a local file still exists.
                    String prototypeFilePath = keyThemeUtil.getCurrentKeyThemeSavePath() + "/" + item.drawableName + ".png";
                    FileUtil.deleteFile(prototypeFilePath);

                    // adapter刷新
                    adapter.cleanCache(parentDataPosition, position);
                    adapter.notifyItemChanged(parentDataPosition + adapter.getHeaderLayoutCount());
                });
            }
        }
    }
}
