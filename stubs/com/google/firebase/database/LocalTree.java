// Part of the Firebase Realtime Database stand-in: the in-process tree all references share. Nodes are sorted maps;
// leaves are String, Long, Double or Boolean, as the real database gives them back.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class LocalTree {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static Object root;
    private static long lastPushTime;
    private static long pushCount;

    private LocalTree() { }

    static String join(String path, String child) {
        String joined = path.isEmpty() ? child : path + "/" + child;
        return joined.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    static String lastSegment(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** A key that sorts after every key pushed before it: the time, then a running count. */
    static synchronized String pushKey() {
        lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
        // The last twelve characters are a running count, where Firebase fills them with random
        // characters.
        return encode(lastPushTime, 8) + encode(pushCount++, 12);
    }

    private static String encode(long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value % 64));
            value /= 64;
        }
        return new String(chars);
    }

    /** Sets the value at the path; null removes it. Empty nodes do not stay. */
    static synchronized void write(String path, Object value) {
        String[] segments = path.isEmpty() ? new String[0] : path.split("/");
        root = set(root, segments, 0, toStored(value));
    }

    @SuppressWarnings("unchecked")
    private static Object set(Object node, String[] segments, int index, Object stored) {
        if (index == segments.length) {
            return stored;
        }
        if (stored == null && !(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>();
        Object child = set(map.get(segments[index]), segments, index + 1, stored);
        if (child == null) {
            map.remove(segments[index]);
        } else {
            map.put(segments[index], child);
        }
        return map.isEmpty() ? null : map;
    }

    /** A copy of the value at the path, null where there is none. */
    static synchronized Object read(String path) {
        Object node = root;
        for (String segment : path.isEmpty() ? new String[0] : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return copy(node);
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copy = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            copy.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    /** The first or last children by key, for limit queries (0: no limit). */
    static Object limit(Object value, int first, int last) {
        if (!(value instanceof Map) || (first == 0 && last == 0)) {
            return value;
        }
        List<Map.Entry<String, Object>> entries = children(value);
        int to = first > 0 ? Math.min(first, entries.size()) : entries.size();
        int from = last > 0 ? Math.max(0, to - last) : 0;
        Map<String, Object> limited = new TreeMap<>();
        for (Map.Entry<String, Object> entry : entries.subList(from, to)) {
            limited.put(entry.getKey(), entry.getValue());
        }
        return limited.isEmpty() ? null : limited;
    }

    @SuppressWarnings("unchecked")
    static List<Map.Entry<String, Object>> children(Object value) {
        if (!(value instanceof Map)) {
            return Collections.emptyList();
        }
        return new ArrayList<>(((Map<String, Object>) value).entrySet());
    }

    /** Values as the tree keeps them: whole numbers as Long, others as Double, beans as maps of their getters. */
    private static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        // A whole Double such as 2.0 stays a Double here, while Firebase gives whole numbers back
        // as Long.
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Map<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys of any type are turned into strings, where Firebase's mapper refuses maps
                // whose keys are not strings.
                putStored(map, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            // Only public no-argument getters count, so a List is read through its getters like
            // any bean instead of becoming children keyed 0, 1, 2; public fields, @Exclude and
            // @PropertyName, which Firebase's mapper honours, are ignored.
            for (Method method : value.getClass().getMethods()) {
                String name = method.getName();
                if (method.getParameterCount() > 0 || method.getDeclaringClass() == Object.class
                        || Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                if (name.startsWith("get") && name.length() > 3) {
                    putStored(map, propertyName(name.substring(3)), invoke(method, value));
                } else if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) {
                    putStored(map, propertyName(name.substring(2)), invoke(method, value));
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putStored(Map<String, Object> map, String key, Object value) {
        Object stored = toStored(value);
        if (stored != null) {
            map.put(key, stored);
        }
    }

    private static String propertyName(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /** getValue(Class): the value as the type, a map through the type's setters. */
    static <T> T toObject(Object value, Class<T> type) {
        return value == null ? null : type.cast(convert(value, type));
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object value, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return ((Number) value).floatValue();
        }
        if (type == boolean.class) {
            return (Boolean) value;
        }
        if (type.isInstance(value) || !(value instanceof Map)) {
            return type.cast(value);
        }
        try {
            Object bean = type.getDeclaredConstructor().newInstance();
            Map<String, Object> map = (Map<String, Object>) value;
            for (Method method : type.getMethods()) {
                String name = method.getName();
                if (name.startsWith("set") && name.length() > 3 && method.getParameterCount() == 1) {
                    Object property = map.get(propertyName(name.substring(3)));
                    if (property != null) {
                        method.invoke(bean, convert(property, method.getParameterTypes()[0]));
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make a " + type.getName() + " from the stored value", e);
        }
    }

    private static Object invoke(Method getter, Object bean) {
        try {
            return getter.invoke(bean);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + getter.getName() + " of " + bean.getClass().getName(), e);
        }
    }
}
