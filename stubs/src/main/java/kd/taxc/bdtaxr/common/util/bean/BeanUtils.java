package kd.taxc.bdtaxr.common.util.bean;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Stand-in of the tax base library: turns records into export rows (DTOs). */
public class BeanUtils {

    /**
     * One instance of the named BaseRowModel subclass per row; each field declared by the class
     * takes the row's field of the same name, converted to the field's type (dates as yyyy-MM-dd
     * for text fields). Fields the row does not have stay unset. The 2nd and 4th arguments are
     * not used.
     */
    public static List<? extends BaseRowModel> dynamicToDto(String dtoClassName, Object unused,
                                                            DynamicObjectCollection rows, Object unused2) {
        List<BaseRowModel> dtos = new ArrayList<>(rows.size());
        try {
            Class<?> dtoClass = Class.forName(dtoClassName);
            for (DynamicObject row : rows) {
                BaseRowModel dto = (BaseRowModel) dtoClass.getDeclaredConstructor().newInstance();
                for (Field field : dtoClass.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
                            || row.getDynamicObjectType().getProperty(field.getName()) == null) {
                        continue;
                    }
                    field.setAccessible(true);
                    field.set(dto, convert(row, field.getName(), field.getType()));
                }
                dtos.add(dto);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot fill " + dtoClassName, e);
        }
        return dtos;
    }

    private static Object convert(DynamicObject row, String name, Class<?> type) {
        if (type == String.class) {
            Object value = row.get(name);
            return value instanceof Date ? DateUtils.format((Date) value) : row.getString(name);
        }
        if (type == int.class || type == Integer.class) {
            return row.getInt(name);
        }
        if (type == long.class || type == Long.class) {
            return row.getLong(name);
        }
        if (type == BigDecimal.class) {
            return row.getBigDecimal(name);
        }
        if (type == Date.class) {
            return row.getDate(name);
        }
        if (type == boolean.class || type == Boolean.class) {
            return row.getBoolean(name);
        }
        return row.get(name);
    }
}
