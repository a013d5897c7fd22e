package kd.bos.entity;

/** Stand-in of the host platform: what EntityTypeUtil.createFilterColumns works on. */
public class GetFilterFieldsParameter {
    private final MainEntityType mainEntityType;
    private boolean flexFieldNeedExpand;
    private boolean needAliasEmptyFieldProp;

    public GetFilterFieldsParameter(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public boolean isFlexFieldNeedExpand() {
        return flexFieldNeedExpand;
    }

    public void setFlexFieldNeedExpand(boolean flexFieldNeedExpand) {
        this.flexFieldNeedExpand = flexFieldNeedExpand;
    }

    public void setNeedAliasEmptyFieldProp(boolean needAliasEmptyFieldProp) {
        this.needAliasEmptyFieldProp = needAliasEmptyFieldProp;
    }
}
