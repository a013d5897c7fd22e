package kd.taxc.bdtaxr.common.dto;

/** Stand-in of the tax base library: base class of the rows of an Excel export. */
public class BaseRowModel {
}
