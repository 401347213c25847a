package com.brarilia.common.unifiedapi;

import com.brarilia.oauth2.utils.OAuthApiUtils;
import com.gustavofao.jsonapi.Models.ErrorModel;

import java.util.List;
import java.util.Map;

/**
 * Request headers and error texts of the unified API.
 */
public class UnifiedApiUtils {

    /**
     * The same headers as the account API's requests.
     */
    public static Map<String, String> getCommonHeader(String authorization, String mainUrl) {
        return OAuthApiUtils.getCommonHeader(authorization, mainUrl);
    }

    /**
     * One line per error: "status title: detail".
     */
    public static String getReadableErrorReport(List<ErrorModel> errors) {
        StringBuilder report = new StringBuilder();
        for (ErrorModel error : errors) {
            if (report.length() > 0) {
                report.append('\n');
            }
            report.append(error.getStatus()).append(' ').append(error.getTitle()).append(": ").append(error.getDetail());
        }
        return report.toString();
    }
}
