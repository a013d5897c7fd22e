package kd.taxc.bdtaxr.common.constant;

/** Stand-in of the tax base library: accrual constants. */
public class AccrualConstant {
    /** The id of the China taxation system record of bd_taxationsys. */
    public static final Long TAXSYSTEM_CHINA = 1L;
}
