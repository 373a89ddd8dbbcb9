// Stand-in for Cloud Firestore (com.google.firebase.firestore): not Google's library. Collections
// and documents live in memory, one store per running Application (so each Robolectric test starts
// empty). Writes complete at once; snapshot listeners hear of them on the main looper.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private final FirebaseApp app;
    /** collection path -> document id -> fields */
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    final List<Query.Listener> listeners = new CopyOnWriteArrayList<>();
    final Handler main = new Handler(Looper.getMainLooper());

    private FirebaseFirestore(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseFirestore getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseFirestore(app);
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized Map<String, Map<String, Object>> documents(String collectionPath) {
        Map<String, Map<String, Object>> docs = collections.get(collectionPath);
        return docs == null ? new HashMap<>() : new HashMap<>(docs);
    }

    void write(String collectionPath, String id, Map<String, Object> fields) {
        synchronized (this) {
            Map<String, Map<String, Object>> docs = collections.get(collectionPath);
            if (docs == null) collections.put(collectionPath, docs = new HashMap<>());
            docs.put(id, Collections.unmodifiableMap(fields));
        }
        for (Query.Listener listener : listeners) {
            if (listener.query.path.equals(collectionPath)) main.post(listener::refresh);
        }
    }

    /** A written value as Firestore keeps it: whole numbers as Long, Date as Timestamp, enums by
     *  name, objects as maps of their bean properties and public fields. */
    static Object encode(Object value) {
        // Nesting depth is not limited here, unlike the library, which throws once nesting passes
        // 500 levels.
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long
                || value instanceof Double || value instanceof Timestamp || value instanceof DocumentReference) return value;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Date) return new Timestamp((Date) value);
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            // Keys of any type are turned into strings here, while the library rejects maps whose
            // keys are not strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(String.valueOf(e.getKey()), encode(e.getValue()));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) value) list.add(encode(o));
            return list;
        }
        // Object arrays become lists here. The library refuses arrays and asks for lists instead.
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Object[]) value) list.add(encode(o));
            return list;
        }
        // Properties are gathered without the library's annotations, such as @Exclude,
        // @PropertyName, @ServerTimestamp or @DocumentId.
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            for (Method m : value.getClass().getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length > 0 || m.getDeclaringClass() == Object.class) continue;
                String name = m.getName();
                String property = name.startsWith("get") && name.length() > 3 ? name.substring(3)
                        : name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class ? name.substring(2) : null;
                if (property != null) map.put(propertyName(property), encode(m.invoke(value)));
            }
            for (Field f : value.getClass().getFields()) {
                // Transient fields are written here too, while the library leaves them out.
                if (!Modifier.isStatic(f.getModifiers())) map.put(propertyName(f.getName()), encode(f.get(value)));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not serialize object of type " + value.getClass().getName(), e);
        }
        return map;
    }

    /** "SenderID" -> "senderID", "URL" -> "url": the leading capitals are lowered. */
    private static String propertyName(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }
}
