// Stand-in for the Mapbox Maps SDK for Android's Expression
// (com.mapbox.mapboxsdk.style.expressions.Expression): holds a style expression as JSON and gives it
// back as the nested Object[] form that layers take.
package com.mapbox.mapboxsdk.style.expressions;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class Expression {

    private final JsonElement json;

    private Expression(JsonElement json) {
        this.json = json;
    }

    /**
     * An expression from its JSON text, e.g. ["==", ["get", "level"], 0].
     */
    @NonNull
    public static Expression raw(@NonNull String expression) {
        return new Expression(JsonParser.parseString(expression));
    }

    /**
     * Arrays become Object[], strings String, numbers Number, booleans Boolean, null null; objects
     * stay JSON.
     */
    @NonNull
    public Object[] toArray() {
        return (Object[]) toValue(json);
    }

    private static Object toValue(JsonElement element) {
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            Object[] values = new Object[array.size()];
            for (int i = 0; i < array.size(); i++) {
                values[i] = toValue(array.get(i));
            }
            return values;
        }
        if (element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) return primitive.getAsBoolean();
            if (primitive.isNumber()) return primitive.getAsNumber();
            return primitive.getAsString();
        }
        return element;
    }
}
