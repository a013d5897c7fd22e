package kd.taxc.tdm.business.landAppreciation;

/**
 * 清算单元划分
 */
public class ClearingUnitService {
}
