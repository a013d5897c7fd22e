package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

/** Stand-in of the host platform: a save validator; it collects its messages per data entity. */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    /**
     * Messages only collect in these maps here; nothing in this stub stops a save as the
     * platform's validators do.
     */
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();
    private final Map<ExtendedDataEntity, List<String>> fatalErrors = new LinkedHashMap<>();

    public abstract void validate();

    /** The host hands in the records to validate. */
    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        fatalErrors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    public Map<ExtendedDataEntity, List<String>> getErrorMessages() {
        return errors;
    }

    public Map<ExtendedDataEntity, List<String>> getFatalErrorMessages() {
        return fatalErrors;
    }
}
