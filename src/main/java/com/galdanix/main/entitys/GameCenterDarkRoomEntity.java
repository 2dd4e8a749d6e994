/*
 * Plain holder of an end time string and an integer type.
 */
package com.galdanix.main.entitys;

public class GameCenterDarkRoomEntity {
    public String EndTime;
    public int Type;
}
