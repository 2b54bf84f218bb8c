package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * Stand-in for a Firebase Realtime Database snapshot: the JSON value at one path of the tree that
 * FirebaseDatabase in this folder serves. An absent path holds null.
 */
public class DataSnapshot {
    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    /** Strings, booleans and numbers (Long when whole, else Double) come back as Firebase gives them. */
    public Object getValue() {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                double number = primitive.getAsDouble();
                return number == Math.rint(number) ? (Object) primitive.getAsLong() : (Object) number;
            }
            return primitive.getAsString();
        }
        return new Gson().fromJson(value, Object.class);
    }

    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : new Gson().fromJson(value, valueType);
    }
}
