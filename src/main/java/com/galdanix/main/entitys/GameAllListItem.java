/*
 * A list row for a multi-type adapter: getItemType returns the type fixed in the constructor. It
 * carries a list of games that starts empty and is replaced as a whole reference by setData.
 */
package com.galdanix.main.entitys;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.List;

public class GameAllListItem implements MultiItemEntity {

    private List<GameInfo> mData = new ArrayList<>();

    public GameAllListItem(int type){
        this.type = type;
    }

    public List<GameInfo> getData() {
        return mData;
    }

    public void setData(List<GameInfo> data) {
        this.mData = data;
    }

    private int type;

    @Override
    public int getItemType() {
        return this.type;
    }
}
