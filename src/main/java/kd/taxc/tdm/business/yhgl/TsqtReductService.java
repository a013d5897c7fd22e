/*
 * Serves a reduction bill whose entry rows record, per employee and work year, months worked and
 * amounts deducted. Its queries find the organizations a user may use and the employees eligible
 * for a period. They also read earlier bills for the highest month count, prior deductions and the
 * latest carried amount. getBndkcjyfs and getSjgzyfs count months inside the three-year window
 * that opens at the social security start month, bounded by the collect year and the leave month.
 * exportSheet writes a bill's entries to an Excel file and returns a temporary download URL.
 */
package kd.taxc.tdm.business.yhgl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.file.ExportExcelUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class TsqtReductService {
    private static final Log logger = LogFactory.getLog(TsqtReductService.class);
    /**
     * Bill entity used for every query and load in this class; its entry rows sit under
     * entryentity.
     */
    public static final String ENTRY_NAME = "tdm_tsqt_reduct";
    public static final String TSXX_DIALOG = "tdm_tsqtxx_dialog";
    public static final String SPECIAL_GROUP = "tdm_special_group";

    /**
     * 校验数据
     */
    public String checkData(DynamicObject dyo) {
        // Returns null for every bill, so no check is applied here.
        return null;
    }

    /**
     * 校验本期起止时间是否为同一月的月初至月末，任一为空时不校验。
     *
     * @param startDate 本期起始时间
     * @param endDate   本期结束时间
     */
    public boolean validDate(Date startDate, Date endDate) {
        // A missing date on either side counts as valid.
        if (ObjectUtils.anyNull(startDate, endDate)) {
            return true;
        }
        // The start must equal the first date of the end date's month, and the end must equal the
        // month-end date getLastDateOfMonth2 gives for the start's month. A start on the 2nd, or
        // an end in the following month, fails.
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(endDate);
        Date lastDateOfMonth2 = DateUtils.getLastDateOfMonth2(startDate);
        return startDate.compareTo(firstDateOfMonth) == 0 && endDate.compareTo(lastDateOfMonth2) == 0;
    }

    /**
     * 权限过滤的组织
     */
    public List<Long> queryOrgIdsWithPerm(long userId, String appid, String entityid) {
        // A failed lookup yields an empty, unmodifiable list rather than an error.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper
                .queryTaxcMainOrgIdByIsTaxpayerWithPerm(userId, appid, entityid, "47150e89000000ac");
        if (taxResult.isSuccess()) {
            return taxResult.getData();
        }
        return Collections.emptyList();
    }

    /**
     * 权限过滤的组织，并过滤掉组织组下的成员组织
     */
    public List<Long> queryOrgIdsWithPermWithoutSubOrg(long userId, String appid, String entityid) {
        // Ids that filterOrgGroupSubOrg reports for the "zzs" type as of today are removed in
        // place from the permitted list. Removal is only reached when that list is non-empty;
        // otherwise an empty list is returned.
        List<Long> orgIds = queryOrgIdsWithPerm(userId, appid, entityid);
        // 过滤组织为组织组
        if (CollectionUtils.isNotEmpty(orgIds)) {
            // 组织组数据
            Date now = new Date();
            List<Long> subOrgIds = OrgUtils.filterOrgGroupSubOrg(orgIds, "zzs", now, now);
            if (CollectionUtils.isNotEmpty(subOrgIds)) {
                orgIds.removeIf(subOrgIds::contains);
            }
            return orgIds;
        }else {
            return Collections.emptyList();
        }
    }

    /**
     * 加载员工信息列表
     */
    public DynamicObject[] loadSpecialGroupData(List<Long> ids) {
        return BusinessDataServiceHelper.load(ids.toArray(),
                MetadataServiceHelper.getDataEntityType("tdm_userbaseinfo"));
    }

    /**
     * 查询最大本年度参加工作月份数
     */
    public String queryMaxBndycjyfs(Long specialGroupId, Long mainId) {
        // Overload without a work year, so the highest count is taken over all years.
        return queryMaxBndycjyfs(specialGroupId, null, mainId);
    }

    /**
     * Returns the highest sjgzyfs among this employee's entry rows in other bills, as text, or "0"
     * when none exist. It reads the first row of the descending sort. A null or zero mainId
     * excludes no bill, as for a bill not yet saved.
     */
    public String queryMaxBndycjyfs(Long specialGroupId, String workYear, Long mainId) {
        QFilter filter = new QFilter("entryentity.specialid", "=", specialGroupId);
        if (mainId != null && mainId != 0) {
            filter.and(new QFilter("id", "!=", mainId));
        }
        if (StringUtils.isNotBlank(workYear)) {
            filter.and("entryentity.workyear", "=", workYear);
        }
        DynamicObjectCollection query = QueryServiceHelper.query(ENTRY_NAME,
                "entryentity.sjgzyfs as sjgzyfs",
                new QFilter[]{filter},
                "entryentity.sjgzyfs desc");
        if (CollectionUtils.isNotEmpty(query)) {
            return query.get(0).getString("sjgzyfs");
        }
        return "0";
    }

    /**
     * 编辑后校验
     */
    public boolean sjgzyfsEditCheck(String staffname, String workyear, int sjgzyfs, Long mainId) {
        // True when another bill already has an entry row for the same staff name and year with
        // more working months than the edited value, e.g. an edit to 4 while another bill holds 6.
        QFilter filter = new QFilter("entryentity.staffname", "=", staffname);
        filter.and(new QFilter("entryentity.workyear", "=", workyear));
        filter.and(new QFilter("entryentity.sjgzyfs", ">", sjgzyfs));
        filter.and(new QFilter("id", "!=", mainId));
        return QueryServiceHelper.exists(ENTRY_NAME, new QFilter[]{filter});
    }

    /**
     * 查询前几次待扣除本期金额
     */
    public BigDecimal queryYcjjmed(Long specialGroupId, String workyear, Long mainId) {
        // Sums bqkcjjmed over the employee's entry rows for the year in every bill except mainId;
        // no rows give zero.
        QFilter filter = new QFilter("entryentity.specialid", "=", specialGroupId);
        filter.and(new QFilter("entryentity.workyear", "=", workyear));
        filter.and(new QFilter("id", "!=", mainId));
        DynamicObjectCollection query = QueryServiceHelper.query(ENTRY_NAME,
                "entryentity.bqkcjjmed as bqkcjjmed",
                new QFilter[]{filter});
        return query.stream().map(o -> o.getBigDecimal("bqkcjjmed")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
    }

    /**
     * 查询基本信息 符合统计信息的人员
     */
    public List<Long> queryTsqtxxDialogIds(String orgId, Date startDate, String selectIds, String tsqttype) {
        // 核算组织组 兼容组织组
        Date now = new Date();
        // For an org group, the employees of its member orgs are searched; otherwise only the
        // given org is. orgId must parse as a long.
        List<Long> orgGroupIds = OrgUtils.getAuditOrgGroupDetails(Long.valueOf(orgId), "zzs", now, now);
        // select 核算组织组 Filter
        QFilter filter = CollectionUtils.isNotEmpty(orgGroupIds) ?
                new QFilter("org", "in", orgGroupIds) :
                new QFilter("org", "=", Long.parseLong(orgId));
        // "zdqt" limits the search to group types 2 and 3, and "zzjytysb" to type 1; any other
        // type adds no type filter.
        if ("zdqt".equals(tsqttype)) {
            filter.and("specialgrouptype", "in", Arrays.asList("2", "3"));
        } else if ("zzjytysb".equals(tsqttype)) {
            filter.and("specialgrouptype", "=", "1");
        }
        // startdate >= ssstartmonth
        filter.and("socialsecuritydate", "<=", startDate);
        // select 员工信息 查询组织组员工
        DynamicObjectCollection data = QueryServiceHelper.query("tdm_userbaseinfo", "id,socialsecuritydate,terminationdate", new QFilter[]{filter});
        List<Long> ids = new ArrayList<>(data.size());
        int collectYear = DateUtils.getYearOfDate(startDate);
        for (DynamicObject datum : data) {
            Date ssstartmonth = datum.getDate("socialsecuritydate");
            // 社保起始月份起满三年的最后一个月
            Date d1 = DateUtils.addMonth(DateUtils.addYear(ssstartmonth, 3), -1);
            int year = DateUtils.getYearOfDate(d1);
            // 本年度参加工作月份数 > 0
            if (collectYear <= year) {
                // 离职日期为空
                Date leavedate = datum.getDate("terminationdate");
                // A leaver is kept only when the leaving year equals the collect year; someone who
                // left in any other year is dropped.
                if (leavedate == null) {
                    ids.add(datum.getLong("id"));
                } else {
                    // 离职日期存在, 离职年 与 统计年相同则 add id
                    int leaveYear = DateUtils.getYearOfDate(leavedate);
                    if (collectYear == leaveYear) {
                        ids.add(datum.getLong("id"));
                    }
                }
            }
        }
        // 已添加数据不再显示
        if (StringUtils.isNotBlank(selectIds)) {
            // selectIds is a comma-separated id list; every piece must parse as a long, or
            // Long.valueOf throws NumberFormatException.
            Set<Long> selectedIdSet = Arrays.stream(selectIds.split(","))
                    .map(Long::valueOf).collect(Collectors.toSet());
            ids.removeIf(selectedIdSet::contains);
        }
        return ids;
    }

    /**
     * 本年度可参加工作月份数
     */
    public int getBndkcjyfs(int collectYear, Date ssstartmonth, Date leavedate) {
        // 三年期满年/月
        Date sb3 = DateUtils.addYear(ssstartmonth, 3);
        // The window's last month is three years after the start, minus one month: a start of
        // 2021-04 ends at 2024-03.
        sb3 = DateUtils.addMonth(sb3, -1);
        int sb3Year = DateUtils.getYearOfDate(sb3);
        int sb3Month = DateUtils.getMonthOfDate(sb3);

        // ssstartmonth年月
        int ssYear = DateUtils.getYearOfDate(ssstartmonth);
        int ssMonth = DateUtils.getMonthOfDate(ssstartmonth);
        int bndkcjyfs;
        // Example with a start of 2021-04: collect year 2021 gives 9, or 4 when the leave month is
        // July; 2022 or 2023 give 12, or the leave month; 2024 gives 3, or the smaller of 3 and
        // the leave month.
        if (ssYear == collectYear) {
            if (leavedate == null) {
                bndkcjyfs = 12 - ssMonth + 1;
            } else {
                int leaveMonth = DateUtils.getMonthOfDate(leavedate);
                bndkcjyfs = leaveMonth - ssMonth + 1;
            }
        } else {
            if (leavedate == null) {
                if (sb3Year == collectYear) {
                    bndkcjyfs = sb3Month;
                } else {
                    bndkcjyfs = 12;
                }
            } else {
                int leaveMonth = DateUtils.getMonthOfDate(leavedate);
                if (sb3Year == collectYear) {
                    bndkcjyfs = Integer.min(leaveMonth, sb3Month);
                } else {
                    bndkcjyfs = leaveMonth;
                }
            }
        }
        return bndkcjyfs;
    }

    /**
     * 实际工作月份数
     */
    public int getSjgzyfs(Date startDate, Date ssstartmonth, Date leavedate) {
        // 统计年/月
        int collectYear = DateUtils.getYearOfDate(startDate);
        // Unlike getBndkcjyfs, the counts here run only up to the month of startDate, so they
        // cover the period being collected and no further.
        int collectMonth = DateUtils.getMonthOfDate(startDate);

        // ssstartmonth年月
        int ssYear = DateUtils.getYearOfDate(ssstartmonth);
        int ssMonth = DateUtils.getMonthOfDate(ssstartmonth);

        // 三年期满年/月
        Date sb3 = DateUtils.addYear(ssstartmonth, 3);
        sb3 = DateUtils.addMonth(sb3, -1);
        int sb3Year = DateUtils.getYearOfDate(sb3);
        int sb3Month = DateUtils.getMonthOfDate(sb3);
        int sjgzyfs;
        if (ssYear == collectYear) {
            // 社保参加年份 == 统计年份
            if (leavedate == null || DateUtils.getFirstDateOfMonth(leavedate).compareTo(DateUtils.getFirstDateOfMonth(startDate)) >= 0) {
                sjgzyfs = collectMonth - ssMonth + 1;
            } else {
                int leaveMonth = DateUtils.getMonthOfDate(leavedate);
                sjgzyfs = leaveMonth - ssMonth + 1;
            }
        } else {
            // 根据三年期满的年份是否为统计年, 分情况讨论
            if (leavedate == null) {
                if (sb3Year == collectYear) {
                    sjgzyfs = Integer.min(sb3Month, collectMonth);
                } else {
                    sjgzyfs = collectMonth;
                }
            } else {
                if (sb3Year == collectYear) {
                    // Example: start 2021-04, collect month 2024-06 and leaving 2024-05 give
                    // min(3, 5, 6) = 3.
                    sjgzyfs = Integer.min(Integer.min(sb3Month, DateUtils.getMonthOfDate(leavedate)), collectMonth);
                } else {
                    sjgzyfs = Integer.min(DateUtils.getMonthOfDate(leavedate), collectMonth);
                }
            }
        }
        return sjgzyfs;
    }

    /**
     * 传入 默认核算组织
     */
    public Long defualtOrg(Long orgId, long userId, String appid, String entityid) {
        // An org this user may not use for the app is rejected; null means no default.
        List<Long> orgIds = queryOrgIdsWithPerm(userId, appid, entityid);
        if (!orgIds.contains(orgId)) {
            orgId = null;
        }

        // For the "tcvat" app, an org whose row in today's declaration plan has declaration "3" is
        // also rejected; the loop stops at the first such row.
        if ("tcvat".equals(appid) && orgId != null) {
            // 过滤申报方式为"3"的核算组织
            Date now = new Date();
            DynamicObject orgDeclarePlan = OrgUtils.getOrgDeclarePlan(orgId, now, now);
            if (orgDeclarePlan != null) {
                DynamicObjectCollection orgrow = orgDeclarePlan.getDynamicObjectCollection("orgrow");
                for (DynamicObject object : orgrow) {
                    Long orgid = object.getDynamicObject("orgid").getLong("id");
                    if (orgId.equals(orgid) && "3".equals(object.getString("declaration"))) {
                        orgId = null;
                        break;
                    }
                }
            }
        }
        return orgId;
    }

    /**
     * 加载单据
     */
    public DynamicObject loadTsqtReduct(Long pkId) {
        return BusinessDataServiceHelper.loadSingle(pkId, TsqtReductService.ENTRY_NAME);
    }

    /**
     * 查询 当前页面 (ORG + 起止年月 + TYPE) 是否存在
     */
    public Long queryTsqtReductId(Long orgId, Date startDate, Date endDate, String tsqttype) {
        // All three filters must match. Returns one such bill's id, or null, so callers can tell
        // whether this org, period and type already have a bill.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter dateFilter = new QFilter("startdate", "=", startDate).and(new QFilter("enddate", "=", endDate));
        QFilter filter = new QFilter("tsqttype", "=", tsqttype);
        DynamicObject object = QueryServiceHelper.queryOne(TsqtReductService.ENTRY_NAME, "id", new QFilter[]{orgFilter, dateFilter, filter});
        return object != null ? object.getLong("id") : null;
    }

    /**
     * 查询 最近月份的待扣除补征金额合计
     */
    public BigDecimal queryDekcbzje(Long orgId, Date startDate, String tsqttype) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter dateFilter = new QFilter("enddate", "<", startDate);
        QFilter filter = new QFilter("tsqttype", "=", tsqttype);
        // Earlier bills are those ending before the new start. Sorting by start date descending
        // makes the first row the latest, and its dekcbzje is carried over; with none, the amount
        // is zero.
        DynamicObjectCollection earlierBills = QueryServiceHelper.query(TsqtReductService.ENTRY_NAME, "dekcbzje", new QFilter[]{orgFilter, dateFilter, filter}, "startdate desc");
        return CollectionUtils.isNotEmpty(earlierBills) ? earlierBills.get(0).getBigDecimal("dekcbzje") : BigDecimal.ZERO;
    }

    /**
     * export entry with Excel
     */
    public String exportSheet(Long pkId) {

        // Returns null when the bill is missing, its entries map to no rows, or no file is
        // produced; callers must treat null as no export.
        DynamicObject billData = loadTsqtReduct(pkId);
        if (billData == null) {
            // 数据不存在
            return null;
        }
        String entryName = "entryentity";
        String pluginName = "kd.taxc.tdm.common.entity.TsqtZdqtInfoExportDto";
        // The row DTO class depends on the bill type: "zzjytysb" bills use their own layout, and
        // all others share the other one.
        if ("zzjytysb".equals(billData.getString("tsqttype"))) {
            pluginName = "kd.taxc.tdm.common.entity.TsqtZzjytysbInfoExportDto";
        }
        List<? extends BaseRowModel> data = BeanUtils.dynamicToDto(pluginName, null, billData.getDynamicObjectCollection(entryName), null);
        if (data == null || data.isEmpty()) {
            // 分录为空
            return null;
        }
        File file = ExportExcelUtils.exportExcelWithSheet(null, null, data, data.get(0).getClass());
        if (file == null) {
            return null;
        }
        // billno + orgname + date + .xlsx
        String fileName = billData.getString("billno") + billData.getString("org.name") + DateUtils.format(new Date(), "yyyyMMddHHmmssSS");
        FileInputStream fis = null;
        String urls;
        try {
            fis = new FileInputStream(file);
            // The temp file cache stores the stream under that name and returns its URL. Any
            // failure is rethrown as KDBizException with the message, and the stream is closed in
            // finally either way.
            urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", fis, 5000);
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
        return urls;
    }
}
