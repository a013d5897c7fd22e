package kd.taxc.bdtaxr.common.util.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in of the tax base library: application parameters, stored per app, key and org in bos_app_param. */
public class SystemParamUtil {

    /** The stored value, as a Boolean when it is true or false; null when none is stored. */
    public static Object getAppParameter(String app, String key, Long orgId) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_app_param", "value", new QFilter[]{
                new QFilter("app", "=", app), new QFilter("key", "=", key), new QFilter("org", "=", orgId)});
        if (row == null) {
            return null;
        }
        String value = row.getString("value");
        return "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value;
    }
}
