// Part of the host platform's stand-in (not the real platform): value conversions and comparisons
// as the host's data layer makes them.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Values {
    private Values() {
    }

    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    public static String str(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public static long toLong(Object v) {
        v = plain(v);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        v = plain(v);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBool(Object v) {
        v = plain(v);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        v = plain(v);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** Compares two values as the database would: numbers as numbers, dates as dates, else as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (NumberFormatException e) {
                return str(a).compareTo(str(b));
            }
        }
        return str(a).compareTo(str(b));
    }

    /** An id that names no object: none, 0 or empty. */
    public static boolean noId(Object id) {
        return id == null || (id instanceof Number ? ((Number) id).longValue() == 0L : "".equals(str(id)));
    }

    public static boolean same(Object a, Object b) {
        return compare(a, b) == 0;
    }
}
