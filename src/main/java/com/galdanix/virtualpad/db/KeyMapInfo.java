/*
 * Holds one key mapping entry: event id, event type, port mask and name. Its two static converters
 * turn arrays of KeyMapInfo lists into JSON text and back with one shared Gson instance, so Room
 * can keep them in a single string column.
 */
package com.galdanix.virtualpad.db;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class KeyMapInfo {
    private int eventId ;
    private int eventType ;
    private long portMask ;
    private String name ;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public long getPortMask() {
        return portMask;
    }

    public void setPortMask(long portMask) {
        this.portMask = portMask;
    }

    /**
     * The generic array type is captured once in a TypeToken, because a class literal cannot carry
     * the List<KeyMapInfo>[] element type that Gson needs to parse.
     */
    private static  final Type arrayOfListOfKeyMapInfo = new TypeToken<List<KeyMapInfo>[]>(){}.getType();
    private static final Gson gson = new Gson();

    @TypeConverter
    public static List<KeyMapInfo>[] fromString(String value) {
        // Null maps to null in both directions, so a NULL column stays null on the entity.
        if (value == null) {
            return null;
        }
        return gson.fromJson(value, arrayOfListOfKeyMapInfo);
    }
    @TypeConverter
    public static String fromIntArray(List<KeyMapInfo>[] list) {
        if (list == null) {
            return null;
        }
        return gson.toJson(list);
    }

}
