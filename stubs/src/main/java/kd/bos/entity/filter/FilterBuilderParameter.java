package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

/** Stand-in of the host platform: what a filter builder works on. */
public class FilterBuilderParameter {
    private final MainEntityType mainEntityType;
    private final FilterCondition filterCondition;
    private final List<String> flexFields = new ArrayList<>();
    private boolean checkInput;

    public FilterBuilderParameter(MainEntityType mainEntityType, FilterCondition filterCondition) {
        this.mainEntityType = mainEntityType;
        this.filterCondition = filterCondition;
    }

    public FilterBuilderParameter setCheckInput(boolean checkInput) {
        this.checkInput = checkInput;
        return this;
    }

    public void addFlexField(String flexField) {
        flexFields.add(flexField);
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public List<String> getFlexFields() {
        return flexFields;
    }
}
