package es.calteto.android_tp_lib.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes a Date as text in pattern, which must be set first because SimpleDateFormat rejects a
 * null pattern.
 */
class GsonDateUtil$3 implements JsonSerializer<Date> {
    String pattern;

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null)
            return null;
        // A new formatter on each call, because SimpleDateFormat is not thread-safe.
        DateFormat df = new SimpleDateFormat(pattern);
        return new JsonPrimitive(df.format(src));
    }
}
