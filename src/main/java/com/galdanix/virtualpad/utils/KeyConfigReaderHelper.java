/*
 * Loads a per-handler YAML asset of virtual pad key definitions and turns it into database key
 * property objects. The constructor and reset build the asset path from the handler type and parse
 * the file at once into KeyCodesInfo, using SnakeYAML type descriptions. loadEmuKeyProperties then
 * converts each plain key and each macro key, filling the shared list and the matching per-kind
 * list; isLoaded stops repeat calls from adding duplicates until reset clears everything. Each key
 * gets display info for both orientations, built from rect data with group default scales as a
 * fallback. Operation keys are read separately from their own asset.
 */
package com.galdanix.virtualpad.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.SparseArray;

import com.galdanix.runtime.utils.PLogger;
import com.galdanix.virtualpad.db.EmuKeyProperties;
import com.galdanix.virtualpad.db.EmuKeyPropertyDisplayInfo;
import com.galdanix.virtualpad.db.GameMacrosKeyProperties;
import com.galdanix.virtualpad.db.KeyMapInfo;
import com.galdanix.virtualpad.db.KeyPlanItem;
import com.galdanix.virtualpad.db.OperationKeyProperties;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class KeyConfigReaderHelper {
    private static final String TAG = "KeyConfigReaderHelper";

    private final List<EmuKeyProperties> normalKeyProperties = new ArrayList<>();
    private final List<GameMacrosKeyProperties> macrosKeyProperties = new ArrayList<>();
    /**
     * Holds every converted key, plain and macro, in load order; the two lists above hold the same
     * objects split by kind.
     */
    private final List<EmuKeyProperties> keyProperties = new ArrayList<>();

    private String handlerType;
    private String fileName;
    /**
     * Set once loadEmuKeyProperties has filled the lists, and cleared by reset so that a new
     * handler type can load.
     */
    private boolean isLoaded = false;
    /**
     * Null when the asset can't be opened or parsed; loadEmuKeyProperties checks for this and
     * returns false, while the pad, pointer and key type getters read it directly.
     */
    private KeyCodesInfo keyCodesInfo;
    private final Context context;

    /**
     * The handler's asset is parsed here through reset, so a bad or missing file leaves a null
     * config instead of throwing from the constructor.
     */
    public KeyConfigReaderHelper(Context context, String handlerType) {
        this.context = context;
        reset(handlerType);
    }

    public boolean isEnablePointerInput() {
        return keyCodesInfo.enablePointerInput;
    }

    public void reset(String handlerType) {
        // The lists and the flag are cleared before the new asset is parsed, so the next
        // loadEmuKeyProperties rebuilds from the new config instead of returning early with the
        // old keys.
        isLoaded = false;
        normalKeyProperties.clear();
        macrosKeyProperties.clear();
        keyProperties.clear();

        this.handlerType = handlerType;
        // For example, handler type "arcade" reads keyconfig/arcade_key_config.yaml from the app
        // assets.
        this.fileName = String.format("keyconfig/%s_key_config.yaml", handlerType);
        this.keyCodesInfo = loadConfig();
    }

    public boolean hasTwoPads() {
        return keyCodesInfo.hasTwoPads;
    }

    public boolean canExchangeDpad2Joystick() {
        return keyCodesInfo.changePad2Joystick;
    }

    /**
     * Reads the operation key asset as untyped YAML and builds one OperationKeyProperties per map
     * entry, each tagged with planId; any exception, or a top level that isn't a list, gives an
     * empty list.
     */
    public List<OperationKeyProperties> loadOperationKeyConfig(int planId) {
        try {
            String fileName = "keyconfig/operation_key_config.yaml";
            LoaderOptions manageOption = new LoaderOptions();
            Yaml yaml = new Yaml(manageOption);
            Object obj;
            try (InputStream in = context.getAssets().open(fileName)) {
                obj = yaml.load(in);
            }
            if (obj instanceof List) {
                List<?> rawList = (List<?>) obj;
                //没有直接转型，有可能异常，根据原始数据转入
                List<OperationKeyProperties> resultList = new ArrayList<>();
                for (Object item : rawList) {
                    // Entries that aren't maps are skipped without a log.
                    if (item instanceof Map) {
                        Map<?, ?> map = (Map<?, ?>) item;
                        OperationKeyProperties opKey = new OperationKeyProperties();
                        opKey.setName((String) map.get("name"));
                        // The code may be any YAML number and is narrowed to int; a missing
                        // operationCode throws on intValue, and the outer catch then discards the
                        // whole list.
                        opKey.setOperationCode(((Number) map.get("operationCode")).intValue()); 
                        opKey.setDescription((String) map.get("description"));
                        opKey.setPlanId(planId);
                        resultList.add(opKey);
                    }
                }
                PLogger.info(TAG, "Loaded {} operation keys", resultList.size());
                if (!resultList.isEmpty()) {
                    PLogger.info(TAG, "First element type: {}", resultList.get(0).getClass().getName());
                }
                return resultList;
            }

        } catch (Exception e) {
            PLogger.error(TAG, "LoadOperationKeyConfig failed", e);
        }
        return new ArrayList<>();
    }

    /**
     * Type descriptions give SnakeYAML the element type of each generic list, so nested YAML maps
     * become the static nested classes below rather than plain maps; the root type is
     * KeyCodesInfo.
     */
    private KeyCodesInfo loadConfig() {
        try {
            Constructor configConstructor = new Constructor(KeyCodesInfo.class, new LoaderOptions());
            TypeDescription descKeyCodesInfo = new TypeDescription(KeyCodesInfo.class);
            descKeyCodesInfo.addPropertyParameters("keyCodes", EmuKeyProperty.class);
            descKeyCodesInfo.addPropertyParameters("macrosKeyCodes", EmuMacroKeyProperty.class);
            descKeyCodesInfo.addPropertyParameters("groupInfos", GroupInfo.class);
            descKeyCodesInfo.addPropertyParameters("defaultScale", ScaleInfo.class);
            configConstructor.addTypeDescription(descKeyCodesInfo);
            // displayInfos and mappings are declared on KeyProperty, the base class of both key
            // kinds.
            TypeDescription descKeyProperty = new TypeDescription(KeyProperty.class);
            descKeyProperty.addPropertyParameters("displayInfos", KeyDisplayInfo.class);
            descKeyProperty.addPropertyParameters("mappings", MappingInfo.class);
            configConstructor.addTypeDescription(descKeyProperty);
            TypeDescription descDisplayInfo = new TypeDescription(KeyDisplayInfo.class);
            descDisplayInfo.addPropertyParameters("rectInfos", RectInfo.class);
            configConstructor.addTypeDescription(descDisplayInfo);

            Yaml yaml = new Yaml(configConstructor);
            try (InputStream in = context.getAssets().open(fileName)) {
                // Try-with-resources closes the asset stream even when parsing throws, and the
                // generic load casts the result to KeyCodesInfo.
                return yaml.load(in);
            }

        } catch (Exception e) {
            PLogger.error("YamlConfigReadHelper", e);
            // Errors are logged and returned as null rather than thrown, so reset always finishes.
            return null;
        }
    }

    public List<EmuKeyProperties> getNormalKeyProperties() {
        return normalKeyProperties;
    }

    public List<GameMacrosKeyProperties> getMacrosKeyProperties() {
        return macrosKeyProperties;
    }

    public List<EmuKeyProperties> getKeyProperties() {
        return keyProperties;
    }


    /**
     * Maps each group value to its name; when the config lists no groups it returns null, not an
     * empty array.
     */
    public SparseArray<String> getKeyTypeArray() {
        if(keyCodesInfo.groupInfos != null && !keyCodesInfo.groupInfos.isEmpty()) {
            SparseArray<String> array = new SparseArray<>();
            for(GroupInfo groupInfo : keyCodesInfo.groupInfos) {
                array.put(groupInfo.value, groupInfo.name);
            }
            return array;
        }
        return null;
    }

    //加载其他硬件模拟器的按键默认配置
    public boolean loadEmuKeyProperties(KeyPlanItem targetKeyPlan) {
        // An earlier successful load makes this return true at once, so a second call's plan id is
        // ignored until reset; otherwise each converted key is stamped with targetKeyPlan's id.
        if (isLoaded) {
            return true;
        }
        // A failed parse returns false and leaves all lists empty.
        if (keyCodesInfo == null) {
            return false;
        }

        for (EmuKeyProperty property : keyCodesInfo.keyCodes) {
            EmuKeyProperties keyProperty = convert(property, keyCodesInfo);
            keyProperty.setPlanId(targetKeyPlan.getId());
            // The same object goes into both lists, so a change made through one list shows in the
            // other.
            keyProperties.add(keyProperty);
            normalKeyProperties.add(keyProperty);
        }

        for (EmuMacroKeyProperty property : keyCodesInfo.macrosKeyCodes) {
            GameMacrosKeyProperties keyProperty = convert(property, keyCodesInfo);
            keyProperty.setPlanId(targetKeyPlan.getId());
            keyProperties.add(keyProperty);
            macrosKeyProperties.add(keyProperty);
        }

        isLoaded = true;
        return true;
    }

    /**
     * Unboxes each element in order; a null element throws on unboxing.
     */
    public static int[] convertIntegers(List<Integer> integers) {
        int[] ret = new int[integers.size()];
        for (int i = 0; i < integers.size(); i++) {
            ret[i] = integers.get(i);
        }
        return ret;
    }

    /**
     * Builds one mapping list per key code. For key code index i, each MappingInfo adds one
     * KeyMapInfo taken from its i-th eventId, value and portMask entries. For example, two key
     * codes and three mappings give two lists of three entries each. Each per-entry array must
     * therefore be at least as long as keyCodes. With no mappings, every slot still holds an empty
     * list rather than null.
     */
    private List<KeyMapInfo>[] convertKeyMaps(int[] keyCodes, List<MappingInfo> infoList) {
        List<KeyMapInfo>[] keyMaps = new ArrayList[keyCodes.length];
        for (int i = 0; i < keyCodes.length; i++) {
            keyMaps[i] = new ArrayList<>();
        }

        if (infoList == null || infoList.isEmpty()) {
            return keyMaps;
        }
        for (int i = 0; i < keyCodes.length; i++) {
            for (MappingInfo info : infoList) {
                int id = info.eventId[i];
                int type = info.eventType;
                // With no value array, the value is 0, which KeyMapUtil names with a "-" suffix
                // for axes.
                float value = info.value == null ? 0f : info.value[i];
                // The per-entry int mask widens to long; with no mask array, every entry gets the
                // default mask.
                long portMask = info.portMask == null ? getDefaultPortMask() : info.portMask[i];

                KeyMapInfo keyMapInfo = new KeyMapInfo();
                keyMapInfo.setEventId(id);
                keyMapInfo.setEventType(type);
                keyMapInfo.setName(KeyMapUtil.getKeyName(type, id, value));
                keyMapInfo.setPortMask(portMask);
                keyMaps[i].add(keyMapInfo);
            }
        }
        return keyMaps;
    }

    /**
     * Copies the scalar fields, unboxes the key codes and derives key maps from them, then builds
     * display info for each display entry. The stored group type is the OR of every entry's
     * groupType, so entries with groups 1 and 4 give 5.
     */
    private EmuKeyProperties convert(EmuKeyProperty property, KeyCodesInfo keyCodesInfo) {
        EmuKeyProperties keyProperty = new EmuKeyProperties();
        keyProperty.setName(property.name);
        keyProperty.setEmuType(handlerType);
        keyProperty.setKeyCode(convertIntegers(property.keyCode));
        keyProperty.setKeyText(property.displayName);
        keyProperty.setKeyInfoText(property.infoText);
        keyProperty.setSource(property.source);
        keyProperty.setButtonType(property.buttonType);
        keyProperty.setExtra(property.extra);
        keyProperty.setDrawables(property.drawables);
        // This reads the key codes back from keyProperty, so it must come after setKeyCode.
        keyProperty.setKeyMaps(convertKeyMaps(keyProperty.getKeyCode(), property.mappings));

        int groupFlags = 0;
        for (KeyDisplayInfo info : property.displayInfos) {
            updateDisplayInfo(keyProperty, property, info, keyCodesInfo);
            groupFlags |= info.groupType;
        }
        keyProperty.setGroupType(groupFlags);
        return keyProperty;
    }

    /**
     * A macro key keeps its YAML keyCode string as its value and gets a single placeholder key
     * code 0, so convertKeyMaps gives exactly one mapping list. It is marked as a system-inner,
     * non-consecutive key with source and button type 0, and its display name also serves as its
     * info text.
     */
    private GameMacrosKeyProperties convert(EmuMacroKeyProperty property, KeyCodesInfo keyCodesInfo) {
        GameMacrosKeyProperties keyProperty = new GameMacrosKeyProperties();
        keyProperty.setName(property.name);
        keyProperty.setTurboKey(property.turboKey);
        keyProperty.setEmuType(handlerType);
        keyProperty.setValue(property.keyCode);
        keyProperty.setKeyText(property.displayName);
        keyProperty.setKeyInfoText(property.displayName);
        keyProperty.setDrawables(property.drawables);
        keyProperty.setKeyCode(new int[]{0});
        keyProperty.setConsecutiveKey(false);
        keyProperty.setSystemInnerKey(true);
        keyProperty.setSource(0);
        keyProperty.setButtonType(0);
        keyProperty.setKeyMaps(convertKeyMaps(keyProperty.getKeyCode(), property.mappings));

        int groupFlags = 0;
        for (KeyDisplayInfo info : property.displayInfos) {
            updateDisplayInfo(keyProperty, property, info, keyCodesInfo);
            groupFlags |= info.groupType;
        }
        keyProperty.setGroupType(groupFlags);
        return keyProperty;
    }

    /**
     * Builds landscape and portrait display entries for one display group and stores them on the
     * key under that group's type. An empty rectInfos list throws at get(0).
     */
    private void updateDisplayInfo(EmuKeyProperties keyProperty, KeyProperty property, KeyDisplayInfo info, KeyCodesInfo keyCodesInfo) {
        TreeMap<Integer, EmuKeyPropertyDisplayInfo> displayInfos = new TreeMap<>();
        // index 0 holds the landscape values, index 1 the portrait values
        int[] modes = new int[]{Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT};
        if (info.rectInfos.size() < 2) {
            // The same RectInfo object is added to the parsed config's own list, so both
            // orientations share identical values.
            info.rectInfos.add(info.rectInfos.get(0));
        }

        for (int i = 0; i < modes.length; i++) {
            int mode = modes[i];
            RectInfo rect = info.rectInfos.get(i);
            EmuKeyPropertyDisplayInfo dpInfo = new EmuKeyPropertyDisplayInfo();
            dpInfo.setVisible(rect.visible);
            dpInfo.setCircleDeadZoneBoundType(true);
            // Each opts value is passed to setFlags as a position to switch on.
            if (info.opts != null) {
                for (int item : info.opts) {
                    dpInfo.setFlags(item, true);
                }
            }

            int groupType = info.groupType;
            // Uses the first default scale whose groupType matches, else the first default scale;
            // an empty defaultScale list throws here.
            ScaleInfo scale = keyCodesInfo.defaultScale.stream()
                    .filter(s -> s.groupType == groupType)
                    .findFirst()
                    .orElse(keyCodesInfo.defaultScale.get(0));

            //根据缩放基准值换算缩放值
            float widthScale = rect.width;
            float heightScale = rect.height;
            // A zero width or height means unset, and then both scales come from the default pair
            // for this orientation. For example, scaleInfos [[1.0, 1.0], [0.8, 0.8]] gives 0.8 by
            // 0.8 in portrait.
            if (widthScale == 0 || heightScale == 0) {
                widthScale = scale.scaleInfos.get(i)[0];
                heightScale = scale.scaleInfos.get(i)[1];
            }

            // single-pad layouts get extra padding for joystick and d-pad keys in landscape
            if ((mode == Configuration.ORIENTATION_LANDSCAPE)
                    && !keyCodesInfo.hasTwoPads
                    && (keyProperty.getButtonType() == 3
                    || keyProperty.getButtonType() == 2)) {
                dpInfo.setPadding(1.2f);
            }

            dpInfo.setBaseSize(scale.baseSize[i]);
            dpInfo.setUseMinWidth(scale.useMinWidth);
            dpInfo.setWidthScale(widthScale);
            dpInfo.setHeightScale(heightScale);

            // position holds x, then y. Horizontal alignment comes straight from the rect, while a
            // negative y gives vertical alignment 1 and any other y, including 0, gives 0.
            int alignmentX = rect.alignment;
            float startX = rect.position.get(0).floatValue();
            float startY = rect.position.get(1).floatValue();
            int alignmentY = (startY < 0) ? 1 : 0;
            dpInfo.setStartX(startX);
            dpInfo.setStartY(startY);
            dpInfo.setAlignmentX(alignmentX);
            dpInfo.setAlignmentY(alignmentY);
            // The TreeMap is keyed by orientation constant, so it iterates in the order of the
            // constants' numeric values, not in the order of the modes array.
            displayInfos.put(mode, dpInfo);
        }
        keyProperty.setDisplayInfo(info.groupType, displayInfos);
    }

    /**
     * For a non-button key, copies only the sizing fields of its own display info in defaultGroup:
     * base size, min-width flag, scales and padding. Position, alignment, visibility and flags are
     * dropped. For a button, builds the sizing fields fresh from the default scale whose groupType
     * matches, using index 0 for landscape and 1 for any other orientation.
     */
    public EmuKeyPropertyDisplayInfo getDefaultDisplayInfo(EmuKeyProperties keyProperty, int orientation, int groupType, int defaultGroup) {
        if (!keyProperty.isButton()) {
            EmuKeyPropertyDisplayInfo displayInfo = keyProperty.getDisplayInfo(defaultGroup, orientation);
            EmuKeyPropertyDisplayInfo newDisplayInfo = new EmuKeyPropertyDisplayInfo();
            newDisplayInfo.setBaseSize(displayInfo.getBaseSize());
            newDisplayInfo.setUseMinWidth(displayInfo.isUseMinWidth());
            newDisplayInfo.setWidthScale(displayInfo.getWidthScale());
            newDisplayInfo.setHeightScale(displayInfo.getHeightScale());
            newDisplayInfo.setPadding(displayInfo.getPadding());
            return newDisplayInfo;
        }

        int mode = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 0 : 1;
        ScaleInfo scale = keyCodesInfo.defaultScale.stream()
                .filter(s -> s.groupType == groupType)
                .findFirst()
                .orElse(null);
        float widthScale = scale.scaleInfos.get(mode)[0];
        float heightScale = scale.scaleInfos.get(mode)[1];

        EmuKeyPropertyDisplayInfo displayInfo = new EmuKeyPropertyDisplayInfo();
        displayInfo.setBaseSize(scale.baseSize[mode]);
        displayInfo.setUseMinWidth(scale.useMinWidth);
        displayInfo.setWidthScale(widthScale);
        displayInfo.setHeightScale(heightScale);
        return displayInfo;
    }

    /**
     * Used for every mapping whose YAML has no portMask array.
     */
    private long getDefaultPortMask() {
        return 0xF;
    }

    /**
     * Root of the YAML document: field names must match the YAML keys, and these defaults stay for
     * any key the file omits.
     */
    public static class KeyCodesInfo {
        public List<ScaleInfo> defaultScale = new ArrayList<>();
        public boolean enablePointerInput = false;
        public boolean hasTwoPads = false;
        public boolean changePad2Joystick = true;
        public List<GroupInfo> groupInfos = new ArrayList<>();
        public List<EmuKeyProperty> keyCodes = new ArrayList<>();
        public List<EmuMacroKeyProperty> macrosKeyCodes = new ArrayList<>();

    }

    /**
     * baseSize and scaleInfos are indexed by orientation, 0 for landscape and 1 for portrait, and
     * each scaleInfos entry is a width and height pair.
     */
    public static class ScaleInfo {
        public int groupType;
        public boolean useMinWidth;
        public float[] baseSize;
        public List<float[]> scaleInfos;
    }


    public static class GroupInfo {
        public int value;
        public String name;
    }

    public static class KeyProperty {
        public List<List<String>> drawables = new ArrayList<>();
        public List<KeyDisplayInfo> displayInfos = new ArrayList<>();
        public List<MappingInfo> mappings = new ArrayList<>();
    }

    public static class EmuKeyProperty extends KeyProperty {
        public int buttonType;
        public int source;
        public String name;
        public String displayName;
        public String infoText;
        public String extra;
        public List<Integer> keyCode;
    }

    /**
     * turboKey stays true when the YAML omits it; keyCode here is a string that becomes the
     * macro's value.
     */
    public static class EmuMacroKeyProperty extends KeyProperty {
        public String name;
        public String keyCode;
        public String displayName;
        public boolean turboKey = true;
    }

    /**
     * Each array is indexed by position in the owning key's key code list; value and portMask may
     * be absent.
     */
    public static class MappingInfo {
        public int eventType;
        public int[] eventId;
        public int[] portMask;
        public float[] value;
    }

    /**
     * groupType is both the key under which this display info is stored and a value ORed into the
     * key's group flags.
     */
    public static class KeyDisplayInfo {
        public int[] opts;
        public int groupType;
        public List<RectInfo> rectInfos = new ArrayList<>();
    }

    /**
     * A width or height of 0 means the default scale is used; position lists x, then y.
     */
    public static class RectInfo {
        public int alignment;
        public float width = 0f;
        public float height = 0f;
        public boolean visible = true;
        public List<Double> position = new ArrayList<>();
    }
}
