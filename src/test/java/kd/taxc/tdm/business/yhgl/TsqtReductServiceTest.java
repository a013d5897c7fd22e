/*
 * Tests TsqtReductService, which handles monthly bills for special-group staff deductions, against
 * an in-memory store emptied before each test. entry saves a bill holding one staff row with work
 * year, months worked and deducted amount; header saves a bill header for one org, month and type;
 * person saves a staff master record with its group type and start and leave dates. The tests
 * cover period checks, the orgs a user may pick, which staff qualify for a period, the month
 * counts within a three-year window, per-person sums across other bills, the amount carried from
 * the previous bill, and the xlsx export.
 */
package kd.taxc.tdm.business.yhgl;

import static kd.taxc.tdm.business.TestData.date;
import static kd.taxc.tdm.business.TestData.record;
import static kd.taxc.tdm.business.TestData.row;
import static kd.taxc.tdm.business.TestData.save;
import static kd.taxc.tdm.business.yhgl.TsqtReductService.ENTRY_NAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TsqtReductServiceTest {
    private final TsqtReductService service = new TsqtReductService();

    @BeforeEach
    void clear() {
        MemoryStore.clear();
    }

    private static long saved(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        // Returns the id assigned by the save.
        return object.getLong("id");
    }

    /**
     * The staff name is "S" followed by the person id, which the edit check below looks up.
     */
    private static long entry(long person, String year, int months, String amount) {
        DynamicObject bill = record(ENTRY_NAME);
        row(bill, "entryentity", "specialid", person, "staffname", "S" + person, "workyear", year, "sjgzyfs", months,
                "bqkcjjmed", new BigDecimal(amount));
        return saved(bill);
    }

    private static long header(long org, String month, String type, String dekcbzje) {
        // Every header runs from the 1st to the 28th of its month.
        return save(ENTRY_NAME, "org", org, "startdate", date(month + "-01"), "enddate", date(month + "-28"),
                "tsqttype", type, "dekcbzje", new BigDecimal(dekcbzje)).getLong("id");
    }

    private static long person(long org, String type, String start, String leave) {
        return save("tdm_userbaseinfo", "org", org, "specialgrouptype", type, "socialsecuritydate", date(start),
                "terminationdate", leave == null ? null : date(leave)).getLong("id");
    }

    @Test
    void periodMustBeOneWholeMonth() {
        // The start must be the 1st and the end must be that month's last day; a null end only
        // needs the start date to pass here.
        assertTrue(service.validDate(date("2024-02-01"), date("2024-02-29")));
        assertTrue(service.validDate(date("2024-02-05"), null));
        assertFalse(service.validDate(date("2024-02-02"), date("2024-02-29")));
        assertFalse(service.validDate(date("2024-02-01"), date("2024-02-28")));
        assertFalse(service.validDate(date("2024-02-01"), date("2024-03-31")));
    }

    @Test
    void orgsTheUserMayUse() {
        for (long org = 1; org <= 3; org++) {
            // Orgs 1 and 2 are taxpayers, org 3 is not.
            save("tctb_taxpayer", "org", org, "istaxpayer", org < 3);
        }
        save("tctb_org_group", "grouporg", 1L, "org", 2L, "taxtype", "zzs", "startdate", date("2000-01-01"));
        // The group under org 1 adds org 2 for the full list but not for the list without
        // sub-orgs.
        assertEquals(Arrays.asList(1L, 2L), service.queryOrgIdsWithPerm(1L, "tdm", "e"));
        assertEquals(Arrays.asList(1L), service.queryOrgIdsWithPermWithoutSubOrg(1L, "tdm", "e"));
        assertEquals(Long.valueOf(2), service.defualtOrg(2L, 1L, "tdm", "e"));
        // Org 3 is not a taxpayer, so it gets no default.
        assertNull(service.defualtOrg(3L, 1L, "tdm", "e"));
    }

    @Test
    void pastOrOtherTaxGroupsKeepMembersAndDeclarationThreeClearsTheTcvatDefault() {
        for (long org = 1; org <= 2; org++) {
            save("bos_org", "id", org);
            save("tctb_taxpayer", "org", org, "istaxpayer", true);
        }
        save("tctb_org_group", "grouporg", 1L, "org", 2L, "taxtype", "zzs", "startdate", date("2000-01-01"),
                "enddate", date("2001-01-01"));
        save("tctb_org_group", "grouporg", 1L, "org", 2L, "taxtype", "qysds", "startdate", date("2000-01-01"));
        // An ended group and a group for another tax type do not hide org 2 from org 1's list
        // without sub-orgs.
        assertEquals(Arrays.asList(1L, 2L), service.queryOrgIdsWithPermWithoutSubOrg(1L, "tdm", "e"));
        DynamicObject plan = record("tctb_declare_plan", "startdate", date("2000-01-01"));
        row(plan, "orgrow", "orgid", 1L, "declaration", "1");
        row(plan, "orgrow", "orgid", 2L, "declaration", "3");
        saved(plan);
        // Under app tcvat, org 2 has declaration 3 in the plan and gets no default, while org 1
        // keeps its own; under tdm org 2 still gets itself.
        assertEquals(Long.valueOf(1), service.defualtOrg(1L, 1L, "tcvat", "e"));
        assertNull(service.defualtOrg(2L, 1L, "tcvat", "e"));
        assertEquals(Long.valueOf(2), service.defualtOrg(2L, 1L, "tdm", "e"));
    }

    @Test
    void peopleEligibleForThePeriod() {
        long a = person(1, "2", "2021-04-01", null);
        long b = person(1, "3", "2024-07-01", null);
        long c = person(1, "3", "2023-06-01", "2024-02-10");
        long d = person(1, "1", "2022-01-01", null);
        long e = person(2, "2", "2022-01-01", null);
        Date jul = date("2024-07-01");
        // For July 2024 type zdqt gives group types 2 and 3 (a, b, c); c left in February and
        // still counts.
        assertEquals(Arrays.asList(a, b, c), service.queryTsqtxxDialogIds("1", jul, null, "zdqt"));
        // Ids b and c are excluded by the comma list, and an empty type admits types 1 and 2,
        // giving a and d.
        assertEquals(Arrays.asList(a, d), service.queryTsqtxxDialogIds("1", jul, b + "," + c, ""));
        assertEquals(Arrays.asList(d), service.queryTsqtxxDialogIds("1", jul, "", "zzjytysb"));
        save("tctb_org_group", "grouporg", 9L, "org", 2L, "taxtype", "zzs", "startdate", date("2000-01-01"));
        // Org 9 reaches e only through its group membership of org 2.
        assertEquals(Arrays.asList(e), service.queryTsqtxxDialogIds("9", jul, null, "zdqt"));
        // Records come back in the requested order, so index 1 is a.
        assertEquals(date("2021-04-01"), service.loadSpecialGroupData(Arrays.asList(c, a))[1].getDate("socialsecuritydate"));
    }

    @Test
    void windowEndLeaveYearAndLaterStartExcludePeople() {
        person(1, "2", "2021-01-01", null);
        person(1, "2", "2022-06-01", "2023-11-30");
        person(1, "2", "2022-06-01", "2025-01-31");
        person(1, "2", "2024-07-02", null);
        // Each person misses July 2024 for one reason: the three-year window has already ended,
        // they left in an earlier year, they leave in a later year, or they start after the 1st.
        assertEquals(Collections.emptyList(), service.queryTsqtxxDialogIds("1", date("2024-07-01"), null, "zdqt"));
    }

    @Test
    void monthCountsOfAPersonStartingThisYear() {
        // Starting April 2024 leaves April to December, 9 months, and July counted from April
        // gives 4.
        assertEquals(9, service.getBndkcjyfs(2024, date("2024-04-01"), null));
        assertEquals(4, service.getSjgzyfs(date("2024-07-01"), date("2024-04-01"), null));
    }

    @Test
    void monthsOfTheYearEndAtLeaveOrThreeYearWindow() {
        // A start in March 2021 makes the window end in February 2024, so 2 months, while a start
        // in April 2022 covers the full 12; leaving caps the count at the leave month (Jan to Feb
        // = 2, Jan to Aug = 8), and the window can end first (Jan to Mar = 3).
        assertEquals(3, service.getBndkcjyfs(2024, date("2024-04-01"), date("2024-06-15")));
        assertEquals(2, service.getBndkcjyfs(2024, date("2021-03-31"), null));
        assertEquals(12, service.getBndkcjyfs(2024, date("2022-04-01"), null));
        assertEquals(2, service.getBndkcjyfs(2024, date("2021-04-01"), date("2024-02-10")));
        assertEquals(3, service.getBndkcjyfs(2024, date("2021-04-01"), date("2024-10-10")));
        assertEquals(8, service.getBndkcjyfs(2024, date("2022-05-01"), date("2024-08-31")));
    }

    @Test
    void monthsWorkedEndAtPeriodLeaveOrThreeYearWindow() {
        Date jul = date("2024-07-01");
        // Months run from the later of January and the start month up to the period month, cut by
        // the leave month or the end of the window: April to May gives 2, January to March gives
        // 3, January to July gives 7.
        assertEquals(4, service.getSjgzyfs(jul, date("2024-04-01"), date("2024-07-20")));
        assertEquals(2, service.getSjgzyfs(jul, date("2024-04-01"), date("2024-05-31")));
        assertEquals(3, service.getSjgzyfs(jul, date("2021-04-01"), null));
        assertEquals(2, service.getSjgzyfs(date("2024-02-01"), date("2021-04-01"), null));
        assertEquals(7, service.getSjgzyfs(jul, date("2022-04-01"), null));
        assertEquals(2, service.getSjgzyfs(jul, date("2021-04-01"), date("2024-02-10")));
        assertEquals(2, service.getSjgzyfs(date("2024-02-01"), date("2021-04-01"), date("2024-09-10")));
        assertEquals(5, service.getSjgzyfs(jul, date("2022-04-01"), date("2024-05-10")));
        assertEquals(7, service.getSjgzyfs(jul, date("2022-04-01"), date("2024-09-10")));
    }

    @Test
    void personQueriesLeaveOutTheEditedBill() {
        long a = entry(7, "2024", 5, "100.50");
        long b = entry(7, "2024", 8, "200");
        long c = entry(7, "2023", 11, "50");
        entry(8, "2024", 12, "1");
        // Without an excluded bill the highest count for person 7 is bill c's 11; excluding c
        // gives 8, and 2024 without b gives a's 5.
        assertEquals("11", service.queryMaxBndycjyfs(7L, 0L));
        assertEquals("8", service.queryMaxBndycjyfs(7L, c));
        assertEquals("5", service.queryMaxBndycjyfs(7L, "2024", b));
        // A person without bills gives the text "0".
        assertEquals("0", service.queryMaxBndycjyfs(6L, null));
        // True only when 6 is below the months of S7's other 2024 bills (b has 8); 6 against a's 5
        // and 8 against b's 8 are false.
        assertTrue(service.sjgzyfsEditCheck("S7", "2024", 6, a));
        assertFalse(service.sjgzyfsEditCheck("S7", "2024", 6, b));
        assertFalse(service.sjgzyfsEditCheck("S7", "2024", 8, a));
        // Sums person 7's 2024 amounts of other bills: 100.50 + 200 = 300.50, or 200 when a is the
        // excluded bill.
        assertEquals(new BigDecimal("300.50"), service.queryYcjjmed(7L, "2024", 0L));
        assertEquals(new BigDecimal("200"), service.queryYcjjmed(7L, "2024", a));
        assertEquals(BigDecimal.ZERO, service.queryYcjjmed(6L, "2024", a));
    }

    @Test
    void billOfAPeriodAndCarriedAmountOfTheLatestEarlierBill() {
        long jan = header(1, "2024-01", "zdqt", "10");
        header(1, "2024-02", "zdqt", "20");
        header(1, "2024-03", "zdqt", "30");
        header(2, "2024-02", "zdqt", "40");
        header(1, "2024-01", "zzjytysb", "50");
        assertEquals(Long.valueOf(jan), service.queryTsqtReductId(1L, date("2024-01-01"), date("2024-01-28"), "zdqt"));
        assertNull(service.queryTsqtReductId(2L, date("2024-01-01"), date("2024-01-28"), "zdqt"));
        // The March 2024 zdqt query returns February's 20: the latest earlier bill of the same org
        // and type, not March's 30 or org 2's 40.
        assertEquals(new BigDecimal("20"), service.queryDekcbzje(1L, date("2024-03-01"), "zdqt"));
        assertEquals(new BigDecimal("50"), service.queryDekcbzje(1L, date("2024-03-01"), "zzjytysb"));
        // January has no earlier zdqt bill, so ZERO.
        assertEquals(BigDecimal.ZERO, service.queryDekcbzje(1L, date("2024-01-01"), "zdqt"));
        assertEquals("zdqt", service.loadTsqtReduct(jan).getString("tsqttype"));
    }

    @Test
    void exportsTheEntriesOfABillToXlsx() throws Exception {
        save("bos_org", "id", 1L, "name", "OrgA");
        DynamicObject bill = record(ENTRY_NAME, "billno", "B-1", "org", 1L, "tsqttype", "zzjytysb");
        row(bill, "entryentity", "staffname", "S1", "workyear", "2024", "sjgzyfs", 3, "bqkcjjmed", new BigDecimal("150.5"));
        row(bill, "entryentity", "staffname", "S2", "workyear", "2024", "sjgzyfs", 12);
        String url = service.exportSheet(saved(bill));
        // The file name includes the bill number followed by the org name.
        assertTrue(url.contains("B-1OrgA") && url.endsWith(".xlsx"), url);
        try (XSSFWorkbook book = new XSSFWorkbook(new URL(url).openStream())) {
            // Row 0 holds the field keys as headers and rows 1 and 2 the two staff entries, with
            // numbers written as numeric cells.
            assertEquals(2, book.getSheetAt(0).getLastRowNum());
            Row first = book.getSheetAt(0).getRow(1);
            assertEquals("staffname", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            assertEquals("S1 2024 3.0 150.5", first.getCell(0).getStringCellValue() + " " + first.getCell(1)
                    .getStringCellValue() + " " + first.getCell(2).getNumericCellValue() + " " + first.getCell(3).getNumericCellValue());
            assertEquals(12.0, book.getSheetAt(0).getRow(2).getCell(2).getNumericCellValue());
        }
        // A bill with no entry rows and an unknown id both give null.
        assertNull(service.exportSheet(header(1, "2024-01", "zdqt", "0")));
        assertNull(service.exportSheet(-1L));
    }
}
