/*
 * Keeps a shared static table of floating menu entries keyed by command value, and lets callers
 * look up an entry by command or clear every entry's extra payload. The table and its items are
 * public and mutable, so a change made by one caller is seen by all.
 */
package com.galdanix.main.utils;

import com.galdanix.main.R;

import java.util.Map;
import java.util.TreeMap;

public class FloatMenuUtils {

    //key为固定值，与菜单项的指令值相同
    public static Map<Integer, FloatMenuItem> menuTable = new TreeMap<Integer, FloatMenuItem>() {{
        put(2, new FloatMenuItem<>(new int[]{R.mipmap.game_menu_icon}, "菜单", 2));
        put(4, new FloatMenuItem<>(new int[]{R.mipmap.game_menu_save_state}, "快速存档", 4));
        put(8, new FloatMenuItem<>(new int[]{R.mipmap.icon_game_screen_short}, "截图", 8));
        put(16, new FloatMenuItem<>(new int[]{R.mipmap.game_menu_load_state}, "快速读档", 16));
        put(32, new FloatMenuItem<>(new int[]{R.mipmap.game_speed_shutdown_icon, R.mipmap.game_speed_open_icon}, "加速:", 32, "x", null));
        put(128, new FloatMenuItem<>(new int[]{R.mipmap.game_fps_close_icon, R.mipmap.game_fps_icon}, "FPS:", 128, FloatMenuItem.ItemType.ON_OFF));
        put(256, new FloatMenuItem<>(new int[]{R.mipmap.game_menu_screen_layout}, "布局设置", 256));
        put(512, new FloatMenuItem<>(new int[]{R.mipmap.game_rollback_icon, R.mipmap.game_rollback_icon}, "倒带:", 512, FloatMenuItem.ItemType.ON_OFF));
        put(1024, new FloatMenuItem<>(new int[]{R.mipmap.icon_change_disc}, "换碟", 1024));
        put(2048, new FloatMenuItem<>(new int[]{R.mipmap.game_quick_setting}, "快捷设置", 2048));
        put(4096, new FloatMenuItem<>(new int[]{R.mipmap.game_menu_icon_card}, "插卡", 4096));
        put(8192, new FloatMenuItem<>(new int[]{R.mipmap.icon_port_change}, "输入端口", 8192));
        put(16384, new FloatMenuItem<>(new int[]{R.mipmap.icon_screen_swap}, "交换上下屏", 16384));
        put(32768, new FloatMenuItem<>(new int[]{R.mipmap.game_menu_dip_switch}, "DIP Switch", 32768));
        put(65536, new FloatMenuItem<>(new int[]{R.mipmap.game_menu_ips_patch}, "IPS补丁", 65536));
    }};

    //根据自定义的指令值找到对应的菜单信息
    public static FloatMenuItem<?> getFloatMenuByCmd(int cmd) {
        // Scans entries by item id rather than by key and returns the first match; a value with no
        // entry, such as 64, gives null.
        for(Map.Entry<Integer,FloatMenuItem> entry: menuTable.entrySet()){
            if(entry.getValue().id == cmd){
                return entry.getValue();
            }
        }

        return null;
    }

    //清空动态菜单项的扩展数据
    public static void clearExtra() {
        // Resets extra on every shared item, dropping any payload attached earlier.
        for(Map.Entry<Integer,FloatMenuItem> entry: menuTable.entrySet()){
            entry.getValue().extra = null;
        }
    }

}
