package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the host platform: the filter columns a flex field adds ("<flex>_<dimension>"). */
public class CreateExtendFilterFieldsResult {
    private final List<String> registerPropertyListeners = new ArrayList<>();

    public CreateExtendFilterFieldsResult(FlexProp flexProp) {
        for (String dimension : flexProp.getDimensions()) {
            registerPropertyListeners.add(flexProp.getName() + "_" + dimension);
        }
    }

    public List<String> getRegisterPropertyListeners() {
        return registerPropertyListeners;
    }
}
