/*
 * Builds the JSON bodies answered to agents: success with optional data, or error with a message.
 */
package com.melrorel.util;

import cn.hutool.json.JSONObject;

public class ResDataUtils {

    public static String resetSuccessJson(Object data) {
        JSONObject json = new JSONObject();
        json.set("result", "success");
        // With null data the key is left out, giving {"result":"success"}.
        if (data != null) {
            json.set("data", data);
        }
        return json.toString();
    }

    public static String resetErrorJson(String msg) {
        JSONObject json = new JSONObject();
        json.set("result", "error");
        json.set("msg", msg);
        return json.toString();
    }
}
