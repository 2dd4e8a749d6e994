/*
 * Loads, caches, edits and persists the on-screen controller keys of one key plan, and renders
 * their button bitmaps and physical-key lookups. Key lists are read from the database on first
 * use. If the plan has no stored keys, they are seeded from the helper's default configuration and
 * then split into normal, macro, internal and user groups. Button bitmaps come from the theme and
 * are cached per key and display info; keys without a themed image get their text drawn on an
 * empty button. A per-port map from physical key names to mappings is rebuilt lazily whenever a
 * change sets the dirty flag. notifyKeyPlanUpdate clears all of this state so the next call
 * reloads.
 */
package com.galdanix.virtualpad.keys;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdanix.runtime.model.EmuSystem;
import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.runtime.utils.PLogger;
import com.galdanix.virtualpad.db.EmuControllerDao;
import com.galdanix.virtualpad.db.EmuControllerDatabase;
import com.galdanix.virtualpad.db.EmuKeyProperties;
import com.galdanix.virtualpad.db.EmuKeyPropertyDisplayInfo;
import com.galdanix.virtualpad.db.GameMacrosKeyProperties;
import com.galdanix.virtualpad.db.GameMacrosKyeDao;
import com.galdanix.virtualpad.db.IKeyMap;
import com.galdanix.virtualpad.db.KeyMapInfo;
import com.galdanix.virtualpad.db.KeyPlanItem;
import com.galdanix.virtualpad.db.OperationKeyDao;
import com.galdanix.virtualpad.db.OperationKeyProperties;
import com.galdanix.virtualpad.ninepatch.NinePatchChunk;
import com.galdanix.virtualpad.utils.KeyConfigReaderHelper;
import com.galdanix.virtualpad.utils.KeyThemeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class BaseEmuKeysConfigure implements Serializable {
    private static final String TAG = "BaseEmuKeysConfigure";
    protected Context mContext;
    /**
     * Every loaded key, normal and macro. The four lists below are views rebuilt from it by
     * filterKeyGroup, so changes must go through allKeys and then regroup.
     */
    private final List<EmuKeyProperties> allKeys = new ArrayList<>();
    private final List<EmuKeyProperties> normalKeys = new ArrayList<>();
    private final List<GameMacrosKeyProperties> macrosKeys = new ArrayList<>();
    /**
     * Holds every normal key plus macro keys flagged as system inner keys.
     */
    private final List<EmuKeyProperties> internalKeys = new ArrayList<>();
    /**
     * Holds only macro keys that are not system inner keys.
     */
    private final List<EmuKeyProperties> userKeys = new ArrayList<>();
    /**
     * Filled lazily by loadOperationKeys, independently of isLoaded; an empty list means it has
     * not been loaded.
     */
    private final List<OperationKeyProperties> operationKeys = new ArrayList<>();
    private final OperationKeyDao operationKeyDao;
    private final EmuControllerDao emuControllerDao;
    private final GameMacrosKyeDao gameMacrosKyeDao;
    private final KeyConfigReaderHelper keyConfigReaderHelper;
    /**
     * Bitmap arrays keyed by the key name followed by the display info's drawable cache key. Theme
     * or drawable changes must clear matching entries.
     */
    private final Map<String, Bitmap[]> cacheMap = new HashMap<>();
    private KeyPlanItem keyPlanItem;
    private final KeyThemeUtil keyThemeUtil;
    private boolean isNetPlay = false;
    private EmuSystem emuSystem;
    /**
     * Port bits above this count in a mapping's port mask are ignored when building the physical
     * map.
     */
    private static final int MAX_PHYSICAL_KEY_PORTS = 8;
    /**
     * Port index to a map from physical key name to the key and direction it triggers. It is built
     * by buildPhysicalKeyMap.
     */
    private final SparseArray<Map<String, KeyMappingInfo>> mPhysicalKeyMap = new SparseArray<>();
    /**
     * Set by every change to keys or mappings; the next physical lookup rebuilds the map and
     * clears it.
     */
    private boolean isPhysicalKeyMapDirty = true;
    private String handlerType;
    private final List<String> enabledIRKeys = new ArrayList<>();
    /**
     * Guards loadKeyConfig so the database is read once per plan until notifyKeyPlanUpdate resets
     * it.
     */
    private boolean isLoaded = false;
    /**
     * Bumped on every save or reset of physical mappings, so callers can compare it to detect a
     * change.
     */
    private long configVersion = 0;

    public String getHandlerType() {
        return handlerType;
    }

    public long getConfigVersion() {
        return configVersion;
    }

    public void setEmuSystem(EmuSystem emuSystem) {
        this.emuSystem = emuSystem;
    }

    public EmuSystem getEmuSystem() {
        return emuSystem;
    }

    public void setIsNetPlay(boolean state) {
        isNetPlay = state;
    }

    public boolean isNetPlay() {
        return isNetPlay;
    }

    /**
     * Chains to the two-argument constructor and then sets the emulator system. loadOperationKeys
     * and the netplay filter need that system before their default-seeding path runs.
     */
    public BaseEmuKeysConfigure(Context context, String emuType, EmuSystem emuSystem, boolean isNetPlay) {
        this(context, emuType);
        this.emuSystem = emuSystem;
        this.isNetPlay = isNetPlay;
    }

    /**
     * Binds to whichever key plan KeyPlanManager reports as current at construction time.
     */
    public BaseEmuKeysConfigure(Context context, String handlerType) {
        this(context, handlerType, KeyPlanManager.getInstance().getCurrent());
    }

    /**
     * Takes the theme name stored under "currentTheme" in the default MMKV store, or an empty
     * string when none is stored.
     */
    public BaseEmuKeysConfigure(Context context, String emuType, KeyPlanItem keyPlanItem) {
        this(context, emuType, keyPlanItem, MMKVUtils.defaultMMKV().getString("currentTheme", ""));
    }

    /**
     * All three DAOs come from the same database instance. The reader helper and the theme util
     * are both bound to this handler type.
     */
    public BaseEmuKeysConfigure(Context context, String handlerType, KeyPlanItem keyPlanItem, String theme) {
        this.mContext = context;
        this.handlerType = handlerType;
        this.keyPlanItem = keyPlanItem;
        this.keyConfigReaderHelper = new KeyConfigReaderHelper(context, handlerType);
        this.operationKeyDao = EmuControllerDatabase.getInstance(context).getOperationKeyDao();
        this.emuControllerDao = EmuControllerDatabase.getInstance(context).getEmuControllerDao();
        this.gameMacrosKyeDao = EmuControllerDatabase.getInstance(context).getGameMacrosKyePropertiesDao();
        this.keyThemeUtil = new KeyThemeUtil(context, handlerType, theme);
    }

    /**
     * Updates the plan manager first, because notifyKeyPlanUpdate then reads the current plan back
     * from it.
     */
    public void updateHandlerType(String newHandler) {
        this.handlerType = newHandler;
        KeyPlanManager.getInstance().updateEmuType(newHandler);
        notifyKeyPlanUpdate();
    }

    public boolean canExchangeDpad2Joystick() {
        return keyConfigReaderHelper.canExchangeDpad2Joystick();
    }

    public boolean hasTwoPads() {
        return keyConfigReaderHelper.hasTwoPads();
    }

    /**
     * Drops every cached list, bitmap and mapping and re-points the helpers at the handler type.
     * The next load call then reads the current plan from scratch.
     */
    public void notifyKeyPlanUpdate() {
        this.keyPlanItem = KeyPlanManager.getInstance().getCurrent();
        allKeys.clear();
        normalKeys.clear();
        macrosKeys.clear();
        internalKeys.clear();
        userKeys.clear();
        cacheMap.clear();
        keyConfigReaderHelper.reset(handlerType);
        keyThemeUtil.reset(handlerType);
        isLoaded = false;
        enabledIRKeys.clear();
        operationKeys.clear();
        mPhysicalKeyMap.clear();
        isPhysicalKeyMapDirty = true;
    }

    /**
     * Loads keys if needed and returns the button type of the first normal key that is a stick or
     * dpad, or 0 when there is none.
     */
    public int getCurrentPadType() {
        loadEmuKeyProperties();
        for (EmuKeyProperties emuKeyProperties : normalKeys) {
            // 2: joystick, 3: dpad
            if (emuKeyProperties.getButtonType() == 3 || emuKeyProperties.getButtonType() == 2) {
                return emuKeyProperties.getButtonType();
            }
        }
        return 0;
    }

    /**
     * Switches only the first stick or dpad key found; with none, nothing changes. Its cached
     * bitmaps are dropped before the drawable lists are replaced, and the change is written
     * straight to the database.
     */
    public void setCurrentPadType(int nextButtonType) {
        loadEmuKeyProperties();
        for (EmuKeyProperties emuKeyProperties : normalKeys) {
            if (emuKeyProperties.getButtonType() == 3 || emuKeyProperties.getButtonType() == 2) {
                cleanResourceCache(emuKeyProperties);
                emuKeyProperties.setButtonType(nextButtonType);
                List<List<String>> nextDrawables = new ArrayList<>();
                if (nextButtonType == 2) {
                    // Stick uses one group of four images; the dpad branch below uses a
                    // one-image-pair group and a nine-image group, one per direction state.
                    nextDrawables.add(Arrays.asList("stick_main", "stick_main_pressed", "stick_main_range", "stick_main_range_pressed"));
                    emuKeyProperties.setKeyInfoText("左摇杆");
                } else {
                    nextDrawables.add(Arrays.asList("dpad_one_left", "dpad_one_left_pressed"));
                    nextDrawables.add(Arrays.asList("dpad_normal", "dpad_left_pressed", "dpad_up_pressed", "dpad_right_pressed", "dpad_down_pressed",
                            "dpad_down_right_pressed", "dpad_down_left_pressed", "dpad_up_left_pressed", "dpad_up_right_pressed"));
                    emuKeyProperties.setKeyInfoText("十字键");
                }
                emuKeyProperties.setDrawables(nextDrawables);
                // Per-display drawable choices refer to the old drawable lists, so they are
                // cleared before saving.
                emuKeyProperties.clearDisplayInfoDrawables();

                emuControllerDao.updateEmuKeyProperties(emuKeyProperties);
                break;
            }
        }
    }

    /**
     * Resets the theme and clears cached arrays, then nulls every render bitmap held in the loaded
     * keys' display info so the next draw pulls new theme images. Keys not yet loaded are
     * unaffected, since allKeys is empty then.
     */
    public void notifyKeyThemeChange() {
        keyThemeUtil.reset();
        cacheMap.clear();
        for (EmuKeyProperties target : allKeys) {
            TreeMap<Integer, TreeMap<Integer, EmuKeyPropertyDisplayInfo>> displayInfo = target.getDisplayInfo();
            if (displayInfo == null) {
                continue;
            }
            for (Integer orientationKey : displayInfo.keySet()) {
                TreeMap<Integer, EmuKeyPropertyDisplayInfo> orientationValue = displayInfo.get(orientationKey);
                if (orientationValue == null) {
                    continue;
                }
                for (Integer indexKey : orientationValue.keySet()) {
                    EmuKeyPropertyDisplayInfo displayInfoInfo = orientationValue.get(indexKey);
                    if (displayInfoInfo == null) {
                        continue;
                    }
                    displayInfoInfo.setRenderBitmaps(null);
                }
            }
        }
    }

    public void cleanAllResourceCache() {
        cacheMap.clear();
    }

    /**
     * Matches by substring, because cache keys start with the key name and end with a
     * display-specific suffix.
     */
    public void cleanResourceCache(EmuKeyProperties target) {
        cacheMap.entrySet().removeIf(stringEntry -> stringEntry.getKey().contains(target.getName()));
    }

    public KeyPlanItem getKeyPlanItem() {
        return keyPlanItem;
    }

    public KeyThemeUtil getKeyThemeUtil() {
        return keyThemeUtil;
    }

    public SparseArray<String> getKeyTypeArray() {
        return keyConfigReaderHelper.getKeyTypeArray();
    }

    /**
     * Appends to allKeys, so callers must start with it empty. If the database holds any normal or
     * macro key for the plan, those are used as-is. Otherwise defaults are inserted and read back
     * so the stored rows, with database ids, are what end up in allKeys.
     */
    private void loadKeyInternal() {
        List<EmuKeyProperties> normalKeyProperties = emuControllerDao.getAllKeys(keyPlanItem.getId());
        List<GameMacrosKeyProperties> macroKeyProperties = gameMacrosKyeDao.getAllKeys(keyPlanItem.getId());

        allKeys.addAll(normalKeyProperties);
        allKeys.addAll(macroKeyProperties);

        if (!allKeys.isEmpty()) {
            return;
        }
        normalKeyProperties = getOriginalNormalKeyProperties();
        // A plan must have at least one normal key; an empty default set or a failed insert throws
        // instead of leaving an empty controller.
        if (normalKeyProperties.isEmpty()) {
            throw new RuntimeException("Load default normal key properties is empty.");
        }
        emuControllerDao.addEmuKeyProperties(normalKeyProperties.toArray(new EmuKeyProperties[0]));
        normalKeyProperties = emuControllerDao.getAllKeys(keyPlanItem.getId());
        if (normalKeyProperties.isEmpty()) {
            throw new RuntimeException("Insert default normal key to db is failed.");
        }
        macroKeyProperties = getOriginalMacrosKeyProperties();
        // Default macros are optional, so an empty default list skips the insert and its check.
        if (!macroKeyProperties.isEmpty()) {
            gameMacrosKyeDao.addEmuKeyProperties(macroKeyProperties.toArray(new GameMacrosKeyProperties[0]));
            macroKeyProperties = gameMacrosKyeDao.getAllKeys(keyPlanItem.getId());
            if (macroKeyProperties.isEmpty()) {
                throw new RuntimeException("Insert default macros key to db is failed.");
            }
        }
        allKeys.addAll(normalKeyProperties);
        allKeys.addAll(macroKeyProperties);
    }

    /**
     * Rebuilds the four group lists from allKeys. For example, a normal key lands in normalKeys
     * and internalKeys. A system inner macro lands in macrosKeys and internalKeys, and any other
     * macro in macrosKeys and userKeys.
     */
    private void filterKeyGroup() {
        normalKeys.clear();
        macrosKeys.clear();
        internalKeys.clear();
        userKeys.clear();
        allKeys.forEach(target -> {
            if (target instanceof GameMacrosKeyProperties) {
                macrosKeys.add((GameMacrosKeyProperties) target);
                if (((GameMacrosKeyProperties) target).isSystemInnerKey()) {
                    internalKeys.add((EmuKeyProperties) target);
                } else {
                    userKeys.add((GameMacrosKeyProperties) target);
                }
            } else {
                internalKeys.add(target);
                normalKeys.add(target);
            }
        });
    }

    /**
     * Loads and groups once; later calls return at once until notifyKeyPlanUpdate clears isLoaded.
     */
    private void loadKeyConfig() {
        if (isLoaded) {
            return;
        }
        loadKeyInternal();
        filterKeyGroup();
        isLoaded = true;
    }

    /**
     * Returns the live internal list, so edits by the caller change this object's state.
     */
    public List<EmuKeyProperties> loadEmuKeyProperties() {
        loadKeyConfig();
        return allKeys;
    }

    public List<GameMacrosKeyProperties> loadMacrosKeyProperties() {
        loadKeyConfig();
        return macrosKeys;
    }

    public List<EmuKeyProperties> loadNormalKeyProperties() {
        loadKeyConfig();
        return normalKeys;
    }


    public List<EmuKeyProperties> loadInternalKeys() {
        loadKeyConfig();
        return internalKeys;
    }

    public List<EmuKeyProperties> loadUserKeys() {
        loadKeyConfig();
        return userKeys;
    }

    /**
     * Reads stored operation keys for the plan. If there are none, the defaults are filtered and
     * inserted, then read back so they carry database ids. Because emptiness marks "not loaded", a
     * plan that ends up with no operation keys is queried again on every call.
     */
    public List<OperationKeyProperties> loadOperationKeys() {
        if (!operationKeys.isEmpty()) {
            return operationKeys;
        }
        List<OperationKeyProperties> allOperationKeys = operationKeyDao.getAllKeys(keyPlanItem.getId());
        if (allOperationKeys != null && !allOperationKeys.isEmpty()) {
            operationKeys.addAll(allOperationKeys);
        }
        if (!operationKeys.isEmpty()) {
            return operationKeys;
        }
        allOperationKeys = keyConfigReaderHelper.loadOperationKeyConfig(keyPlanItem.getId());
        int emuOps = emuSystem.getGameOps();
        // Negative operation codes are always kept; others are kept only if they share a bit with
        // the system's game ops. For example, with ops 0b0110, code 0b0100 stays and code 0b1000
        // is dropped.
        List<OperationKeyProperties> filterOperationKeys = allOperationKeys.stream().filter(operationKeyProperties -> operationKeyProperties.getOperationCode() < 0 || (emuOps & operationKeyProperties.getOperationCode()) != 0).collect(Collectors.toList());
        operationKeyDao.add(filterOperationKeys.toArray(new OperationKeyProperties[0]));
        allOperationKeys = operationKeyDao.getAllKeys(keyPlanItem.getId());
        operationKeys.addAll(allOperationKeys);
        return operationKeys;
    }

    /**
     * Removes the key from cache, database and memory, then regroups so it disappears from every
     * group list.
     */
    public void deleteMacroKey(GameMacrosKeyProperties macroKey) {
        cleanResourceCache(macroKey);
        gameMacrosKyeDao.delete(macroKey);
        allKeys.remove(macroKey);
        filterKeyGroup();
        isPhysicalKeyMapDirty = true;
    }

    /**
     * Looks up the stored macro by id among the loaded keys; an unknown id is ignored. The name is
     * derived from the text, so keyText "ab" gives "BUTTON_AB". Only a name change clears cached
     * and render bitmaps so the new text gets drawn. The command value is always replaced and
     * saved.
     */
    public void updateMacroKey(GameMacrosKeyProperties macroKey, String keyText, String commands) {
        GameMacrosKeyProperties target = (GameMacrosKeyProperties) allKeys.stream().filter(emuKeyProperties -> emuKeyProperties instanceof GameMacrosKeyProperties && emuKeyProperties.getId() == macroKey.getId()).findAny().orElse(null);
        if (target == null) {
            return;
        }
        String name = String.format("BUTTON_%s", keyText.toUpperCase());
        if (!target.getName().equals(name)) {
            cleanResourceCache(target);
            TreeMap<Integer, TreeMap<Integer, EmuKeyPropertyDisplayInfo>> displayInfo = target.getDisplayInfo();
            if (displayInfo != null) {
                for (Integer orientationKey : displayInfo.keySet()) {
                    TreeMap<Integer, EmuKeyPropertyDisplayInfo> orientationValue = displayInfo.get(orientationKey);
                    if (orientationValue == null) {
                        continue;
                    }
                    for (Integer indexKey : orientationValue.keySet()) {
                        EmuKeyPropertyDisplayInfo displayInfoInfo = orientationValue.get(indexKey);
                        if (displayInfoInfo == null) {
                            continue;
                        }
                        displayInfoInfo.setRenderBitmaps(null);
                    }
                }
            }
            target.setName(name);
            target.setKeyText(keyText);
        }
        target.setValue(commands);
        gameMacrosKyeDao.updateEmuKeyProperties(target);
        isPhysicalKeyMapDirty = true;
    }

    /**
     * Only macro entries are deleted from the database. Every entry in the list is still dropped
     * from the cache and from allKeys before regrouping.
     */
    public void deleteMacroKeys(List<EmuKeyProperties> buttons) {
        for (EmuKeyProperties target : buttons) {
            if (target instanceof GameMacrosKeyProperties) {
                gameMacrosKyeDao.delete((GameMacrosKeyProperties) target);
            }
            cleanResourceCache(target);
        }
        allKeys.removeAll(buttons);
        filterKeyGroup();
        isPhysicalKeyMapDirty = true;
    }

    /**
     * Each call asks the helper to load the plan's default config again and returns an empty list,
     * after logging, if that load fails.
     */
    public List<EmuKeyProperties> getOriginalNormalKeyProperties() {
        List<EmuKeyProperties> results = new ArrayList<>();
        if (keyConfigReaderHelper.loadEmuKeyProperties(keyPlanItem)) {
            results = keyConfigReaderHelper.getNormalKeyProperties();
        } else {
            PLogger.error(TAG, "getOriginalNormalKeyProperties error");
        }
        return results;
    }

    public List<GameMacrosKeyProperties> getOriginalMacrosKeyProperties() {
        List<GameMacrosKeyProperties> results = new ArrayList<>();
        if (keyConfigReaderHelper.loadEmuKeyProperties(keyPlanItem)) {
            results = keyConfigReaderHelper.getMacrosKeyProperties();
        } else {
            PLogger.error(TAG, "getOriginalMacrosKeyProperties error");
        }
        return results;
    }

    public List<EmuKeyProperties> getOriginalEmuKeyProperties() {
        List<EmuKeyProperties> results = new ArrayList<>();
        if (keyConfigReaderHelper.loadEmuKeyProperties(keyPlanItem)) {
            results = keyConfigReaderHelper.getKeyProperties();
        } else {
            PLogger.error(TAG, "getOriginalEmuKeyProperties error");
        }
        return results;
    }

    public EmuKeyPropertyDisplayInfo getDefaultDisplayInfo(EmuKeyProperties property, int orientation, int groupType, int nextGroupType) {
        return keyConfigReaderHelper.getDefaultDisplayInfo(property, orientation, groupType, nextGroupType);
    }

    /**
     * Restores each loaded key that equals a default key, matched with equals, from that default;
     * keys without a match stay as they are. Nothing is written here, so saveAllEmuKeyProperties
     * must follow to persist.
     */
    public void resetAllEmuKeyProperties() {
        List<EmuKeyProperties> defaultEmuKeyProperties = getOriginalEmuKeyProperties();
        for (EmuKeyProperties target : allKeys) {
            EmuKeyProperties properties = defaultEmuKeyProperties.stream().filter(target::equals).findFirst().orElse(null);
            if (properties == null) {
                continue;
            }
            target.reset2Default(properties);
        }
    }

    /**
     * Splits the loaded keys by runtime type, since macro and normal keys live in different
     * tables. An empty group is skipped rather than sent as an empty update.
     */
    public void saveAllEmuKeyProperties() {
        List<GameMacrosKeyProperties> allMacrosKeys = allKeys.stream().filter(GameMacrosKeyProperties.class::isInstance).map(GameMacrosKeyProperties.class::cast).collect(Collectors.toList());
        List<EmuKeyProperties> allNormalKeys = allKeys.stream().filter(target -> !(target instanceof GameMacrosKeyProperties)).collect(Collectors.toList());
        if (!allMacrosKeys.isEmpty()) {
            gameMacrosKyeDao.updateEmuKeyProperties(allMacrosKeys.toArray(new GameMacrosKeyProperties[0]));
        }
        if (!allNormalKeys.isEmpty()) {
            emuControllerDao.updateEmuKeyProperties(allNormalKeys.toArray(new EmuKeyProperties[0]));
        }
    }

    /**
     * The insert returns the new row id, which is narrowed to int and stored on the object before
     * it joins allKeys. The contains check uses equals, so an equal key already loaded is not
     * added twice.
     */
    public void addMacrosKeyProperties(GameMacrosKeyProperties target) {
        target.setId((int) gameMacrosKyeDao.insertAndReturnId(target));
        if (!allKeys.contains(target)) {
            allKeys.add(target);
            filterKeyGroup();
        }
    }

    public Bitmap getBackground(boolean isLandScape) {
        return keyThemeUtil.getBackground(isLandScape);
    }

    public boolean hasBackground(boolean isLandScape) {
        return keyThemeUtil.hasBackground(isLandScape);
    }

    /**
     * Throws when the key has no text, since there would be nothing to draw. A drawable name
     * ending in "_pressed" selects the pressed font color from the theme.
     */
    private Bitmap getKeyButtonTextDrawDrawable(EmuKeyProperties emuKeyProperties, Bitmap actualBitmap, String drawableName, float expectedAspectRatio) {
        String text;
        if (TextUtils.isEmpty(emuKeyProperties.getKeyText())) {
            throw new IllegalArgumentException("No resource found, and the key display text is null.");
        }
        boolean isPressed = drawableName.endsWith("_pressed");
        int fontColor = Color.parseColor(keyThemeUtil.getFontColor(isPressed));
        text = emuKeyProperties.getKeyText();
        // long labels on macro buttons are split into two lines
        if (text.length() > 2 && emuKeyProperties.getButtonType() == 0) {
            if (text.length() == 3) {
                text = text.charAt(0) + " " + text.substring(1);
            } else {
                text = text.substring(0, 2) + " " + text.substring(2);
            }
        }
        return getKeyButtonDrawableByCustomTextDraw(actualBitmap, text, fontColor, expectedAspectRatio);
    }

    /**
     * Draws centered, auto-sized text onto a copy of the given bitmap. A null or zero-sized input
     * becomes a 1x1 ARGB bitmap so sizes never divide by zero. When the source aspect ratio,
     * rounded to one decimal, differs from the expected one, the source is rebuilt as a nine-patch
     * at the expected shape.
     */
    public Bitmap getKeyButtonDrawableByCustomTextDraw(Bitmap actualBitmap, String keyText, int mTextColor, float expectedAspectRatio) {
        int mMinWidth = actualBitmap == null ? 0 : actualBitmap.getWidth();
        int mMinHeight = actualBitmap == null ? 0 : actualBitmap.getHeight();
        Bitmap bitmapResource;
        if (mMinWidth <= 0 || mMinHeight <= 0) {
            mMinWidth = Math.max(mMinWidth, 1);
            mMinHeight = Math.max(mMinHeight, 1);
            bitmapResource = actualBitmap == null ? Bitmap.createBitmap(mMinWidth, mMinHeight, Bitmap.Config.ARGB_8888) : actualBitmap;
        } else {
            bitmapResource = actualBitmap;
        }
        float aspectRatio = mMinWidth / (float) mMinHeight;
        // Rounding to one decimal lets near-equal ratios match; for example 120x100 gives 1.2.
        aspectRatio = Math.round(aspectRatio * 10) / 10f;
        // A mutable ARGB copy is needed because Canvas cannot draw into an immutable bitmap, and
        // the source stays untouched.
        Bitmap outBitmap = bitmapResource.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas;
        if (aspectRatio == expectedAspectRatio) {
            canvas = new Canvas(outBitmap);
        } else {
            // resize path
            int newMinHeight = (int) (mMinWidth / expectedAspectRatio);
            newMinHeight = newMinHeight <= 0 ? 1 : newMinHeight;
            int mBoardPadding = Math.min(mMinWidth, newMinHeight) / 2;
            mBoardPadding = mBoardPadding <= 0 ? 1 : mBoardPadding;
            Bitmap scaledBoardBitmap = Bitmap.createScaledBitmap(outBitmap, mBoardPadding, mBoardPadding, true);
            outBitmap = Bitmap.createBitmap(mMinWidth, newMinHeight, outBitmap.getConfig() != null ? outBitmap.getConfig() : Bitmap.Config.ARGB_8888);
            canvas = new Canvas(outBitmap);
            Rect rect = new Rect(0, 0, outBitmap.getWidth(), outBitmap.getHeight());
            NinePatchChunk patchChunk = NinePatchChunk.createChunkFromRawBitmapCenter(scaledBoardBitmap);
            final NinePatch mBoardNinePatch = new NinePatch(scaledBoardBitmap, patchChunk.toBytes(), null);
            mBoardNinePatch.draw(canvas, rect);
        }
        // draw text
        Paint mTextPaint = new Paint();
        mTextPaint.setTypeface(keyThemeUtil.getFont());
        mTextPaint.setColor(mTextColor);
        mTextPaint.setAntiAlias(true);
        int width = Math.max(outBitmap.getWidth(), 1);
        int height = Math.max(outBitmap.getHeight(), 1);
        if (keyText == null) {
            keyText = "";
        }
        keyText = keyText.trim();
        final String[] keyTexts = keyText.split(" ");
        int textCount = keyTexts.length;
        float maxTextWidth = 0;
        float maxTextHeight = 0;
        // Starts at 66% of the shorter side, then measures the widest line and the line height at
        // that size.
        int baseSize = Math.min(width, height);
        float mTextSize = baseSize * 0.66f;
        mTextPaint.setTextSize(mTextSize);
        for (String single : keyTexts) {
            float singleTextWidth = mTextPaint.measureText(single);
            Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
            float singleTextHeight = metrics.descent - metrics.ascent;
            if (singleTextWidth > maxTextWidth) {
                maxTextWidth = singleTextWidth;
            }
            if (singleTextHeight > maxTextHeight) {
                maxTextHeight = singleTextHeight;
            }
        }
        // Scales so the widest line fits the width and all lines fit the height, then keeps 58% of
        // that for margin. For example, in 120x60 with two lines measuring at most 50 wide and 46
        // tall at size 39.6, scaleY = 60/46/2 ≈ 0.65. That is below scaleX = 2.4, so the size
        // becomes 39.6 × 0.65 × 0.58 ≈ 15.
        float adaptScaleX = maxTextWidth > 0 ? width / maxTextWidth : 1.0f;
        float adaptScaleY = maxTextHeight > 0 ? height / maxTextHeight / textCount : 1.0f;
        float adaptScale = Math.min(adaptScaleX, adaptScaleY) * 0.58f;
        mTextSize *= adaptScale;
        mTextSize = mTextSize <= 0 ? 1 : mTextSize;
        mTextPaint.setTextSize(mTextSize);
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        float singleLineHeight = metrics.descent - metrics.ascent;
        singleLineHeight = singleLineHeight <= 0 ? 1 : singleLineHeight;
        float totalTextHeight = singleLineHeight * Math.max(textCount, 1);
        float extraVertical = height - totalTextHeight - 0;
        // Baseline of the first line: minus ascent puts the line top at 0, and half the spare
        // height centers the text block vertically.
        float y = 0 - metrics.ascent + extraVertical / 2;
        // Skips drawing when the text is empty after trimming, since the split then yields one
        // empty string.
        if (keyTexts.length > 0 && (keyTexts.length != 1 || !TextUtils.isEmpty(keyTexts[0]))) {
            for (int i = 0; i < keyTexts.length; i++) {
                String line = keyTexts[i];
                float x = (width - mTextPaint.measureText(line)) / 2;
                canvas.drawText(line, x, y + singleLineHeight * i, mTextPaint);
            }
        }
        return outBitmap;
    }

    /**
     * Macro keys ignore their drawable lists and always use the two empty-button images with the
     * key text drawn on them, normal first, then pressed.
     */
    private Bitmap[] getMacroKeyButtonDrawables(EmuKeyProperties key, EmuKeyPropertyDisplayInfo displayInfo) {
        List<String> emptyButtonImages = Arrays.asList("button_empty", "button_empty_pressed");
        Bitmap[] buttonDrawables = new Bitmap[emptyButtonImages.size()];
        float aspectRatio = displayInfo.getAspectRatioValue();
        for (int i = 0; i < emptyButtonImages.size(); i++) {
            buttonDrawables[i] = keyThemeUtil.getKeyButtonDrawable(emptyButtonImages.get(i));
            buttonDrawables[i] = getKeyButtonTextDrawDrawable(key, buttonDrawables[i], emptyButtonImages.get(i), aspectRatio);
        }
        return buttonDrawables;
    }

    /**
     * For each image the key lists for this display, the themed bitmap is used if present.
     * Otherwise the empty-button image at the same index gets the key text drawn on it.
     */
    private Bitmap[] getKeyButtonDrawables(EmuKeyProperties key, EmuKeyPropertyDisplayInfo displayInfo) {
        List<String> imageArrayList = key.getDrawables(displayInfo);
        List<String> emptyButtonImages = Arrays.asList("button_empty", "button_empty_pressed");
        Bitmap[] buttonDrawables = new Bitmap[imageArrayList.size()];
        float aspectRatio = displayInfo.getAspectRatioValue();
        for (int i = 0; i < imageArrayList.size(); i++) {
            buttonDrawables[i] = keyThemeUtil.getKeyButtonDrawable(imageArrayList.get(i));
            if (buttonDrawables[i] != null) {
                continue;
            }
            // no themed image: draw the key text on an empty button
            buttonDrawables[i] = keyThemeUtil.getKeyButtonDrawable(emptyButtonImages.get(i));
            buttonDrawables[i] = getKeyButtonTextDrawDrawable(key, buttonDrawables[i], emptyButtonImages.get(i), aspectRatio);
        }
        return buttonDrawables;
    }

    /**
     * Stick and dpad images are taken from the theme as-is; a missing image stays null in the
     * array.
     */
    private Bitmap[] getStickButtonDrawables(EmuKeyProperties key, EmuKeyPropertyDisplayInfo displayInfo) {
        List<String> imageArrayList = key.getDrawables(displayInfo);
        Bitmap[] buttonDrawables = new Bitmap[imageArrayList.size()];
        for (int i = 0; i < imageArrayList.size(); i++) {
            buttonDrawables[i] = keyThemeUtil.getKeyButtonDrawable(imageArrayList.get(i));
        }
        return buttonDrawables;
    }

    private Bitmap[] getDpadButtonDrawables(EmuKeyProperties key, EmuKeyPropertyDisplayInfo displayInfo) {
        List<String> imageArrayList = key.getDrawables(displayInfo);
        Bitmap[] buttonDrawables = new Bitmap[imageArrayList.size()];
        for (int i = 0; i < imageArrayList.size(); i++) {
            buttonDrawables[i] = keyThemeUtil.getKeyButtonDrawable(imageArrayList.get(i));
        }
        return buttonDrawables;
    }

    /**
     * Theme index setup runs on every request, cached or not. The cache key combines the key name
     * with the display info's key. An unknown button type yields null, which is not cached.
     */
    public Bitmap[] loadButtonDrawables(EmuKeyProperties key, EmuKeyPropertyDisplayInfo displayInfo) {
        keyThemeUtil.setupDrawableIndex(key, displayInfo);
        String cacheKey = key.getName() + displayInfo.obtainDrawableCacheKey();
        if (cacheMap.containsKey(cacheKey)) {
            PLogger.info(TAG, "Load from cache with : {}", cacheKey);
            return cacheMap.get(cacheKey);
        }
        Bitmap[] buttonDrawables;
        switch (key.getButtonType()) {
            case 0:
                buttonDrawables = getMacroKeyButtonDrawables(key, displayInfo);
                break;
            case 1:
                buttonDrawables = getKeyButtonDrawables(key, displayInfo);
                break;
            case 2:
                buttonDrawables = getStickButtonDrawables(key, displayInfo);
                break;
            case 3:
                buttonDrawables = getDpadButtonDrawables(key, displayInfo);
                break;
            default:
                buttonDrawables = null;
        }
        if (buttonDrawables != null) {
            cacheMap.put(cacheKey, buttonDrawables);
        }
        return buttonDrawables;
    }

    public boolean isEnablePointerInput() {
        return keyConfigReaderHelper.isEnablePointerInput();
    }

    /**
     * Keeps the enabled list free of duplicates; enabling twice or disabling an absent name does
     * nothing.
     */
    public void enableIRProperties(boolean enable, String buttonName) {
        if (enable && !enabledIRKeys.contains(buttonName)) {
            enabledIRKeys.add(buttonName);
        } else if (!enable && enabledIRKeys.contains(buttonName)) {
            enabledIRKeys.remove(buttonName);
        }
    }

    public boolean isIREnabled(String buttonName) {
        return enabledIRKeys.contains(buttonName);
    }

    /**
     * Indexes all emu keys, then operation keys, by physical key name per port. Because later puts
     * overwrite earlier ones, an operation key wins over an emu key bound to the same name and
     * port. Each mapping is added to every port whose bit is set in its mask, so mask 0b101
     * registers it on ports 0 and 2.
     */
    private void buildPhysicalKeyMap() {
        mPhysicalKeyMap.clear();
        List<IKeyMap> allMappings = new ArrayList<>(loadEmuKeyProperties());
        List<OperationKeyProperties> operationItems;
        // In netplay only operations sharing a bit with the netplay filter are mapped.
        if (isNetPlay) {
            int filterOpt = getNetplayFilterOpt();
            operationItems = loadOperationKeys().stream().filter(properties -> (filterOpt & properties.getOperationCode()) != 0).collect(Collectors.toList());
        } else {
            operationItems = loadOperationKeys();
        }
        allMappings.addAll(operationItems);
        for (IKeyMap properties : allMappings) {
            List<KeyMapInfo>[] keyMaps = properties.getKeyMaps();
            for (int direction = 0; direction < keyMaps.length; direction++) {
                for (KeyMapInfo mapInfo : keyMaps[direction]) {
                    for (int port = 0; port < MAX_PHYSICAL_KEY_PORTS; port++) {
                        if ((mapInfo.getPortMask() & (1L << port)) != 0) {
                            Map<String, KeyMappingInfo> portSpecificMap = mPhysicalKeyMap.get(port);
                            if (portSpecificMap == null) {
                                portSpecificMap = new HashMap<>();
                                mPhysicalKeyMap.put(port, portSpecificMap);
                            }
                            portSpecificMap.put(mapInfo.getName(), new KeyMappingInfo(properties, direction, mapInfo));
                        }
                    }
                }
            }
        }
    }

    /**
     * The system's game ops with the bits of this fixed mask cleared. It needs emuSystem to be
     * set.
     */
    public int getNetplayFilterOpt() {
        return emuSystem.getGameOps() & ~0x3a230;
    }

    /**
     * Rebuilds the map on first use after any change. Returns null when the port has no mappings
     * or the name is unbound on it.
     */
    public KeyMappingInfo getEmuKeyPropertiesByPhysicalKey(String keyCode, int port) {
        if (isPhysicalKeyMapDirty) {
            buildPhysicalKeyMap();
            isPhysicalKeyMapDirty = false;
        }
        Map<String, KeyMappingInfo> portSpecificMap = mPhysicalKeyMap.get(port);
        if (portSpecificMap == null) {
            return null;
        }
        return portSpecificMap.get(keyCode);
    }

    /**
     * Writes the current group lists as they stand in memory, then marks the lookup map stale and
     * bumps the version so users of getConfigVersion see the change.
     */
    public void savePhysicalKeyMap() {
        emuControllerDao.updateEmuKeyProperties(normalKeys.toArray(new EmuKeyProperties[0]));
        gameMacrosKyeDao.updateEmuKeyProperties(macrosKeys.toArray(new GameMacrosKeyProperties[0]));
        operationKeyDao.update(operationKeys.toArray(new OperationKeyProperties[0]));
        isPhysicalKeyMapDirty = true;
        configVersion++;
    }

    /**
     * Clears mappings of operation and user keys. Internal keys found in the defaults get a copy
     * of their default mapping; internal keys with no default match keep theirs. Nothing is
     * written to the database here; savePhysicalKeyMap does that.
     */
    public void resetPhysicalKeyMap() {
        loadOperationKeys().forEach(target -> target.setKeyMaps(null));
        loadUserKeys().forEach(target -> target.setKeyMaps(null));
        Gson gson = new Gson();
        loadInternalKeys().forEach(target -> {
            int idx = getOriginalEmuKeyProperties().indexOf(target);
            if (idx != -1) {
                List<KeyMapInfo>[] defaultKeyMap = getOriginalEmuKeyProperties().get(idx).getKeyMaps();
                if (defaultKeyMap != null) {
                    // deep copy of the default mapping
                    target.setKeyMaps(gson.fromJson(gson.toJson(defaultKeyMap), new TypeToken<List<KeyMapInfo>[]>() {
                    }.getType()));
                } else {
                    target.setKeyMaps(null);
                }
            }
        });
        isPhysicalKeyMapDirty = true;
        configVersion++;
    }

    /**
     * One physical-key lookup result: the key or operation it triggers, the index into that item's
     * key-map array, and the matching map entry.
     */
    public static class KeyMappingInfo {
        public final IKeyMap keyProperties;
        public final int directionIndex;
        public final KeyMapInfo keyMapInfo;

        public KeyMappingInfo(IKeyMap keyProperties, int directionIndex, KeyMapInfo keyMapInfo) {
            this.keyProperties = keyProperties;
            this.directionIndex = directionIndex;
            this.keyMapInfo = keyMapInfo;
        }
    }

}
