// Stand-in of the host platform: value conversions shared by records, the store and queries.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class Values {

    private Values() {
    }

    public static boolean isEmptyId(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof Number) {
            return ((Number)v).longValue() == 0L;
        }
        return v.toString().trim().isEmpty() || "0".equals(v.toString().trim());
    }

    public static Object defaultOf(IDataEntityProperty p) {
        Class<?> t = p.getPropertyType();
        if (t == String.class) {
            return "";
        } else if (t == Long.class) {
            return 0L;
        } else if (t == Integer.class) {
            return 0;
        } else if (t == Boolean.class) {
            return Boolean.FALSE;
        } else if (t == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        return null;
    }

    /** A reference as stored: the record itself, or its id (a number, or text for text keys). */
    public static Object toRef(Object v, String entity) {
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        if (isEmptyId(v)) {
            return null;
        }
        if (entity != null && Meta.isTextPk(entity)) {
            return v.toString();
        }
        if (v instanceof Number) {
            return ((Number)v).longValue();
        }
        String s = v.toString().trim();
        return s.matches("-?\\d+") ? Long.valueOf(s) : s;
    }

    public static Object convert(Object v, IDataEntityProperty p) {
        Class<?> t = p.getPropertyType();
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString || v instanceof OrmLocaleValue) {
            v = v.toString();
        }
        if (t == String.class) {
            return v instanceof Date ? formatDate((Date)v) : v.toString();
        } else if (t == Long.class) {
            return toLong(v);
        } else if (t == Integer.class) {
            return (int)toLong(v);
        } else if (t == Boolean.class) {
            return toBoolean(v);
        } else if (t == BigDecimal.class) {
            return toDecimal(v);
        } else if (t == Date.class) {
            return toDate(v);
        }
        return v;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        } else if (v instanceof Number) {
            return ((Number)v).longValue();
        } else if (v instanceof DynamicObject) {
            return toLong(((DynamicObject)v).getPkValue());
        } else if (v instanceof Boolean) {
            return (Boolean)v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        } else if (v instanceof Boolean) {
            return (Boolean)v;
        } else if (v instanceof Number) {
            return ((Number)v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof BigDecimal) {
            return (BigDecimal)v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date)v;
        } else if (v instanceof Number) {
            return new Date(((Number)v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        } else if (s.chars().allMatch(Character::isDigit)) {
            return new Date(Long.parseLong(s));
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    public static String formatDate(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    /** Equality as a query compares: numbers by value, true with "1", a record by its id. */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject)a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject)b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (isNumber(a) && isNumber(b)) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean isNumber(Object v) {
        return v instanceof Number || v.toString().trim().matches("-?\\d+(\\.\\d+)?");
    }

    public static boolean in(Object v, Object list) {
        Collection<?> c = list instanceof Collection ? (Collection<?>)list
            : list instanceof Object[] ? java.util.Arrays.asList((Object[])list)
            : list instanceof long[] ? java.util.Arrays.stream((long[])list).boxed().collect(java.util.stream.Collectors.toList())
            : java.util.Collections.singletonList(list);
        for (Object o : c) {
            if (compare(v, o) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Whole numbers as Long, through maps and collections too, in place: the host's ids are longs past the int range, the stand-in's are small. */
    @SuppressWarnings("unchecked")
    public static Object longs(Object v) {
        if (v instanceof Map) {
            ((Map<Object, Object>)v).replaceAll((k, x) -> longs(x));
        } else if (v instanceof List) {
            ((List<Object>)v).replaceAll(Values::longs);
        } else if (v instanceof Collection) {
            List<Object> items = new ArrayList<>((Collection<Object>)v);
            ((Collection<Object>)v).clear();
            items.forEach(i -> ((Collection<Object>)v).add(longs(i)));
        }
        return v instanceof Integer ? Long.valueOf((Integer)v) : v;
    }
}
