/*
 * Stand-in of the host platform's query filter: "=" and "in" (a collection or an array) on a
 * property, a dotted property walks references, a reference compares by its id, and values of
 * different types compare by their text, as a database column would.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 查询条件替身
 */
public class QFilter {

    private final String property;
    private final String compare;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * 行是否满足条件
     */
    public boolean matches(DynamicObject row) {
        Object actual = row.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        Collection<?> wanted;
        if ("in".equalsIgnoreCase(compare)) {
            wanted = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
        } else if ("=".equals(compare)) {
            wanted = Arrays.asList(value);
        } else {
            throw new UnsupportedOperationException("QFilter stand-in knows = and in, not " + compare);
        }
        boolean match = false;
        for (Object one : wanted) {
            match |= actual != null && one != null && String.valueOf(actual).equals(String.valueOf(one));
        }
        for (QFilter other : ands) {
            match &= other.matches(row);
        }
        return match;
    }
}
