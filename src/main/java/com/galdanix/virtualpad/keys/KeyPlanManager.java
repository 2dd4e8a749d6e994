/*
 * Keeps the key plans of one emulator type and game in a process-wide singleton. It caches the
 * plan list and the current plan in memory and keeps the current plan id in MMKV under
 * current_<emuType>_<gameId>. init must run first, since it sets the DAO and the gameId that
 * getPlanList and getCurrent use; updateEmuType drops both caches. getCurrent resolves the current
 * plan from the stored id or by a fallback search, setCurrent and deletePlanItem may change it and
 * tell registered listeners, and obtainNewPlanItem and copyPlanItem insert new plans into the
 * database and the cached list. Database calls run on the caller's thread.
 */
package com.galdanix.virtualpad.keys;

import android.content.Context;
import android.util.SparseArray;

import com.galdanix.runtime.utils.MMKVUtils;
import com.galdanix.virtualpad.db.EmuControllerDao;
import com.galdanix.virtualpad.db.EmuControllerDatabase;
import com.galdanix.virtualpad.db.EmuKeyPlanDao;
import com.galdanix.virtualpad.db.EmuKeyProperties;
import com.galdanix.virtualpad.db.GameMacrosKeyProperties;
import com.galdanix.virtualpad.db.GameMacrosKyeDao;
import com.galdanix.virtualpad.db.KeyPlanItem;
import com.galdanix.virtualpad.db.OperationKeyDao;
import com.galdanix.virtualpad.db.OperationKeyProperties;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 按键布局管理器, 负责按键布局配置的创建/复制/删除
 */
public class KeyPlanManager {
    private static final String PREF_NAME = "key_plan_pref";
    private static final String PREF_KEY_PREFIX = "current_";
    /**
     * Cached plans for the current key; empty means not loaded yet. getPlanList returns this same
     * list object, so additions made by obtainNewPlanItem and copyPlanItem land in the cache.
     */
    private final List<KeyPlanItem> planListMap = new ArrayList<>();
    /**
     * Listeners keyed by a caller-chosen id; registering again with the same id replaces the
     * earlier listener.
     */
    private final SparseArray<OnKeyPlanChangeListener> keyPlanChangeListenerMap = new SparseArray<>();
    private static KeyPlanManager instance;
    private MMKV mmkv;
    /**
     * "-1" marks plans shared by every game of the emulator type, as set by the two-argument init
     * and by obtainDefaultPlanItem.
     */
    private String gameId;
    private String emuType;
    private Context mContext;
    private EmuKeyPlanDao emuKeyPlanDao;
    /**
     * Cached result of getCurrent; null forces the next getCurrent to resolve again.
     */
    private KeyPlanItem currentMap;

    private KeyPlanManager() {
        mmkv = MMKVUtils.MMKVWithName(PREF_NAME);
    }

    public void registerKeyPlanChangeListener(OnKeyPlanChangeListener listener, int listenerId) {
        keyPlanChangeListenerMap.put(listenerId, listener);
    }

    /**
     * Calls each listener synchronously in ascending id order, since SparseArray keeps its keys
     * sorted.
     */
    private void notifyKeyPlanChange(KeyPlanItem keyPlanItem) {
        for (int i = 0; i < keyPlanChangeListenerMap.size(); i++) {
            keyPlanChangeListenerMap.valueAt(i).onKeyPlanChange(keyPlanItem);
        }
    }

    /**
     * Creates the instance on the first call; later calls return the same one, with whatever init
     * last set.
     */
    public static KeyPlanManager getInstance() {
        if (instance == null) {
            instance = new KeyPlanManager();
        }
        return instance;
    }


    public void init(Context context, String emuType) {
        init(context, emuType, "-1");
    }

    /**
     * Keeps the application context, so the singleton holds no shorter-lived context.
     */
    public void init(Context context, String emuType, String gameId) {
        this.gameId = gameId;
        this.mContext = context.getApplicationContext();
        emuKeyPlanDao = EmuControllerDatabase.getInstance(mContext).getEmuKeyPlanDao();
        updateEmuType(emuType);
    }

    /**
     * A new emuType changes prefKey and the database query, so both caches are dropped; gameId is
     * kept.
     */
    public void updateEmuType(String emuType) {
        this.emuType = emuType;
        planListMap.clear();
        this.currentMap = null;
    }

    /**
     * E.g. emuType "fc" and gameId "-1" give "current_fc_-1", so each emulator and game pair has
     * its own stored plan id.
     */
    private String prefKey() {
        return PREF_KEY_PREFIX + emuType + "_" + gameId;
    }

    public KeyPlanItem getCurrent() {
        if (this.currentMap != null) {
            return this.currentMap;
        }
        List<KeyPlanItem> items = getPlanList();
        KeyPlanItem keyPlanItem = null;
        // -1 means no plan id has been saved.
        int keyPlanId = mmkv.getInt(prefKey(), -1);
        if (keyPlanId != -1) {
            for (KeyPlanItem item : items) {
                if (item.getId() == keyPlanId) {
                    keyPlanItem = item;
                    break;
                }
            }
        }
        // 如果缓存的按键布局不存在，则尝试查找一个可用的按键布局
        if (keyPlanItem == null) {
            // The search order is a non-default plan for the game, then a default plan for the
            // game, then a shared non-default plan, then a shared default plan. Ties go to the
            // first plan in sorted order.
            KeyPlanItem tempItem = null;
            for (KeyPlanItem item : items) {
                if ("-1".equals(item.getGameId())) {
                    continue;
                }
                if (!item.isDefault()) {
                    tempItem = item;
                    break;
                }
            }
            if (tempItem == null) {
                for (KeyPlanItem item : items) {
                    if ("-1".equals(item.getGameId())) {
                        continue;
                    }
                    if (item.isDefault()) {
                        tempItem = item;
                        break;
                    }
                }
            }
            if (tempItem == null) {
                for (KeyPlanItem item : items) {
                    if ("-1".equals(item.getGameId()) && !item.isDefault()) {
                        tempItem = item;
                        break;
                    }
                }
            }
            if (tempItem == null) {
                for (KeyPlanItem item : items) {
                    if ("-1".equals(item.getGameId()) && item.isDefault()) {
                        tempItem = item;
                        break;
                    }
                }
            }
            if (tempItem == null && !items.isEmpty()) {
                tempItem = items.get(0);
            }
            keyPlanItem = tempItem;
            if (keyPlanItem != null) {
                // The chosen fallback is stored, so the next resolve after a cache reset finds it
                // by id.
                mmkv.putInt(prefKey(), keyPlanItem.getId()).apply();
            }
        }
        // Flags are set by identity, so only the instance inside the cached list is marked
        // current.
        if (keyPlanItem != null) {
            for (KeyPlanItem item : items) {
                item.setCurrent(item == keyPlanItem);
            }
        }
        this.currentMap = keyPlanItem;
        return keyPlanItem;
    }

    /**
     * keyPlanItem must be non-null and should be an instance from getPlanList, since flags are
     * matched by identity. Listeners are told even when it was already current.
     */
    public void setCurrent(KeyPlanItem keyPlanItem) {
        mmkv.edit().putInt(prefKey(), keyPlanItem.getId()).apply();
        for (KeyPlanItem item : getPlanList()) {
            item.setCurrent(item == keyPlanItem);
        }
        this.currentMap = keyPlanItem;
        notifyKeyPlanChange(keyPlanItem);
    }

    /**
     * Loads once per key. An empty database result gets a default plan inserted and is read again,
     * so the list normally holds at least one plan. Sorting uses KeyPlanItem's own ordering.
     */
    public List<KeyPlanItem> getPlanList() {
        if (!planListMap.isEmpty()) {
            return planListMap;
        }
        List<KeyPlanItem> items = emuKeyPlanDao.getAll(emuType, gameId);
        if (items.isEmpty()) {
            emuKeyPlanDao.insert(obtainDefaultPlanItem());
            items = emuKeyPlanDao.getAll(emuType, gameId);
        }
        Collections.sort(items);
        planListMap.addAll(items);
        return planListMap;
    }

    /**
     * Finds the highest number among trimmed names made of the prefix, whitespace and digits, and
     * returns one more. E.g. "按键配置 2", " 按键配置 5 " and "My plan" give "按键配置 6", and no match at all
     * gives "按键配置 1".
     */
    private String generateUniqueAutoName(List<KeyPlanItem> items) {
        Pattern pattern = Pattern.compile("^" + java.util.regex.Pattern.quote("按键配置") + "\\s+(\\d+)$");
        int maxIndex = 0;
        for (KeyPlanItem item : items) {
            String nameStr = item.getName();
            if (nameStr == null) continue;
            nameStr = nameStr.trim();
            Matcher matcher = pattern.matcher(nameStr);
            if (matcher.matches()) {
                try {
                    String numStr = matcher.group(1);
                    // A digit run past int range, e.g. eleven nines, throws NumberFormatException,
                    // and that name is ignored.
                    int num = Integer.parseInt(numStr);
                    if (num > maxIndex) {
                        maxIndex = num;
                    }
                } catch (NumberFormatException e) {
                    //do nothing
                }
            }
        }
        return "按键配置" + " " + (maxIndex + 1);
    }

    /**
     * 创建新的按键布局
     */
    public void obtainNewPlanItem(boolean isDefault) {
        List<KeyPlanItem> items = getPlanList();
        KeyPlanItem keyPlanItem = new KeyPlanItem();
        keyPlanItem.setCurrent(false);
        keyPlanItem.setDefault(false);
        // isDefault only picks the shared gameId "-1"; the default flag itself stays false.
        keyPlanItem.setGameId(isDefault ? "-1" : gameId);
        keyPlanItem.setEmuType(emuType);
        keyPlanItem.setName(generateUniqueAutoName(items));
        // The returned row id is narrowed to int and stored so the item matches its row. The plan
        // is not made current, and listeners are not told.
        keyPlanItem.setId((int) (emuKeyPlanDao.insertAndReturnId(keyPlanItem)));
        items.add(keyPlanItem);
        Collections.sort(items);
    }

    /**
     * 从旧的按键布局复制一份, 并设置成新名字
     */
    public void copyPlanItem(KeyPlanItem oldItem, String newName, boolean isDefault) {
        List<KeyPlanItem> items = getPlanList();
        KeyPlanItem keyPlanItem = new KeyPlanItem();
        keyPlanItem.setCurrent(false);
        keyPlanItem.setDefault(false);
        // Group type and emu type come from oldItem, not from this manager's emuType. newName is
        // used as given, without the numbering that obtainNewPlanItem applies.
        keyPlanItem.setGroupType(oldItem.getGroupType());
        keyPlanItem.setGameId(isDefault ? "-1" : gameId);
        keyPlanItem.setName(newName);
        keyPlanItem.setEmuType(oldItem.getEmuType());
        keyPlanItem.setId((int) (emuKeyPlanDao.insertAndReturnId(keyPlanItem)));
        items.add(keyPlanItem);
        Collections.sort(items);
        EmuControllerDao emuControllerDao = EmuControllerDatabase.getInstance(mContext).getEmuControllerDao();
        GameMacrosKyeDao gameMacrosKyeDao = EmuControllerDatabase.getInstance(mContext).getGameMacrosKyePropertiesDao();
        OperationKeyDao operationKeyDao = EmuControllerDatabase.getInstance(mContext).getOperationKeyDao();
        // Rows of all three kinds are read from the old plan before any copy is written.
        List<EmuKeyProperties> oldKeyList = emuControllerDao.getAllKeys(oldItem.getId());
        List<GameMacrosKeyProperties> oldMacros = gameMacrosKyeDao.getAllKeys(oldItem.getId());
        List<OperationKeyProperties> operationKeyProperties = operationKeyDao.getAllKeys(oldItem.getId());
        if (!oldKeyList.isEmpty()) {
            oldKeyList.forEach(p -> {
                // Resetting id to 0 lets the insert assign a new id (operation keys turn 0 into
                // NULL), and planId points the copy at the new plan, so the old plan's rows stay
                // as they were.
                p.setId(0);
                p.setPlanId(keyPlanItem.getId());
            });
            emuControllerDao.addEmuKeyProperties(oldKeyList.toArray(new EmuKeyProperties[0]));
        }
        if (!oldMacros.isEmpty()) {
            oldMacros.forEach(p -> {
                p.setId(0);
                p.setPlanId(keyPlanItem.getId());
            });
            gameMacrosKyeDao.addEmuKeyProperties(oldMacros.toArray(new GameMacrosKeyProperties[0]));

        }
        if (!operationKeyProperties.isEmpty()) {
            operationKeyProperties.forEach(p -> {
                p.setId(0);
                p.setPlanId(keyPlanItem.getId());
            });
            operationKeyDao.add(operationKeyProperties.toArray(new OperationKeyProperties[0]));
        }
    }

    public void deletePlanItem(KeyPlanItem item) {
        // The row is deleted first, then the cached entry is removed, and only then is the stored
        // id compared.
        emuKeyPlanDao.delete(item);
        getPlanList().remove(item);
        // When another plan is stored as current, nothing else changes and no listener is told.
        int keyPlanId = mmkv.getInt(prefKey(), -1);
        // 删除了原来缓存的按键布局, 将自动使用其它布局进行override
        if (keyPlanId == item.getId()) {
            // Clearing the stored id and currentMap makes getCurrent run its fallback search and
            // store the result. If the last plan was deleted, the empty cache makes getPlanList
            // reload and insert a fresh default plan.
            mmkv.edit().remove(prefKey()).apply();
            this.currentMap = null;
            KeyPlanItem current = getCurrent();
            if (current != null) {
                notifyKeyPlanChange(current);
            }
        }
    }

    private KeyPlanItem obtainDefaultPlanItem() {
        KeyPlanItem keyPlanItem = new KeyPlanItem();
        keyPlanItem.setCurrent(false);
        keyPlanItem.setDefault(true);
        keyPlanItem.setGameId("-1");
        keyPlanItem.setEmuType(emuType);
        keyPlanItem.setName("default");
        // Only DOS gets group type 4; other types keep KeyPlanItem's initial group type.
        if (emuType.equals(HandlerTypeConstants.DOS)) {
            keyPlanItem.setGroupType(4);
        }
        return keyPlanItem;
    }

    /**
     * Called on the caller's thread from setCurrent, and from deletePlanItem when the stored
     * current plan is removed.
     */
    public interface OnKeyPlanChangeListener {
        void onKeyPlanChange(KeyPlanItem item);
    }
}
