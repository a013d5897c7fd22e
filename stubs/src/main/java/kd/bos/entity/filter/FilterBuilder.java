package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.CreateExtendFilterFieldsResult;
import kd.bos.entity.property.FlexProp;
import kd.bos.service.IUserService;

/**
 * Stand-in of the host platform: builds a filter that matches all (FilterCondition has no members)
 * and reports one result per added flex field that the schema holds as "flex".
 */
public class FilterBuilder {
    private final FilterBuilderParameter parameter;
    private final Map<String, CreateExtendFilterFieldsResult> flexPropExtendResultMap = new LinkedHashMap<>();
    private FilterObject filterObject;

    public FilterBuilder(FilterBuilderParameter parameter) {
        this.parameter = parameter;
    }

    public void setUserService(IUserService userService) {
    }

    public void buildFilter(boolean checkInput) {
        filterObject = new FilterObject();
        flexPropExtendResultMap.clear();
        for (String flexField : parameter.getFlexFields()) {
            Object property = parameter.getMainEntityType().getAllFields().get(flexField);
            if (property instanceof FlexProp) {
                flexPropExtendResultMap.put(flexField, new CreateExtendFilterFieldsResult((FlexProp) property));
            }
        }
    }

    public Map<String, CreateExtendFilterFieldsResult> getFlexPropExtendResultMap() {
        return flexPropExtendResultMap;
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }
}
