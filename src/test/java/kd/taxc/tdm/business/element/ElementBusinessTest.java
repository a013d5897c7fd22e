/*
 * Checks how datasource field rows stored per table become filter columns and flex-field lists.
 * Setup saves fields of tables 7 and 9, and rows queries one table under the aliases the methods
 * read. Each expectation is rendered by names as comma-joined field names, adding the caption only
 * when it differs.
 */
package kd.taxc.tdm.business.element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemoryStore;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.business.TestData;

class ElementBusinessTest {

    @BeforeEach
    void saveDatasourceFields() {
        MemoryStore.clear();
        // Fields are table id, wherestate, entity, field and caption; period of table 7 is the
        // only one with wherestate 0.
        String[][] fields = {{"7", "1", "gl_balance", "org", "组织"}, {"7", "1", "gl_balance", "debitlocal", "金额.借方"},
            {"7", "0", "gl_balance", "period", "期间"}, {"9", "1", "gl_voucher", "billno", "凭证号"},
            {"9", "1", "gl_voucher", "assgrp", "核算维度"}};
        for (String[] f : fields) {
            TestData.save("tdm_datasource_entry", "tableid", f[0], "wherestate", f[1], "fieldsubname", f[2],
                    "fieldname", f[3], "bizsubname", f[4]);
        }
    }

    private static DynamicObjectCollection rows(long table) {
        return QueryServiceHelper.query("tdm_datasource_entry", "fieldsubname entryentity.fieldsubname,"
                + "fieldname entryentity.fieldname,bizsubname entryentity.bizsubname,fieldsubname entityname",
                new QFilter[]{new QFilter("tableid", "=", table)});
    }

    /**
     * Equal fieldName and fieldCaption print as the name alone.
     */
    private static String names(List<Map<String, Object>> columns) {
        return columns.stream().map(c -> c.get("fieldName") + (c.get("fieldName").equals(c.get("fieldCaption")) ? ""
                : "=" + c.get("fieldCaption"))).collect(Collectors.joining(","));
    }

    @Test
    void filterColumnsOfDatasource() {
        // Declare-model columns leave out period, whose wherestate is 0, and split org into number
        // and name.
        assertEquals("org.number,org.name,debitlocal",
                names(ElementBusiness.getDeclareModelDatasourceFilterColumns("gl_balance", 7L)));
        // With the flag false, period appears despite wherestate 0, and a dotted caption keeps
        // only its part after the dot.
        assertEquals("org.number=orgnumber,period=期间,debitlocal=借方",
                names(ElementBusiness.getDatasourceFilterColumns(rows(7L), "false", "gl_voucher", "gl_balance")));
        assertEquals("", names(ElementBusiness.getDatasourceFilterColumns(rows(7L), "true", "gl_voucher", "gl_balance")));
    }

    @Test
    void flexFieldsExpandIntoDimensionColumns() {
        FilterGrid grid = new FilterGrid();
        // assgrp expands into customer, supplier and department columns and is recorded as a flex
        // field on the grid.
        assertEquals("billno=凭证号,assgrp_customer,assgrp_supplier,assgrp_dept",
                names(ElementBusiness.getDatasourceFilterColumnsExpandFlexField(grid, rows(9L), "true", "gl_voucher", null)));
        assertEquals("[assgrp]", grid.getFlexFields().toString());
        IFormView view = new IFormView() {
            public Object getService(Class<?> type) {
                return null;
            }

            public void showSuccessNotification(String message) {
            }
        };
        // Only the two flex fields get extended results; billno is left out.
        assertEquals("[assgrp, maincfassgrp]", ElementBusiness.buildFlexFiledFilter(new FilterCondition(), view,
                "gl_voucher", Arrays.asList("billno", "assgrp", "maincfassgrp")).getFlexPropExtendResultMap().keySet().toString());
    }

    @Test
    void flexFieldsOfTheSelectedTable() {
        FilterGrid grid = new FilterGrid();
        // The model answers field table at row 1 with the first table-9 row and anything else with
        // null; each key function answers rowIndex with 1 or null and other keys with null or
        // gl_balance.
        IDataModel model = (field, row) -> "table".equals(field) && row == 1 ? rows(9L).get(0) : null;
        ElementBusiness.setFlexField(grid, key -> "rowIndex".equals(key) ? "1" : null, model);
        ElementBusiness.setFlexField(grid, key -> "rowIndex".equals(key) ? "1" : "gl_balance", model);
        ElementBusiness.setFlexField(grid, key -> null, model);
        // The first call adds both voucher flex fields; the second and third each add assgrp.
        assertEquals("[assgrp, maincfassgrp, assgrp, assgrp]", grid.getFlexFields().toString());
        assertTrue(ElementBusiness.checkFlexFieldEntity("gl_voucher") && !ElementBusiness.checkFlexFieldEntity("tdm_asset_data"));
        assertEquals("[assgrp]", ElementBusiness.getFlexFieldList("gl_balance").toString());
        assertNull(ElementBusiness.getFlexFieldList("tdm_asset_data"));
    }
}
