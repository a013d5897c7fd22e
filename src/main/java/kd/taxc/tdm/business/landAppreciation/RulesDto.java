/*
 * Holds one rule-config entry row after loadRuleConfig converts it: the sale-use ids it applies
 * to, the self-held flag, the tax state it yields, and a map from field key to the Guava Range
 * that getSaleStateByRuleConfig tests.
 */
package kd.taxc.tdm.business.landAppreciation;

import com.google.common.collect.Range;

import java.util.List;
import java.util.Map;

public class RulesDto {
    private List<Long> salestateIds;
    private Map<String, Range> map;
    private String taxState;

    private String kszc;

    public List<Long> getSalestateIds() {
        return salestateIds;
    }

    public void setSalestateIds(List<Long> salestateIds) {
        this.salestateIds = salestateIds;
    }

    public Map<String, Range> getMap() {
        return map;
    }

    public void setMap(Map<String, Range> map) {
        this.map = map;
    }

    public String getTaxState() {
        return taxState;
    }

    public void setTaxState(String taxState) {
        this.taxState = taxState;
    }

    public String getKszc() {
        return kszc;
    }

    public void setKszc(String kszc) {
        this.kszc = kszc;
    }
}
