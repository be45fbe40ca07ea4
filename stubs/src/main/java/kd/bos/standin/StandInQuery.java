/*
 * 宿主平台（kd.bos）的替身：在 StandInHost 的记录上执行查询。选择或条件中出现分录字段时每个分录行一行；
 * 点号路径沿引用取值，引用取其主键，多语言文本取当前语言的文本。
 */
package kd.bos.standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;

public final class StandInQuery {

    private StandInQuery() {
    }

    /**
     * 查询为平铺的行，列名即选择字段
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        Set<String> fields = new LinkedHashSet<>();
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        // 排序字段未选择时也放入行中，排在选择字段之后
        if (orderBy != null) {
            for (String part : orderBy.split(",")) {
                if (!part.trim().isEmpty()) {
                    fields.add(part.trim().split("\\s+")[0]);
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        fields.forEach(field -> rowType.addProperty(new DynamicSimpleProperty(field, Object.class)));
        List<String> paths = new ArrayList<>(fields);
        collectPaths(filters, paths);
        String entry = entryOf(entityName, paths);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject record : StandInHost.records(entityName)) {
            for (DynamicObject entryRow : entryRows(record, entry)) {
                if (matches(record, entry, entryRow, filters)) {
                    DynamicObject row = rows.addNew();
                    fields.forEach(field -> row.set(field, value(record, entry, entryRow, field)));
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(comparator(orderBy));
        }
        return rows;
    }

    /**
     * 满足条件的记录（条件中的分录字段有一行满足即可）
     */
    public static List<DynamicObject> load(String entityName, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        collectPaths(filters, paths);
        String entry = entryOf(entityName, paths);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : StandInHost.records(entityName)) {
            if (entryRows(record, entry).stream().anyMatch(row -> matches(record, entry, row, filters))) {
                result.add(record);
            }
        }
        return result;
    }

    private static void collectPaths(QFilter[] filters, List<String> paths) {
        if (filters == null) {
            return;
        }
        for (QFilter filter : filters) {
            if (filter != null) {
                paths.add(filter.getProperty());
                for (Object[] nest : filter.getNests()) {
                    collectPaths(new QFilter[] {(QFilter) nest[1]}, paths);
                }
            }
        }
    }

    private static String entryOf(String entityName, List<String> paths) {
        DynamicObjectType type = StandInHost.getEntityType(entityName);
        for (String path : paths) {
            String first = path.split("\\.")[0];
            if (type.getProperty(first) instanceof DynamicCollectionProperty) {
                return first;
            }
        }
        return null;
    }

    private static List<DynamicObject> entryRows(DynamicObject record, String entry) {
        if (entry == null) {
            return Collections.singletonList(null);
        }
        return record.getDynamicObjectCollection(entry);
    }

    private static Object value(DynamicObject record, String entry, DynamicObject entryRow, String path) {
        String[] names = path.split("\\.");
        int start = names[0].equals(entry) ? 1 : 0;
        Object current = start == 1 ? entryRow : record;
        for (int i = start; i < names.length && current != null; i++) {
            current = ((DynamicObject) current).get(names[i]);
        }
        if (current instanceof DynamicObject) {
            return ((DynamicObject) current).getPkValue();
        }
        return current instanceof LocaleString ? ((LocaleString) current).getLocaleValue() : current;
    }

    private static boolean matches(DynamicObject record, String entry, DynamicObject entryRow, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !matches(record, entry, entryRow, filter)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject record, String entry, DynamicObject entryRow, QFilter filter) {
        String property = filter.getProperty();
        Object left = property.matches("\\d+") ? property : value(record, entry, entryRow, property);
        boolean result = compare(left, filter.getCP(), filter.getValue());
        for (Object[] nest : filter.getNests()) {
            boolean next = matches(record, entry, entryRow, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static boolean compare(Object left, String cp, Object right) {
        switch (cp.trim().toLowerCase()) {
            case "=":
                return same(left, right);
            case "in":
                return values(right).stream().anyMatch(item -> same(left, item));
            case "like":
                // Only % is a wildcard here; in the SQL LIKE that the platform's query runs, _
                // also matches any single character, while here it matches only itself.
                String regex = Arrays.stream(String.valueOf(right).split("%", -1)).map(Pattern::quote)
                        .reduce((a, b) -> a + ".*" + b).orElse("");
                return left != null && Pattern.compile(regex, Pattern.DOTALL).matcher(text(left)).matches();
            default:
                throw new IllegalArgumentException("Unsupported compare type: " + cp);
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            return items;
        }
        return Collections.singletonList(value);
    }

    private static boolean same(Object left, Object right) {
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
        }
        if (right instanceof DynamicObject) {
            right = ((DynamicObject) right).getPkValue();
        }
        if (left == null || right == null) {
            return left == right;
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        }
        return text(left).equals(text(right));
    }

    private static String text(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : String.valueOf(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(row -> (Comparable) row.get(words[0]),
                    Comparator.nullsFirst((x, y) -> x instanceof Number && y instanceof Number
                            ? new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()))
                            : x.getClass() == y.getClass() ? x.compareTo(y) : text(x).compareTo(text(y))));
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1])
                    ? next.reversed() : next);
        }
        return comparator;
    }
}
