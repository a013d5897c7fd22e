package kd.taxc.tdm.business.depreciation;

import java.util.List;

import kd.sdk.taxc.tdm.extpoint.assetdata.IFcsBgentryUpdateService;

/**
 * Default implementation of the fixed asset entry update service.
 * This class provides a basic implementation that can be overridden by custom plugins.
 *
 * 默认的固资变动里面服务实现
 */
public class DefaultFcsBgentryUpdateService implements IFcsBgentryUpdateService {

    /**
     * false keeps the built-in change-range update running.
     */
    @Override
    public boolean isUpdateOverwriteEnabled() {
        // 默认实现不覆盖更新, 执行builtin的逻辑
        return false;
    }

    /**
     * Does nothing; the built-in update already ran before this call.
     */
    @Override
    public void updateFcsBgentry(Long sourceId, List<Long> assetIdList){
        // 默认实现不做处理，可由插件覆盖
    }


}
