/*
 * Holds one floating menu entry: its icon resources, label, command id, indicator state and kind,
 * plus an optional typed payload.
 */
package com.galdanix.main.utils;

public class FloatMenuItem<T> {
    public int[] res;
    public String name;
    public String stuff_b;
    public String stuff_f;
    public int id;
    public int status;//按钮当前指示状态
    public T extra; //可选，用于菜单内部扩展
    public ItemType type; //可选，未指定时为普通菜单项

    /**
     * Plain entry of kind NORMAL; status starts at 0, as in every constructor.
     */
    public FloatMenuItem(int[] res, String name, int id) {
        this.res = res;
        this.name = name;
        this.id = id;
        this.status = 0;
        this.type = ItemType.NORMAL;
    }

    //4个参数的构造函数，type可以指定
    public FloatMenuItem(int[] res, String name, int id, ItemType type) {
        this.res = res;
        this.name = name;
        this.status = 0;
        this.type = type;
        this.id = id;
    }

    //5个参数的构造函数，给Range类型的菜单项使用
    public FloatMenuItem(int[] res, String name, int id, String stuff_f, String stuff_b) {
        this.res = res;
        this.name = name;
        this.id = id;
        this.status = 0;
        this.stuff_f = stuff_f;
        this.stuff_b = stuff_b;
        // This constructor fixes the kind to RANGE, whatever text values are given.
        this.type = ItemType.RANGE;
    }

    public enum ItemType {
        //开关类型item，第一个图是off状态，第二个图是on状态
        ON_OFF,

        //步进类型
        RANGE,

        //普通类型
        NORMAL
    }
}
