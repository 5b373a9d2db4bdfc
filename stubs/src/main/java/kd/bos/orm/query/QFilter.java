// Stand-in of the host platform's API (not the real platform): a filter over dotted property
// paths, evaluated in memory against the store's rows (see kd.bos.host.Query).
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.host.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every property path this filter and its nested filters read. */
    public List<String> paths() {
        List<String> p = new ArrayList<>();
        p.add(property);
        for (Object[] n : nests) {
            p.addAll(((QFilter) n[1]).paths());
        }
        return p;
    }

    /** Evaluates the filter, left to right over its and/or chain, with paths read by resolver. */
    public boolean test(Function<String, Object> resolver) {
        boolean r = testSelf(resolver);
        for (Object[] n : nests) {
            boolean o = ((QFilter) n[1]).test(resolver);
            r = "and".equals(n[0]) ? r && o : r || o;
        }
        return r;
    }

    private boolean testSelf(Function<String, Object> resolver) {
        if ("1".equals(property) && value != null) {
            return Values.same(1, value);
        }
        Object actual = resolver.apply(property);
        switch (cp) {
            case "=":
                return actual != null && Values.same(actual, value);
            // A null or missing value passes != and <> here. A SQL comparison with NULL, as the
            // platform runs against its database, would drop that row instead.
            case "!=":
            case "<>":
                return !(actual != null && Values.same(actual, value));
            case ">":
                return actual != null && Values.compare(actual, value) > 0;
            case ">=":
                return actual != null && Values.compare(actual, value) >= 0;
            case "<":
                return actual != null && Values.compare(actual, value) < 0;
            case "<=":
                return actual != null && Values.compare(actual, value) <= 0;
            case "in":
                return in(actual);
            // Here a null value passes not in, but SQL's NOT IN leaves out rows whose column is
            // NULL.
            case "not in":
                return !in(actual);
            case "like":
                return actual != null && like(Values.str(actual), String.valueOf(value));
            case "not like":
                return actual == null || !like(Values.str(actual), String.valueOf(value));
            case "is null":
                return actual == null || "".equals(Values.str(actual));
            case "is not null":
                return actual != null && !"".equals(Values.str(actual));
            default:
                throw new IllegalArgumentException("unknown comparison " + cp);
        }
    }

    private boolean in(Object actual) {
        if (actual == null) {
            return false;
        }
        for (Object v : items(value)) {
            if (Values.same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return s.matches(re.toString());
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nests) {
            b.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return b.toString();
    }
}
