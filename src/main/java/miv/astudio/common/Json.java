/*
 * Serializes configs and server messages with Gson, adding two adapters: a Clazz is written as its
 * value plus a class name, and a HashClass as one JSON object keyed by full class name. Both
 * adapters resolve names through renameClass before Class.forName and drop what no longer
 * resolves. toJsonPretty builds a tree with the compact Gson, masks security keys in place, then
 * prints the tree with the pretty Gson, which has the same adapters.
 */
package miv.astudio.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import miv.astudio.base.AppConfig;
import miv.astudio.modules.config.RootCfg;

/**
 * Gson for the configs and the server traffic. Clazz is stored as {"obj":{..},"name":"class"} and
 * read back as the named class; HashClass is stored as an object keyed by class name. Class names
 * of older configs are mapped through AppConfig.RENAMED_CONFIG_CLASS.
 */
public class Json {
    private static final String TAG = "Json";
    private static final String HIDDEN = "***";
    /**
     * Matched against object keys at every depth by hideSecurityValues.
     */
    private static final List<String> securityKeys = Arrays.asList(AppConfig.SECURITY_SETTINCGS_KEYS);

    /**
     * Both instances come from createBuilder, so compact and pretty output encode Clazz and
     * HashClass the same way.
     */
    private static final Gson gson = createBuilder().create();
    private static final Gson gsonPretty = createBuilder().setPrettyPrinting().create();

    private static GsonBuilder createBuilder() {
        // Hierarchy adapters also handle subclasses of Clazz and HashClass, not only the exact
        // classes.
        return new GsonBuilder()
                .registerTypeHierarchyAdapter(Clazz.class, new ClazzAdapter())
                .registerTypeHierarchyAdapter(HashClass.class, new HashClassAdapter());
    }

    public static Gson getGson() {
        return gson;
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * For display and the e-mailed report: values under AppConfig.SECURITY_SETTINCGS_KEYS are
     * replaced with "***".
     */
    public static String toJsonPretty(Object obj) {
        // A tree lets the mask be applied after serialization without touching obj itself.
        JsonElement tree = gson.toJsonTree(obj);
        hideSecurityValues(tree);
        return gsonPretty.toJson(tree);
    }

    /**
     * Throws on bad JSON.
     */
    public static RootCfg fromJsonTasks(String json) {
        return gson.fromJson(json, RootCfg.class);
    }

    public static HashMap<String, Object> fromJsonHash(String json) {
        // The anonymous TypeToken subclass carries the generic type; with Gson's default handling
        // of Object values, numbers come back as Double and nested objects as maps.
        return gson.fromJson(json, new TypeToken<HashMap<String, Object>>() {
        }.getType());
    }

    private static void hideSecurityValues(JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) {
                hideSecurityValues(e);
            }
        } else if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            // The "name" of a Clazz is its class name, not a user setting.
            boolean clazz = obj.has("obj") && obj.has("name");
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    // Only primitive values are masked; an object or array under a security key is
                    // walked instead, so its own keys decide.
                    if (securityKeys.contains(entry.getKey()) && !(clazz && entry.getKey().equals("name"))) {
                        entry.setValue(new JsonPrimitive(HIDDEN));
                    }
                } else {
                    hideSecurityValues(entry.getValue());
                }
            }
        }
    }

    /**
     * Maps the simple class name through the (old, new) pairs in order, so renames chain.
     */
    private static String renameClass(String name) {
        // dot is 0 when the name has no package, so the whole name is treated as the simple name
        // and the prefix is empty.
        int dot = name.lastIndexOf('.') + 1;
        String simpleName = name.substring(dot);
        String[] renamed = AppConfig.RENAMED_CONFIG_CLASS;
        // Example with pairs {"OldCfg","MidCfg","MidCfg","NewCfg"}: "com.x.OldCfg" becomes MidCfg
        // on the first pair, which the second pair then matches, giving "com.x.NewCfg"; the
        // package part is kept. The i + 1 bound skips a trailing unpaired entry.
        for (int i = 0; i + 1 < renamed.length; i += 2) {
            if (simpleName.equals(renamed[i])) {
                simpleName = renamed[i + 1];
            }
        }
        return name.substring(0, dot) + simpleName;
    }

    private static Class<?> findClass(String name) {
        try {
            return Class.forName(renameClass(name));
        } catch (ClassNotFoundException e) {
            L.e(TAG, "~class not found " + name);
            // Null is the signal both adapters use to skip a class that no longer exists.
            return null;
        }
    }

    private static class ClazzAdapter implements JsonSerializer<Clazz<?>>, JsonDeserializer<Clazz<?>> {
        @Override
        public JsonElement serialize(Clazz<?> src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            // Serialized with the runtime class, so the fields of a subclass are written and not
            // only those of the declared type.
            obj.add("obj", context.serialize(src.get(), src.get().getClass()));
            obj.addProperty("name", src.getName());
            return obj;
        }

        @Override
        public Clazz<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            Class<?> cls = findClass(obj.get("name").getAsString());
            // An unknown class makes the whole Clazz read as null instead of failing the parse.
            if (cls == null) return null;
            Object value = context.deserialize(obj.get("obj"), cls);
            return new Clazz<>(value);
        }
    }

    private static class HashClassAdapter implements JsonSerializer<HashClass>, JsonDeserializer<HashClass> {
        @Override
        public JsonElement serialize(HashClass src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            // Holds the same monitor as HashClass's synchronized get and put, so the map does not
            // change while it is written.
            synchronized (src) {
                for (Map.Entry<Class<?>, Object> entry : src.map.entrySet()) {
                    // The key is the full class name, and serializing with the key class writes
                    // the fields of that class.
                    obj.add(entry.getKey().getName(), context.serialize(entry.getValue(), entry.getKey()));
                }
            }
            return obj;
        }

        @Override
        public HashClass deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            HashClass hashClass = new HashClass();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                Class<?> cls = findClass(entry.getKey());
                // Entries whose class does not resolve are dropped, and the rest still load.
                if (cls != null) {
                    hashClass.put(cls, context.deserialize(entry.getValue(), cls));
                }
            }
            return hashClass;
        }
    }

    /**
     * One config object per class.
     */
    public static class HashClass {
        /**
         * Insertion order is kept, so entries are written in the order their classes were first
         * put.
         */
        private final Map<Class<?>, Object> map = new LinkedHashMap<>();

        public synchronized Object get(Class<?> cls) {
            return map.get(cls);
        }

        public void put(Object obj) {
            // Keyed by the runtime class; a second object of the same class replaces the first.
            put(obj.getClass(), obj);
        }

        public synchronized void put(Class<?> cls, Object obj) {
            map.put(cls, obj);
        }
    }
}
