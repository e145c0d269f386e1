/*
 * Renders a JDI Value as plain maps, lists, strings, numbers and booleans that Jackson writes as
 * they are. Primitives give their Java value (a char a one-character string), a String its text,
 * an array {"@type","@id","length","elements"}, any other object {"@type","@id","fields"} with its
 * fields only while depth is above 0. In "readable" mode a boxed primitive gives its value. With
 * maskSensitive, a field whose name holds password, secret or token gives "***". A Counter bounds
 * how many values one rendering produces.
 */
package com.ixnorel.debug.json;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.LongValue;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StringReference;
import com.sun.jdi.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class JsonMapper {

    /** Version of the rendered shape, sent as "@version". */
    private static final int SNAPSHOT_VERSION = 1;

    private static final String MASK = "***";

    private static final String TRUNCATED = "<maxNodes reached>";

    private static final Set<String> BOXED = Set.of("java.lang.Integer", "java.lang.Long", "java.lang.Short",
            "java.lang.Byte", "java.lang.Character", "java.lang.Boolean", "java.lang.Float", "java.lang.Double");

    /** Counts rendered values up to a maximum. */
    public static final class Counter {
        private final int max;
        private int count;

        public Counter(int max) {
            this.max = max;
        }

        boolean take() {
            return count++ < max;
        }
    }

    private JsonMapper() {}

    public static int snapshotVersion() {
        return SNAPSHOT_VERSION;
    }

    public static Object toJson(Value value, int depth, int collectionLimit, Counter counter) {
        return toJson(value, RenderOptions.builder().depth(depth).collectionLimit(collectionLimit).build(), counter);
    }

    public static Object toJson(Value value, RenderOptions opts, Counter counter) {
        return render(value, opts, opts.depth(), counter);
    }

    private static Object render(Value v, RenderOptions opts, int depth, Counter counter) {
        if (!counter.take()) {
            return TRUNCATED;
        }
        if (v == null) {
            return null;
        }
        if (v instanceof BooleanValue b) return b.value();
        if (v instanceof ByteValue b) return b.value();
        if (v instanceof CharValue c) return String.valueOf(c.value());
        if (v instanceof ShortValue s) return s.value();
        if (v instanceof IntegerValue i) return i.value();
        if (v instanceof LongValue l) return l.value();
        if (v instanceof FloatValue f) return f.value();
        if (v instanceof DoubleValue d) return d.value();
        if (v instanceof StringReference s) {
            String text = s.value();
            return text.length() > opts.maxBytes() ? text.substring(0, opts.maxBytes()) : text;
        }
        if (!(v instanceof ObjectReference obj)) {
            return null; // void
        }
        String type = obj.referenceType().name();
        if ("readable".equals(opts.renderMode()) && BOXED.contains(type)) {
            return render(unbox(obj), opts, depth, counter);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("@type", type);
        out.put("@id", obj.uniqueID());
        if (obj instanceof ArrayReference arr) {
            int length = arr.length();
            out.put("length", length);
            List<Object> elements = new ArrayList<>();
            int n = Math.min(length, Math.max(opts.collectionLimit(), 0));
            if (n > 0) {
                for (Value e : arr.getValues(0, n)) {
                    elements.add(render(e, opts, depth - 1, counter));
                }
            }
            out.put("elements", elements);
        } else if (depth > 0) {
            Map<String, Object> fields = new LinkedHashMap<>();
            for (Field f : obj.referenceType().allFields()) {
                if (f.isStatic()) continue;
                fields.put(f.name(), opts.maskSensitive() && isSensitive(f.name())
                        ? MASK : render(obj.getValue(f), opts, depth - 1, counter));
            }
            out.put("fields", fields);
        }
        return out;
    }

    /** The primitive a boxed Integer, Long, Boolean, Character ... holds; any other value as it is. */
    public static Value unbox(Value v) {
        if (v instanceof ObjectReference o && BOXED.contains(o.referenceType().name())) {
            return o.getValue(o.referenceType().fieldByName("value"));
        }
        return v;
    }

    private static boolean isSensitive(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.contains("password") || n.contains("secret") || n.contains("token");
    }
}
