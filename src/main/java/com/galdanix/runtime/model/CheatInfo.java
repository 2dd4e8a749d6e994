/*
 * Models one game cheat as a name plus selectable CheatItem options, each holding code lines, and
 * the chosen option index. The array constructor puts an off entry "关闭" at index 0, so index 0
 * means no code is applied; the list constructor takes options as given. Java serialization keeps
 * only the name and items, since hash and selectIndex are transient.
 */
package com.galdanix.runtime.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheatInfo implements Serializable {
    private final String name;
    private final transient String hash;
    private final List<CheatItem> cheatItems;

    public CheatInfo(String name, String hash, CheatItem[] cheatItems, int selectIndex) {
        this.name = name;
        this.hash = hash;
        // Copies into a new ArrayList because Arrays.asList is fixed-size, and the add at index 0
        // below would throw on it.
        this.cheatItems = new ArrayList<>(Arrays.asList(cheatItems));
        // A cheat with exactly one option becomes an on/off toggle: that item is renamed "开启" and
        // then sits at index 1, after the off entry.
        if (this.cheatItems.size()==1) {
            cheatItems[0].setName("开启");
        }
        this.cheatItems.add(0, new CheatItem("关闭", new String[0]));
        this.selectIndex = selectIndex;
    }

    /**
     * Keeps the caller's list object and adds no off entry, so the list must already be complete.
     */
    public CheatInfo(String name, List<CheatItem> cheatItems, int selectIndex) {
        this.hash = "";
        this.name = name;
        this.selectIndex =selectIndex;
        this.cheatItems = cheatItems;
    }

    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }

    public List<CheatItem> getCheatItems() {
        return cheatItems;
    }

    /**
     * Its 0 initializer runs before any constructor body, so the constructor's value wins; after
     * Java deserialization it reads 0 and hash reads null.
     */
    private transient int selectIndex = 0;

    public int getSelectIndex() {
        return selectIndex;
    }

    public void setSelectIndex(int selectIndex){
        this.selectIndex = selectIndex;
    }

    public static class CheatItem implements Serializable {
        private String name;
        private final List<String> codes;

        public CheatItem(String name, String[] codes) {
            this.name = name;
            this.codes = new ArrayList<>(Arrays.asList(codes));
        }

        public CheatItem(String name) {
            this.name = name;
            this.codes = new ArrayList<>();
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<String> getCodes() {
            return codes;
        }

        /**
         * Joins codes with newlines: ["A","B"] gives "A\nB", and no codes give an empty string.
         */
        public String getDisplayCode(){
            StringBuilder sb = new StringBuilder();
            for (int i=0; i< codes.size(); i++){
                sb.append(codes.get(i));
                if (i != codes.size() -1) {
                    sb.append("\n");
                }
            }
            return sb.toString();
        }

        /**
         * Same join with "+": ["A","B"] gives "A+B".
         */
        public String getAppendCode() {
            StringBuilder sb = new StringBuilder();
            for (int i=0; i< codes.size(); i++){
                sb.append(codes.get(i));
                if (i != codes.size() -1) {
                    sb.append("+");
                }
            }
            return sb.toString();
        }
    }
}
