/*
 * Holds one shared Gson instance for server messages. It writes byte arrays as Base64 strings and
 * reads them back, and it uses a library's date serializer and deserializer for Date fields.
 */
package com.calsara.wiu.bip.indra.comms.server;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import es.calteto.android_tp_lib.gson.GsonDateUtil;

import java.lang.reflect.Type;
import java.util.Date;

public class GsonHelper {
  /**
   * Because the byte[] adapter is registered as a hierarchy adapter, it handles any byte[] field.
   * The date serializer and deserializer are registered separately, each for one direction.
   */
  public static final Gson gson = new GsonBuilder()
          .registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
          .registerTypeAdapter(Date.class, GsonDateUtil.getDateSerializer())
          .registerTypeAdapter(Date.class, GsonDateUtil.getDateDeserializer())
          .create();


  /**
   * NO_WRAP keeps the Base64 text on one line; for example, bytes {1, 2, 3} become "AQID" and
   * decode back to the same three bytes.
   */
  static private class ByteArrayToBase64TypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
    @Override
    public byte[] deserialize(JsonElement json, Type typeOfT,
                              JsonDeserializationContext context) throws JsonParseException {
      return Base64.decode(json.getAsString(), Base64.NO_WRAP);
    }

    @Override
    public JsonElement serialize(byte[] bytes, Type typeOfT,
                                 JsonSerializationContext context) {
      // should return something like "ABCD" (without quotes)
      return new JsonPrimitive(Base64.encodeToString(bytes, Base64.NO_WRAP));
    }
  }
}
