package kd.bos.entity.filter;

/** Stand-in of the host platform: the conditions entered in a filter grid (no member is used). */
public class FilterCondition {
}
