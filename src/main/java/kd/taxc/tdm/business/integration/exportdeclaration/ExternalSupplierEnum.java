/*
 * Registers each external supplier with its template path, the template parameter name that
 * carries its parsed JSON, and the integration service that customises processing. Each constant
 * holds one service instance, reused on every call.
 */
package kd.taxc.tdm.business.integration.exportdeclaration;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * 外部供应商
 */
public enum ExternalSupplierEnum {
    /**
     * 迅诺
     */
    XUNUO("XUNUO", "xunuo/gbd.vm", "bgds",new XuNuoExportDeclarationDataIntegrateServiceImpl());

    private String code;

    private String vMMappingUrl;

    private String vMMappingParseParamName;

    private IExportDeclarationDataIntegrateService exportDeclarationDataIntegrateService;

    ExternalSupplierEnum(String code, String vMMappingUrl, String vMMappingParseParamName, IExportDeclarationDataIntegrateService exportDeclarationDataIntegrateService) {
        this.code = code;
        this.vMMappingUrl = vMMappingUrl;
        this.vMMappingParseParamName = vMMappingParseParamName;
        this.exportDeclarationDataIntegrateService = exportDeclarationDataIntegrateService;
    }

    /**
     * For XUNUO, "[{...}]" becomes {"bgds": parsed array, "org": orgId}. The input must be a JSON
     * array because parseArray is used.
     */
    public Map<String, Object> getParamMap(String strJsonData, Long orgId) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put(this.getvMMappingParseParamName(), JSON.parseArray(strJsonData));
        paramMap.put("org", orgId);
        return paramMap;
    }

    public String getCode() {
        return code;
    }

    public String getvMMappingUrl() {
        return vMMappingUrl;
    }

    public String getvMMappingParseParamName() {
        return vMMappingParseParamName;
    }

    public IExportDeclarationDataIntegrateService getExportDeclarationDataIntegrateService() {
        return exportDeclarationDataIntegrateService;
    }
}
