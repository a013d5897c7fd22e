/*
 * Resolves codes from declaration data into internal base-data ids for currency, tax organization,
 * customer, unit of measure, supervision mode and HS goods code. Each lookup is a static,
 * stateless query keyed by a number or code, so the methods can be called in any order. When
 * nothing matches, getCurrency returns null, the other single-code lookups return 0L, and the
 * batch organization lookup returns an empty map.
 */
package kd.taxc.tdm.business.integration.function.bgd;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.tdm.business.integration.exportdeclaration.ExternalSupplierEnum;

public class BgdHelper {
    public static Long getCurrency(String code) {
        QFilter f = new QFilter("number", "=", code);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bd_currency", "id", new QFilter[]{f});
        // If several currencies share the number, only the first loaded row is used.
        if (dyns.length > 0) {
            return dyns[0].getLong("id");
        } else {
            return null;
        }
    }

    public static Long getOrg(String code) {
        // A failed service call and an empty result both yield 0L; otherwise the first returned id
        // is used.
        TaxResult<List<Long>> ids = TaxcOrgDataServiceHelper.queryTaxcOrgIdByUnifiedsocialcode(Collections.singletonList(code));
        if (ids.isSuccess()) {
            if (ids.getData().size()==0) {
                return 0L;
            }
            else {
                return ids.getData().get(0);
            }
        } else {
            return 0L;
        }
    }

    public static Map<Object, Object> getOrgCodeIdMap(Collection<Object> codes) {
        // Codes are converted with toString before the query. The map is keyed by unified social
        // credit code with the org id as value, and the merge function keeps the first id when two
        // records share a code. A failed call or no data gives a new empty HashMap.
        TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByUnifiedsocialcode(codes.stream().map(Object::toString).collect(Collectors.toList()));
        if (taxResult.isSuccess()) {
            if (CollectionUtils.isEmpty(taxResult.getData())) {
                return new HashMap<>();
            } else {
                return taxResult.getData()
                        .stream()
                        .collect(Collectors.toMap(k -> k.getString("unifiedsocialcode"), v -> v.getLong("org.id"), (v1, v2) -> v1));
            }
        } else {
            return new HashMap<>();
        }
    }

    public static Long getCustomer(String code) {
        QFilter f = new QFilter("number", "=", code);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bd_customer", "id", new QFilter[]{f});
        if (dyns.length > 0) {
            return dyns[0].getLong("id");
        } else {
            return 0L;
        }
    }

    public static Long getUnit(ExternalSupplierEnum supplier, String code) {
        QFilter f = new QFilter("jldwnumber", "=", code);
        // The match is narrowed by both unit number and supplier code, so one unit number can
        // resolve to different units for different suppliers.
        f.and("suppliernumber", "=", supplier.getCode());
        DynamicObject[] dyns = BusinessDataServiceHelper.load("tdm_setting_jldw", "unitfield.id", new QFilter[]{f});
        if (dyns.length > 0) {
            return dyns[0].getLong("unitfield.id");
        } else {
            return 0L;
        }
    }

    public static Long getSupervision(String code) {
        QFilter f = new QFilter("number", "=", code);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bastax_supervision", "id", new QFilter[]{f});
        if (dyns.length > 0) {
            return dyns[0].getLong("id");
        } else {
            return 0L;
        }
    }

    public static Long getGoods(Date sbrq, String code) {
        QFilter f = new QFilter("number", "=", code);
        // Several HS code rows may share one number with different validity periods, so their
        // start and end dates are loaded for matching against the declaration date.
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bastax_hscode", "id,startdate,enddate", new QFilter[]{f});
        if (dyns.length > 0) {
            if (sbrq != null) {
                for (DynamicObject dyn : dyns) {
                    Date start = dyn.getDate("startdate");
                    Date end = dyn.getDate("enddate");
                    if (start != null && end != null) {
                        // The window is closed at both ends, so a declaration date equal to
                        // startdate or enddate matches. Rows missing either date are never picked
                        // here and can only come back through the first-row fallback.
                        if (!sbrq.before(start) && !sbrq.after(end)) {
                            return dyn.getLong("id");
                        }
                    }
                }
            }
            return dyns[0].getLong("id");//都对不上或申报日期为空，返回第一条
        } else {
            return 0L;
        }
    }
}
