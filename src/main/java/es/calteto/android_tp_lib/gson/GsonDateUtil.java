package es.calteto.android_tp_lib.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Gson adapters that carry a Date as its epoch-millisecond count, so a Date whose getTime() is
 * 1500 is written and read as 1500.
 */
public class GsonDateUtil {
    static JsonSerializer<Date> dateSerializer;
    static JsonDeserializer<Date> dateDeserializer;

    /**
     * Created on first call and the same instance is returned afterwards; getAsLong also accepts
     * numeric strings like "1500".
     */
    public static JsonDeserializer<Date> getDateDeserializer() {
        if (dateDeserializer == null)
            dateDeserializer = new JsonDeserializer<Date>() {
                @Override
                public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
                    return json == null ? null : new Date(json.getAsLong());
                }
            };

        return dateDeserializer;
    }

    /**
     * Created on first call and reused; a null Date produces no JSON element.
     */
    public static JsonSerializer<Date> getDateSerializer() {
        if (dateSerializer == null)
            dateSerializer = new JsonSerializer<Date>() {
                @Override
                public JsonElement serialize(Date src, Type type, JsonSerializationContext context) {
                    return src == null ? null : new JsonPrimitive(src.getTime());
                }
            };

        return dateSerializer;
    }
}
