/*
 * Checks RuleConfigService in two ways. loadRuleConfig turns a rule's entry rows into RulesDto
 * conditions, and getSaleStateByRuleConfig matches a sale against them by sale state, self-hold
 * flag, signing date and area. queryOneFitRuleByProject picks a project's own audited rule first,
 * then the rule of a shared plan covering the org and project.
 */
package kd.taxc.tdm.business.landAppreciation;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static kd.taxc.tdm.business.TestData.date;
import static kd.taxc.tdm.business.TestData.record;
import static kd.taxc.tdm.business.TestData.row;
import static kd.taxc.tdm.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RuleConfigServiceTest {
    private final RuleConfigService service = new RuleConfigService();
    /**
     * Conditions loaded from the two-entry rule built before each test, and reused by states.
     */
    private List<RulesDto> conditions;

    @BeforeEach
    void loadRule() {
        MemoryStore.clear();
        DynamicObject rule = record("tcept_rule_config");
        // The "normal" entry covers areas in (0, 90] with no signing window. The "nonnormal" entry
        // has min 90 and max 0, and signing dates within 2020.
        entry(rule, "normal", 0, 90, null, null);
        entry(rule, "nonnormal", 90, 0, date("2020-01-01"), date("2020-12-31"));
        conditions = service.loadRuleConfig(rule);
    }

    private static void entry(DynamicObject rule, String state, int minArea, int maxArea, Date start, Date end) {
        // Each entry allows self-hold state "0" and one sale state, id 7, held in the nested
        // salestate rows.
        row(row(rule, "entryentitymap", "taxstate", state, "selfholdstate", "0", "minarea", minArea, "maxarea", maxArea,
                "signingstart", start, "signingend", end), "salestate", "fbasedataid", 7L);
    }

    private List<String> states(long saleState, String selfHold, Date signed, String area) {
        // Only the sale state, self-hold flag, signing date and area vary. The other amounts are
        // the same for every case.
        return service.getSaleStateByRuleConfig(saleState, selfHold, signed, conditions,
                area == null ? null : new BigDecimal(area), new BigDecimal("800000"), new BigDecimal("10000"), null);
    }

    @Test
    void matchesASaleAgainstTheRuleEntries() {
        assertEquals(2, conditions.size());
        assertEquals(asList("normal"), states(7L, "0", null, "80"));
        assertEquals(asList("nonnormal"), states(7L, "0", null, "120"));
    }

    @Test
    void rangesOpenBelowClosedAboveMaxZeroUnbounded() {
        // 90 matches only "normal" because the upper bound is inclusive and nonnormal's lower
        // bound 90 is exclusive. For the same reason, area 0 matches nothing.
        assertEquals(asList("normal"), states(7L, "0", null, "90"));
        assertEquals(emptyList(), states(7L, "0", null, "0"));
        // A max of 0 leaves the upper bound open, so even 100000000 matches "nonnormal".
        assertEquals(asList("nonnormal"), states(7L, "0", null, "100000000"));
        // The signing end 2020-12-31 is inclusive. On 2021-01-01 "nonnormal" drops out, while
        // "normal" has no window and still matches at 80.
        assertEquals(asList("nonnormal"), states(7L, "0", date("2020-12-31"), "120"));
        assertEquals(emptyList(), states(7L, "0", date("2021-01-01"), "120"));
        assertEquals(asList("normal"), states(7L, "0", date("2021-01-01"), "80"));
        // A null area, a sale state not listed (8) or a different self-hold flag ("1") each match
        // nothing.
        assertEquals(emptyList(), states(7L, "0", null, null));
        assertEquals(emptyList(), states(8L, "0", null, "80"));
        assertEquals(emptyList(), states(7L, "1", null, "80"));
    }

    private static long rule(String ruleType, String status, long project) {
        // Saves an enabled rule for org 1 with the given type, status and project, and returns its
        // id.
        return save("tcept_rule_config", "org", 1L, "project", project, "ruletype", ruleType, "status", status,
                "enable", "1", "rulepurpose", "qs,nssb").getLong("id");
    }

    @Test
    void privateRuleOfTheProjectElseTheSharedPlansRule() {
        long shared = rule("share", "C", 0L);
        // A private rule in status A is passed over, so the shared rule linked from the plan for
        // org 1 and project 2 is returned.
        rule("private", "A", 2L);
        DynamicObject plan = record("tcept_proj_sharplan", "status", "C", "enable", "1");
        row(plan, "orgentity", "org", 1L);
        row(plan, "projectentity", "project", 2L);
        row(plan, "ruleentity", "rule", shared);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        assertEquals(shared, service.queryOneFitRuleByProject(1L, 2L).getLong("id"));
        // Once the project has its own private rule in status C, that rule wins over the shared
        // one.
        long own = rule("private", "C", 2L);
        assertEquals(own, service.queryOneFitRuleByProject(1L, 2L).getLong("id"));
        // Project 3 is in no plan and has no rule of its own, so the result is null.
        assertNull(service.queryOneFitRuleByProject(1L, 3L));
    }
}
