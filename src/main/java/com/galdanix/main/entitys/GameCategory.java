package com.galdanix.main.entitys;

/**
 * A lobby entry from API.loadGameCenterType / loadGameCenterCategory: a game type or a category,
 * identified by Code and ordered by Sort.
 */
public class GameCategory {
    private int Code;
    private String Title;
    private String Icon;
    private int Sort;

    public int getCode() {
        return Code;
    }

    public String getTitle() {
        return Title;
    }

    public String getIcon() {
        return Icon;
    }

    public int getSort() {
        return Sort;
    }
}
