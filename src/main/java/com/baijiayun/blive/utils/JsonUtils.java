/*
 * Builds one shared Gson instance at class load. It writes NaN and infinite numbers instead of
 * rejecting them. Four BLiveDef types are written as a single JSON primitive taken from one of
 * their getters, not as Gson's default object form. Callers read the public gson field directly.
 */
package com.baijiayun.blive.utils;

import com.baijiayun.blive.context.BLiveDef;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class JsonUtils {
    private static final String TAG = JsonUtils.class.getSimpleName();

    /**
     * Assigned once in the static block, but public and non-final, so reassigning it changes the
     * configuration for every caller.
     */
    public static Gson gson;

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Without this, Gson throws when asked to serialize a NaN or infinite float or double.
        gsonBuilder.serializeSpecialFloatingPointValues();
        // registerTypeAdapter binds to the exact class only, and only serializers are added, so
        // reading these types back still uses Gson's default handling.
        gsonBuilder.registerTypeAdapter(BLiveDef.BLiveLayoutMode.class, new BLiveLayoutModeSerializer());
        gsonBuilder.registerTypeAdapter(BLiveDef.BLiveRoleType.class, new BLiveRoleTypeSerializer());
        gsonBuilder.registerTypeAdapter(BLiveDef.BLiveFitMode.class, new BLiveFitModeSerializer());
        gsonBuilder.registerTypeAdapter(BLiveDef.BLiveResolution.class, new BLiveResolutionSerializer());
        gson = gsonBuilder.create();
    }

    private static class BLiveLayoutModeSerializer implements JsonSerializer<BLiveDef.BLiveLayoutMode> {
        @Override
        public JsonElement serialize(BLiveDef.BLiveLayoutMode src, Type typeOfSrc, JsonSerializationContext context) {
           // The whole object collapses to the getLayout() value, so any other fields of the
           // source are absent from the JSON.
           return new JsonPrimitive(src.getLayout());
        }
    }

    private static class BLiveRoleTypeSerializer implements JsonSerializer<BLiveDef.BLiveRoleType> {
        @Override
        public JsonElement serialize(BLiveDef.BLiveRoleType src, Type typeOfSrc, JsonSerializationContext context) {
           return new JsonPrimitive(src.getType());
        }
    }

    private static class BLiveFitModeSerializer implements JsonSerializer<BLiveDef.BLiveFitMode> {
        @Override
        public JsonElement serialize(BLiveDef.BLiveFitMode src, Type typeOfSrc, JsonSerializationContext context) {
           return new JsonPrimitive(src.getMode());
        }
    }

    private static class BLiveResolutionSerializer implements JsonSerializer<BLiveDef.BLiveResolution> {
        @Override
        public JsonElement serialize(BLiveDef.BLiveResolution src, Type typeOfSrc, JsonSerializationContext context) {
           return new JsonPrimitive(src.getType());
        }
    }
}
