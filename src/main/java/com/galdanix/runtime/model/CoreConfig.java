package com.galdanix.runtime.model;

/**
 * One option of an emulator core, as the native ConfigManager hands it out for the core and game
 * it loaded (getCoreConfigs, loadDefaultCoreConfigs). value is the option's current value string,
 * the one passed to the core as an override.
 */
public class CoreConfig {

    /**
     * Kind of option; getType returns the ordinal. ACTION options hold no value to pass to the
     * core: they run something through ConfigManager.actionCoreConfigValue.
     */
    public enum CoreConfigType {
        CORE_CONFIG_TYPE_LIST,
        CORE_CONFIG_TYPE_BOOLEAN,
        CORE_CONFIG_TYPE_RANGE,
        CORE_CONFIG_TYPE_ACTION
    }

    /**
     * One selectable value of an option: the value string passed to the core and its display
     * text, which may be empty.
     */
    public static class ConfigValue {
        private final String value;
        private final String desc;

        public ConfigValue(String value, String desc) {
            this.value = value;
            this.desc = desc;
        }

        public String getValue() {
            return value;
        }

        public String getDesc() {
            return desc;
        }
    }

    private final String key;
    private final String name;
    private final String desc;
    /**
     * Group id; ConfigManager.getGroupName gives its title.
     */
    private final int group;
    private final int type;
    private final String value;
    private final ConfigValue[] values;

    public CoreConfig(String key, String name, String desc, int group, int type, String value, ConfigValue[] values) {
        this.key = key;
        this.name = name;
        this.desc = desc;
        this.group = group;
        this.type = type;
        this.value = value;
        this.values = values;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getGroup() {
        return group;
    }

    /**
     * Ordinal of a CoreConfigType.
     */
    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * The selectable values, never null.
     */
    public ConfigValue[] getValues() {
        return values != null ? values : new ConfigValue[0];
    }
}
