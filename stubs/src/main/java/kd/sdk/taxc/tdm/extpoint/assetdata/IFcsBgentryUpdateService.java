package kd.sdk.taxc.tdm.extpoint.assetdata;

import java.util.List;

/** Stand-in of the host platform (its SDK): updates the change entries of a property record. */
public interface IFcsBgentryUpdateService {

    boolean isUpdateOverwriteEnabled();

    void updateFcsBgentry(Long sourceId, List<Long> assetIdList);
}
