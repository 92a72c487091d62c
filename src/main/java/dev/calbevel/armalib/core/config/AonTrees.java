package dev.calbevel.armalib.core.config;

import dev.calbevel.aon.Tag;
import dev.calbevel.aon.tags.BigDecimalTag;
import dev.calbevel.aon.tags.BigIntegerTag;
import dev.calbevel.aon.tags.BooleanTag;
import dev.calbevel.aon.tags.ByteTag;
import dev.calbevel.aon.tags.DataTag;
import dev.calbevel.aon.tags.DoubleTag;
import dev.calbevel.aon.tags.FloatTag;
import dev.calbevel.aon.tags.IntTag;
import dev.calbevel.aon.tags.ListTag;
import dev.calbevel.aon.tags.LongTag;
import dev.calbevel.aon.tags.ShortTag;
import dev.calbevel.aon.tags.StringTag;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversions between the AON tags and the maps and lists a {@link ConfigSpec} stores. Values
 * come back in their natural Java types, so reading a setting never unwraps a tag.
 */
public final class AonTrees {

    private AonTrees() {}

    /** A compound's entries as a tree, in the file's order. */
    public static Map<String, Object> toTree(DataTag tag) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Tag> entry : tag.entrySet()) {
            out.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return out;
    }

    /** A tag's plain value: nested compounds as {@link Map}s, lists as {@link List}s. */
    public static Object toPlain(Tag tag) {
        if (tag instanceof DataTag data) {
            return toTree(data);
        }
        if (tag instanceof ListTag<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object item : list) {
                out.add(toPlain((Tag) item));
            }
            return out;
        }
        if (tag instanceof BooleanTag b) {
            return b.value();
        }
        if (tag instanceof StringTag s) {
            return s.value();
        }
        if (tag instanceof ByteTag t) {
            return t.getValue();
        }
        if (tag instanceof ShortTag t) {
            return t.getValue();
        }
        if (tag instanceof IntTag t) {
            return t.getValue();
        }
        if (tag instanceof LongTag t) {
            return t.getValue();
        }
        if (tag instanceof FloatTag t) {
            return t.getValue();
        }
        if (tag instanceof DoubleTag t) {
            return t.getValue();
        }
        if (tag instanceof BigIntegerTag t) {
            return t.getValue();
        }
        if (tag instanceof BigDecimalTag t) {
            return t.getValue();
        }
        return tag.getValue();
    }

    /**
     * A tree as a compound, the reverse of {@link #toTree}. Tags already there pass through, so a
     * value can be stored exactly as it must appear.
     *
     * @throws IllegalArgumentException if a leaf is neither a Java value nor a tag
     */
    public static DataTag toTag(Map<String, Object> tree) {
        DataTag out = new DataTag();
        for (Map.Entry<String, Object> entry : tree.entrySet()) {
            out.set(entry.getKey(), toTag(entry.getValue()));
        }
        return out;
    }

    private static Tag toTag(Object value) {
        if (value instanceof Map<?, ?> map) {
            return toTag((Map<String, Object>) map);
        }
        if (value instanceof List<?> list) {
            ListTag<Tag> out = new ListTag<>();
            for (Object item : list) {
                out.addTag(toTag(item));
            }
            return out;
        }
        if (value instanceof Boolean b) {
            return new BooleanTag(b);
        }
        if (value instanceof String s) {
            return new StringTag(s);
        }
        if (value instanceof Integer i) {
            return new IntTag(i);
        }
        if (value instanceof Long l) {
            return new LongTag(l);
        }
        if (value instanceof Double d) {
            return new DoubleTag(d);
        }
        if (value instanceof Float f) {
            return new FloatTag(f);
        }
        if (value instanceof Short s) {
            return new ShortTag(s);
        }
        if (value instanceof Byte b) {
            return new ByteTag(b);
        }
        if (value instanceof BigInteger b) {
            return new BigIntegerTag(b);
        }
        if (value instanceof BigDecimal b) {
            return new BigDecimalTag(b);
        }
        if (value instanceof Tag tag) {
            return tag;
        }
        throw new IllegalArgumentException("no AON tag for "
                + (value == null ? "null" : value.getClass().getName()));
    }
}
