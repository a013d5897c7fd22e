/*
 * Reads and maintains the tdm_account tree of tax items: it builds tree nodes for one parent's
 * children, expands node ids to include their descendants, reports which records are still
 * referenced, and deletes tdm_account or tdm_account_summary records by id.
 * getChildrenDynamicObject loads the nodes of the organizations owning the given ids into a
 * parent-to-children map and hands it to findChildrens, which walks it recursively. Every member
 * is static and no state is kept between calls.
 */
package kd.taxc.tdm.business.account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @description: 涉税事项定义
 */
public class TaxcAccountBusiness {
    private static Log logger = LogFactory.getLog(TaxcAccountBusiness.class);
    /**
     * Id of the virtual root; its children are the records whose parent.id is DEFAULT_VALUE, a
     * single space, rather than this id.
     */
    private static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private static final String DEFAULT_VALUE = " ";

    /**
     * Returns one TreeNode per tdm_account row under parentId, ordered by order and capped at
     * 100000 rows; the parent filter is appended to the caller's own filters list, which grows by
     * one on each call.
     */
    public static List<TreeNode> queryChildNode(String parentId, List<QFilter> filters, String order) {
        // 根的父亲ID默认值为空格
        QFilter idFilter = null;
        if (ROOT_NODE_ID.equals(parentId)) {
            idFilter = new QFilter("parent.id", QCP.equals, DEFAULT_VALUE);
        } else {
            idFilter = new QFilter("parent.id", QCP.equals, parentId);
        }
        filters.add(idFilter);
        List<TreeNode> childNodes = new ArrayList<>(10);
        String selectFields = "id,number,name";
        try (DataSet ds = QueryServiceHelper.queryDataSet("taxc_tdm_account_query", "tdm_account", selectFields, filters.toArray(new QFilter[filters.size()]), order, 100000)) {
            while (ds.hasNext()) {
                Row row = ds.next();

                // The node keeps the requested parentId, so children of the root point at
                // ROOT_NODE_ID, not at the space stored in the data.
                TreeNode node = new TreeNode(parentId, row.getString("id"), row.getString("name"));

                // Each node gets an empty, non-null children list; its own children are not loaded
                // here.
                node.setChildren(new ArrayList<>(1));
                childNodes.add(node);
            }
        }
        return childNodes;
    }

    /*获取涉税事项的子节点*/
    public static DynamicObjectCollection getChildrenDynamicObject(List<Object> pkIds, Long orgId) {
        // Returns id and number of the given nodes plus all their descendants, limited to orgId
        // when it is not blank; descendants are appended to the caller's pkIds list itself before
        // the final query.
        Long time1 = System.currentTimeMillis();
        String entityName = "tdm_account";
        String selectFields = "id,org.id,longnumber,parent";

        QFilter[] filters = {new QFilter("id", QCP.in, pkIds)};
        DynamicObjectCollection collection = QueryServiceHelper.query(entityName, selectFields, filters);
        // 获取所有的组织
        Set<Long> orgIds = new HashSet<Long>(10);
        // This first query only finds the organizations of the given nodes, so the tree load below
        // is limited to them.
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject dynamicObject = collection.get(i);
            orgIds.add(dynamicObject.getLong("org.id"));
        }
        QFilter orgFilter = new QFilter("org", QCP.in, orgIds);
        // 获取所有的节点
        Map<String, List<String>> parentMap = new HashMap<String, List<String>>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(TaxcAccountBusiness.class.getName(), entityName, "id,longnumber,number,parent", new QFilter[]{orgFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String parentId = row.getString("parent");
                // Rows with a blank parent are top-level and add no edge; every other row appends
                // its id to its parent's list, creating that list on first sight of the parent.
                if (StringUtils.isNotBlank(parentId)) {
                    if (parentMap.containsKey(parentId)) {
                        parentMap.get(parentId).add(row.getString("id"));
                        continue;
                    }
                    List<String> ids = new ArrayList<String>(100);
                    ids.add(row.getString("id"));
                    parentMap.put(row.getString("parent"), ids);
                }
            }
        }

        // With no parent edges there can be no descendants, so the recursion is skipped and pkIds
        // stays as given.
        if (parentMap.size() > 0) {
            // 获取所有的子节点id
            Set<Object> childrenIds = findChildrens(parentMap, new HashSet<Object>(pkIds));
            if (childrenIds.size() > 0) {
                pkIds.addAll(childrenIds);
            }
        }
        DynamicObjectCollection result = null;
        QFilter baseQfilter = new QFilter("id", QCP.in, pkIds);
        if (StringUtils.isNotBlank(orgId)) {
            result = QueryServiceHelper.query(entityName, "id,number", new QFilter[]{baseQfilter, new QFilter("org", QCP.equals, orgId)});
        } else {
            result = QueryServiceHelper.query(entityName, "id,number", new QFilter[]{baseQfilter});
        }
        Long time2 = System.currentTimeMillis();
        logger.info("getChildrenDynamicObject 耗费:" + (time2 - time1));
        return result;
    }

    /*获取所有的子节点*/
    public static Set<Object> findChildrens(Map<String, List<String>> map, Set<Object> ids) {
        // Collects the direct children of every id in ids, then recurses on that set, so the
        // result holds all descendants but not the seeds; e.g. map {A:[B], B:[C]} and ids {A} give
        // {B}, then {C}, returning {B, C}. The recursion ends at a level that finds no children.
        Set<Object> result = new HashSet<>();
        ids.forEach(id -> {
            if (map.containsKey(id)) {
                result.addAll(map.get(id));
            }
        });
        if (result.size() > 0) {
            Set<Object> cids = findChildrens(map, result);
            result.addAll(cids);
        }
        return result;
    }

    //多个单据校验
    public static List<String> checkRefrenceResult(String baseEntityTypeKey, DynamicObjectCollection list) {
        // Returns the number of each record in list that BaseDataRefrenceHelper reports as
        // referenced; an empty result means none is referenced.
        Long time1 = System.currentTimeMillis();
        BaseDataCheckRefrence baseDataCheckRefrence = new BaseDataCheckRefrence();
        List<String> numberList = new ArrayList<>();
        List<Object> ids = new ArrayList<Object>(list.size());
        // Maps id back to number so the check result can be reported as numbers; for a duplicate
        // id the later number wins.
        Map<Object, String> idMap = new HashMap<Object, String>();
        list.stream().forEach((DynamicObject o) -> {
            ids.add(o.get("id"));
            idMap.put(o.get("id"), o.getString("number"));
        });
        Map<Object, BaseDataCheckRefrenceResult> checkResult = BaseDataRefrenceHelper.checkRefrenced(baseEntityTypeKey, ids.toArray(), null, null, null);
        for (Map.Entry<Object, BaseDataCheckRefrenceResult> entry : checkResult.entrySet()) {
            if (entry.getValue().isRefence()) {
                numberList.add(idMap.get(entry.getKey()));
            }
        }
        Long time2 = System.currentTimeMillis();
        logger.error("checkRefrenceResult 耗费:" + (time2 - time1));
        return numberList;
    }

    // 根据id删除涉税事项定义
    public static void deleteAccountByIds(List ids) {
        // Deletes every tdm_account record whose id is in ids, with no reference check of its own.
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        DeleteServiceHelper.delete("tdm_account", new QFilter[]{qFilter});
    }

    // 根据id删除事项主表
    public static void deleteAccountSummaryByIds(List ids) {
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        DeleteServiceHelper.delete("tdm_account_summary", new QFilter[]{qFilter});
    }
}
