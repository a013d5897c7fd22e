package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in of the host platform: calls a service of another application. It knows the one call the
 * code makes, isc/iscb/ISCDataCopyService.push(schemeCode, List&lt;Map&gt;), for the scheme that writes
 * export declarations.
 */
public class DispatchServiceHelper {
    private static final String EXPORT_DECLARATION_SCHEME = "KD_ExportDeclarationUpdate(IERP-IERP)";
    private static final String EXPORT_DECLARATION = "tdm_export_declaration";

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        if ("isc".equals(cloud) && "iscb".equals(app) && "ISCDataCopyService".equals(service) && "push".equals(method)
                && params.length == 2 && EXPORT_DECLARATION_SCHEME.equals(params[0]) && params[1] instanceof List) {
            return pushExportDeclarations((List<Map<String, Object>>) params[1]);
        }
        // Any other call throws here, while the platform dispatches to whatever service that cloud
        // and app register.
        throw new KDBizException("unknown service " + cloud + "/" + app + "/" + service + "." + method);
    }

    /**
     * Writes each map as an export declaration, updating the stored one with the same billno. Keys
     * that the schema does not hold are skipped; a list of maps (or one map) fills an entry.
     */
    private static Map<String, Object> pushExportDeclarations(List<Map<String, Object>> list) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> data : list) {
            DynamicObject bill = null;
            Object billno = data.get("billno");
            if (billno != null) {
                bill = BusinessDataServiceHelper.loadSingle(EXPORT_DECLARATION,
                        new QFilter[]{new QFilter("billno", "=", billno)});
            }
            if (bill == null) {
                bill = BusinessDataServiceHelper.newDynamicObject(EXPORT_DECLARATION);
            }
            fill(bill, data);
            // The map is saved straight into the in-memory store; no integration scheme or field
            // mapping runs as on the platform.
            SaveServiceHelper.save(new DynamicObject[]{bill});
            ids.add(bill.getPkValue());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("ids", ids);
        return result;
    }

    private static void fill(DynamicObject object, Map<String, Object> data) {
        DynamicObjectType type = object.getDynamicObjectType();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            DynamicProperty property = type.getProperty(entry.getKey());
            if (property == null || "id".equals(property.getName())) {
                continue;
            }
            if ("entry".equals(property.getKind())) {
                Object value = entry.getValue();
                List<?> rows = value instanceof List ? (List<?>) value
                        : value instanceof Map ? Collections.singletonList(value) : Collections.emptyList();
                DynamicObjectCollection collection = object.getDynamicObjectCollection(property.getName());
                collection.clear();
                for (Object row : rows) {
                    if (row instanceof Map) {
                        fill(collection.addNew(), (Map<String, Object>) row);
                    }
                }
            } else {
                object.set(property.getName(), entry.getValue());
            }
        }
    }
}
