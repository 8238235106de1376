/*
 * Gson adapters that write a Date as its epoch-millisecond number and read it back, plus two
 * nested adapters that use a text pattern instead. Each getter builds its adapter on the first
 * call and caches it in a static field, so later calls return the same instance. The pattern
 * adapters read their pattern field on every call, so it must be set before use.
 */
package es.calteto.android_tp_lib.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GsonDateUtil {
    /**
     * Both cached adapters are null until the matching getter first runs.
     */
    static JsonSerializer<Date> dateSerializer;
    static JsonDeserializer<Date> dateDeserializer;

    public static JsonDeserializer<Date> getDateDeserializer() {
        if (dateDeserializer == null)
            dateDeserializer = new JsonDeserializer<Date>() {
                @Override
                public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
                    // Reads the element as milliseconds since the epoch; for example, 1000 gives
                    // one second after the epoch.
                    return json == null ? null : new Date(json.getAsLong());
                }
            };

        return dateDeserializer;
    }

    public static JsonSerializer<Date> getDateSerializer() {
        if (dateSerializer == null)
            dateSerializer = new JsonSerializer<Date>() {
                @Override
                public JsonElement serialize(Date src, Type type, JsonSerializationContext context) {
                    // Writes getTime(), so the output round-trips through the deserializer above.
                    return src == null ? null : new JsonPrimitive(src.getTime());
                }
            };

        return dateSerializer;
    }

    /**
     * Writes a Date as text in pattern.
     */
    static class PatternDateSerializer implements JsonSerializer<Date> {
        String pattern;

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            if (src == null)
                return null;
            // A new SimpleDateFormat is made per call because the class holds mutable parsing
            // state; it uses the default time zone and locale.
            DateFormat df = new SimpleDateFormat(pattern);
            return new JsonPrimitive(df.format(src));
        }
    }

    /**
     * Reads a Date from text in pattern; it matches PatternDateSerializer only when both use the same
     * pattern.
     */
    static class PatternDateDeserializer implements JsonDeserializer<Date> {
        String pattern;

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            if (json == null)
                return null;

            String dateStr = json.getAsString();
            DateFormat df = new SimpleDateFormat(pattern);
            Date date = null;
            try{
                // Text that does not match the pattern prints the exception and returns null, so
                // the Gson parse does not fail.
                date = df.parse(dateStr);
            }
            catch(ParseException pe){
                pe.printStackTrace();
            }

            return date;
        }
    }
}
