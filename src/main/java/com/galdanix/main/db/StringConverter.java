package com.galdanix.main.db;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Stores a list of strings (a game's screenshot and file URLs) in one TEXT column as a JSON array.
 * The two methods are inverse to each other, and null maps to null both ways.
 */
public class StringConverter {
    private static final Type LIST_OF_STRING = new TypeToken<List<String>>() {}.getType();
    private static final Gson gson = new Gson();

    /**
     * Text that is not a JSON array of strings reads back as null rather than failing the query.
     */
    @TypeConverter
    public List<String> stringToObject(String value) {
        if (value == null) {
            return null;
        }
        try {
            return gson.fromJson(value, LIST_OF_STRING);
        } catch (Exception e) {
            return null;
        }
    }

    @TypeConverter
    public String objectToString(List<String> list) {
        if (list == null) {
            return null;
        }
        return gson.toJson(list);
    }
}
