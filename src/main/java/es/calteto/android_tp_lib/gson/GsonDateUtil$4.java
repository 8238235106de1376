package es.calteto.android_tp_lib.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads a Date from text in pattern; it matches GsonDateUtil$3 only when both use the same
 * pattern.
 */
class GsonDateUtil$4 implements JsonDeserializer<Date> {
    String pattern;

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null)
            return null;

        String dateStr = json.getAsString();
        DateFormat df = new SimpleDateFormat(pattern);
        Date date = null;
        // Text that does not match pattern returns null instead of throwing, so callers must
        // handle a null Date.
        try{
            date = df.parse(dateStr);
        }
        catch(ParseException pe){
            pe.printStackTrace();
        }

        return date;
    }
}
