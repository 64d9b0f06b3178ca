// Stands in for the host platform's QFilter; holds only the members this project calls.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A condition on a property path, joined left to right with and/or. A path walks references,
 * entries and mulbasedata rows; through a collection it holds when any row matches.
 */
public class QFilter {
    public static final String equals = QCP.equals;
    public static final String in = QCP.in;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[] { "and", filter });
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        joined.add(new Object[] { "or", new QFilter(property, cp, value) });
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** Whether the record passes this filter and the ones joined to it. */
    public boolean test(DynamicObject obj) {
        boolean result = testOwn(obj);
        for (Object[] join : joined) {
            QFilter other = (QFilter) join[1];
            result = "and".equals(join[0]) ? result && other.test(obj) : result || other.test(obj);
        }
        return result;
    }

    private boolean testOwn(DynamicObject obj) {
        List<String> actual = new ArrayList<>();
        collect(obj, property, actual);
        for (String one : actual) {
            switch (cp.toLowerCase()) {
                case "=":
                    if (one.equals(DynamicProperty.normalizeValue(value)))
                        return true;
                    break;
                case "!=":
                    if (!one.equals(DynamicProperty.normalizeValue(value)))
                        return true;
                    break;
                case "in":
                    if (expected().contains(one))
                        return true;
                    break;
                case "like":
                    String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q");
                    if (one.matches(regex))
                        return true;
                    break;
                default:
                    // Only =, !=, in and like are handled here, and any other compare throws,
                    // while the platform's QFilter also takes other compares such as like's
                    // neighbours in QCP.
                    throw new IllegalArgumentException("unsupported compare " + cp);
            }
        }
        return false;
    }

    private Set<String> expected() {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        Set<String> set = new HashSet<>();
        for (Object one : values)
            set.add(DynamicProperty.normalizeValue(one));
        return set;
    }

    /** Normalized values at the path; a collection on the way gives one per row. */
    private static void collect(DynamicObject obj, String path, List<String> out) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        DynamicProperty property = obj.getDataEntityType().getProperty(head);
        if (property == null && head.endsWith("_id") && rest == null) {
            out.add(DynamicProperty.normalizeValue(obj.get(head)));
            return;
        }
        if (property == null)
            throw new IllegalArgumentException("entity " + obj.getDataEntityType().getName() + " has no property " + head);
        if (rest == null) {
            out.add(property.normalize(obj.get(head)));
        } else if (property.isCollection()) {
            for (DynamicObject row : (DynamicObjectCollection) obj.get(head))
                collect(row, rest, out);
        } else if ("id".equals(rest) && property.isReference()) {
            out.add(DynamicProperty.normalizeValue(obj.get(head + "_id")));
        } else {
            DynamicObject ref = (DynamicObject) obj.get(head);
            if (ref != null)
                collect(ref, rest, out);
        }
    }
}
