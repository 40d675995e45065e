/*
 * Checks that an agent's JSON payload carries the token configured as agent.token.
 */
package com.melrorel.util;

import cn.hutool.json.JSONObject;

import com.melrorel.config.CommonConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TokenUtils {

    @Autowired
    private CommonConfig commonConfig;

    /**
     * True only when the payload's wgToken equals the configured agent token.
     */
    public boolean checkAgentToken(JSONObject agentJsonObject) {
        String token = agentJsonObject.getStr("wgToken");
        // A missing wgToken returns false instead of throwing.
        return token != null && token.equals(commonConfig.getAgentToken());
    }
}
