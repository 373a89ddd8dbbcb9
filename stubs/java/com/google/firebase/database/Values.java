// Stand-in for Firebase Realtime Database (com.google.firebase.database): not Google's library.
// Paths, and the conversions between the app's values and the stored tree: maps, lists, strings,
// numbers (whole ones as Long, others as Double), booleans, enums by name, and the app's own
// classes by their public getters and fields, read back through setters or fields.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

final class Values {
    private Values() {}

    /** Child order: keys that are 32-bit integers first, by value, then the rest as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer ia = index(a), ib = index(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private static Integer index(String key) {
        if (key.isEmpty() || key.length() > 11 || !key.matches("-?(0|[1-9][0-9]*)")) return null;
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    // ---- paths: "a/b/c", "" for the root ----

    static String join(String path, String more) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : more.split("/")) {
            if (segment.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return joined.toString();
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** Whether path is inner or equal to outer. */
    static boolean within(String path, String outer) {
        return outer.isEmpty() || path.equals(outer) || path.startsWith(outer + "/");
    }

    static Object at(Object node, String path) {
        for (String segment : segments(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object node) {
        return (Map<String, Object>) node;
    }

    /** The tree with value put at segments[i..]: new maps along the path, empty ones dropped. */
    static Object replace(Object node, String[] segments, int i, Object value) {
        if (i == segments.length) return value;
        TreeMap<String, Object> copy = node instanceof SortedMap ? new TreeMap<>(map(node)) : new TreeMap<>(KEYS);
        Object child = replace(copy.get(segments[i]), segments, i + 1, value);
        if (child == null) copy.remove(segments[i]);
        else copy.put(segments[i], child);
        return copy.isEmpty() ? null : copy;
    }

    // ---- app value -> tree ----

    static Object toTree(Object value) {
        return toTree(value, 0);
    }

    private static Object toTree(Object value, int depth) {
        if (depth > 500) throw new DatabaseException("Exceeded maximum depth of 500, which likely indicates there's an object cycle");
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) return number((Number) value);
        if (value instanceof Enum) return ((Enum<?>) value).name();
        TreeMap<String, Object> tree = new TreeMap<>(KEYS);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) throw new DatabaseException("Maps with non-string keys are not supported");
                put(tree, (String) e.getKey(), toTree(e.getValue(), depth + 1));
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object element : (Collection<?>) value) put(tree, String.valueOf(i++), toTree(element, depth + 1));
        } else if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        } else {
            Map<String, Object> properties = properties(value);
            if (properties.isEmpty()) throw new DatabaseException("No properties to serialize found on class " + value.getClass().getName());
            for (Map.Entry<String, Object> e : properties.entrySet()) put(tree, e.getKey(), toTree(e.getValue(), depth + 1));
        }
        return tree.isEmpty() ? null : tree;
    }

    private static void put(TreeMap<String, Object> tree, String key, Object value) {
        if (value != null) tree.put(key, value);
    }

    private static Object number(Number n) {
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) return n.longValue();
        double d = n.doubleValue();
        if (d == Math.rint(d) && Math.abs(d) < 9.0e15) return (long) d;
        return d;
    }

    /** Public getters (getX, isX for booleans) and public fields of an app object. */
    private static Map<String, Object> properties(Object bean) {
        // Getters and fields are taken without regard to the @Exclude and @PropertyName
        // annotations, which the library honours when it chooses and names properties.
        Map<String, Object> properties = new TreeMap<>();
        try {
            for (Method m : bean.getClass().getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class) continue;
                String name = m.getName(), property = null;
                if (name.startsWith("get") && name.length() > 3 && m.getReturnType() != void.class) property = name.substring(3);
                else if (name.startsWith("is") && name.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) property = name.substring(2);
                if (property == null) continue;
                m.setAccessible(true);
                // Only the first letter is lowered here, so getURL gives the key uRL. The library
                // lowers every leading capital and gives url.
                properties.put(Character.toLowerCase(property.charAt(0)) + property.substring(1), m.invoke(bean));
            }
            for (Field f : bean.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
                f.setAccessible(true);
                properties.put(f.getName(), f.get(bean));
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DatabaseException("Failed to serialize " + bean.getClass().getName() + ": " + e, e);
        }
        return properties;
    }

    // ---- tree -> plain values: HashMap, ArrayList (for keys 0..n that are mostly present) ----

    static Object toJava(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> tree = map(node);
        if (isList(tree)) {
            ArrayList<Object> list = new ArrayList<>();
            for (Map.Entry<String, Object> e : tree.entrySet()) {
                int i = Integer.parseInt(e.getKey());
                while (list.size() < i) list.add(null);
                list.add(toJava(e.getValue()));
            }
            return list;
        }
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> e : tree.entrySet()) result.put(e.getKey(), toJava(e.getValue()));
        return result;
    }

    private static boolean isList(Map<String, Object> tree) {
        int max = -1;
        for (String key : tree.keySet()) {
            Integer i = index(key);
            if (i == null || i < 0) return false;
            max = Math.max(max, i);
        }
        return max < 2 * tree.size();
    }

    // ---- tree -> a requested type ----

    static Object convert(Object node, Type type) {
        if (node == null) return null;
        Class<?> raw = raw(type);
        if (raw == Object.class) return toJava(node);
        if (raw == String.class) {
            if (node instanceof String) return node;
        } else if (raw == Boolean.class || raw == boolean.class) {
            if (node instanceof Boolean) return node;
        } else if (Number.class.isAssignableFrom(box(raw))) {
            if (node instanceof Number) return toNumber((Number) node, box(raw));
        } else if (raw.isEnum()) {
            if (node instanceof String) {
                for (Object constant : raw.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals(node)) return constant;
                }
                throw new DatabaseException("Could not find enum value of " + raw.getName() + " for value \"" + node + "\"");
            }
        } else if (Map.class.isAssignableFrom(raw)) {
            if (node instanceof Map) {
                Map<String, Object> result = newInstance(raw.isInterface() ? HashMap.class : raw);
                Type valueType = argument(type, 1);
                for (Map.Entry<String, Object> e : map(node).entrySet()) result.put(e.getKey(), convert(e.getValue(), valueType));
                return result;
            }
        } else if (Collection.class.isAssignableFrom(raw)) {
            if (node instanceof Map) {
                Collection<Object> result = newInstance(raw.isInterface() ? ArrayList.class : raw);
                Type elementType = argument(type, 0);
                boolean list = isList(map(node));
                int next = 0;
                for (Map.Entry<String, Object> e : map(node).entrySet()) {
                    for (int i = list ? Integer.parseInt(e.getKey()) : next; next < i; next++) result.add(null);
                    result.add(convert(e.getValue(), elementType));
                    next++;
                }
                return result;
            }
        } else if (node instanceof Map) {
            return toBean(map(node), raw);
        }
        throw new DatabaseException("Can't convert object of type " + node.getClass().getName() + " to type " + raw.getName());
    }

    private static Object toNumber(Number n, Class<?> type) {
        if (type == Long.class) return n.longValue();
        if (type == Double.class) return n.doubleValue();
        if (type == Float.class) return n.floatValue();
        long value = n.longValue();
        if (type == Integer.class && value == (int) value) return (int) value;
        if (type == Short.class && value == (short) value) return (short) value;
        if (type == Byte.class && value == (byte) value) return (byte) value;
        throw new DatabaseException("Numeric value out of range for " + type.getName() + ": " + n);
    }

    private static Object toBean(Map<String, Object> tree, Class<?> type) {
        Object bean = newInstance(type);
        try {
            for (Map.Entry<String, Object> e : tree.entrySet()) {
                Method setter = setter(type, e.getKey());
                if (setter != null) {
                    Object value = convert(e.getValue(), setter.getGenericParameterTypes()[0]);
                    if (value != null || !setter.getParameterTypes()[0].isPrimitive()) setter.invoke(bean, value);
                    continue;
                }
                Field field = field(type, e.getKey());
                if (field == null) continue; // not a property of the class: left out, as Firebase does
                Object value = convert(e.getValue(), field.getGenericType());
                if (value != null || !field.getType().isPrimitive()) field.set(bean, value);
            }
        } catch (ReflectiveOperationException ex) {
            throw new DatabaseException("Failed to set a property of " + type.getName() + ": " + ex, ex);
        }
        return bean;
    }

    private static Method setter(Class<?> type, String property) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers()) && m.getName().equalsIgnoreCase("set" + property)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String property) {
        Field loose = null;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (f.getName().equals(property)) loose = f;
                else if (loose == null && (f.getName().equalsIgnoreCase(property) || f.getName().equalsIgnoreCase("is" + property))) loose = f;
            }
        }
        if (loose != null) loose.setAccessible(true);
        return loose;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (T) constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not create " + type.getName() + ": " + e, e);
        }
    }

    private static Class<?> raw(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        if (type instanceof WildcardType) return raw(((WildcardType) type).getUpperBounds()[0]);
        return Object.class;
    }

    private static Type argument(Type type, int i) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (i < arguments.length) return arguments[i];
        }
        return Object.class;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == long.class) return Long.class;
        if (c == int.class) return Integer.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return c;
    }
}
