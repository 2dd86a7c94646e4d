/*
 * Wraps one Gson instance set up with a custom FieldNamingStrategy, so every read and write
 * through fromJson, toJson or serialize maps fields to keys the same way.
 */
package sensors;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

/**
 * Maps objects to and from JSON. Keys come from JsonField (name, else value) or SerializedField,
 * else the field name.
 */
public class JsonParser {

    private static final FieldNamingStrategy NAMES = new FieldNamingStrategy() {
        @Override
        public String translateName(Field f) {
            JsonField jsonField = f.getAnnotation(JsonField.class);
            if (jsonField != null) {
                return !jsonField.name().isEmpty() ? jsonField.name()
                        : !jsonField.value().isEmpty() ? jsonField.value() : f.getName();
            }
            SerializedField serializedField = f.getAnnotation(SerializedField.class);
            return serializedField != null ? serializedField.name() : f.getName();
        }
    };

    private final Gson gson = new GsonBuilder().setFieldNamingStrategy(NAMES).create();

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    /**
     * The Type overload serves generic targets, such as a list type, that a Class cannot describe.
     */
    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public String serialize(Object object) {
        return toJson(object);
    }
}
