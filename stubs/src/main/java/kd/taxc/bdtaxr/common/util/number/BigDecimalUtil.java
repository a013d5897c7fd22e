package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Stand-in of the tax base library: arithmetic on BigDecimal, int, long, double or numeric text. */
public class BigDecimalUtil {

    /** The sum of the values; nulls are left out. */
    public static BigDecimal addObjects(Object... values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object value : values) {
            BigDecimal number = toBigDecimal(value);
            if (number != null) {
                sum = sum.add(number);
            }
        }
        return sum;
    }

    /** a / b at the scale, HALF_UP; null when b is null or zero. A null a counts as zero. */
    public static BigDecimal divideObject(Object a, Object b, int scale) {
        BigDecimal divisor = toBigDecimal(b);
        if (divisor == null || divisor.signum() == 0) {
            return null;
        }
        return orZero(toBigDecimal(a)).divide(divisor, scale, RoundingMode.HALF_UP);
    }

    /** a * b at the scale, HALF_UP. A null counts as zero. */
    public static BigDecimal multiplyObject(Object a, Object b, int scale) {
        return orZero(toBigDecimal(a)).multiply(orZero(toBigDecimal(b))).setScale(scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal orZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }
}
