package kd.taxc.tdm.business;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Records for the tests, made and saved as the host would: newDynamicObject, set, save. */
public final class TestData {
    private TestData() {
    }

    /** A new record of the entity with the given field/value pairs, not saved. */
    public static DynamicObject record(String entity, Object... fieldValues) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), fieldValues);
    }

    /** A new record of the entity with the given field/value pairs, saved. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject record = record(entity, fieldValues);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** A new row of the owner's entry with the given field/value pairs. */
    public static DynamicObject row(DynamicObject owner, String entry, Object... fieldValues) {
        return fill(owner.getDynamicObjectCollection(entry).addNew(), fieldValues);
    }

    private static DynamicObject fill(DynamicObject object, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return object;
    }

    /** yyyy-MM-dd, yyyy-MM-dd HH:mm:ss */
    public static Date date(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
