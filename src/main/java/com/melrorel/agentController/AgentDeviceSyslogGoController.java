/*
 * Receives syslog batches forwarded by wglog-syslog and the device remark list it reports, and
 * checks the agent token on every request. Each log batch is stored with its size through
 * DeviceSyslogService under the hostname transformed by hostnameReplace. The raw hostname is added
 * to the shared StaticKeys.SYSLOG_IP_MAP with an empty remark if it is not already there. The
 * remark endpoint fills or overwrites entries in that same map, so a host can enter it from either
 * endpoint in either order. On success the response is an empty JSON object; otherwise its
 * "result" key carries a message.
 */
package com.melrorel.agentController;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.melrorel.config.CommonConfig;
import com.melrorel.entity.DeviceSyslogInfo;
import com.melrorel.service.DeviceSyslogService;
import com.melrorel.service.LogSizeInfoService;
import com.melrorel.util.RestUtil;
import com.melrorel.util.TokenUtils;
import com.melrorel.util.staticvar.StaticKeys;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <p>
 * Reçoit les journaux syslog des équipements et les remarques d'IP remontés par wglog-syslog
 * </p>
 *
 */
@Controller
@RequestMapping("/agentDeviceSyslogGo")
public class AgentDeviceSyslogGoController {

    private static final Logger logger = LoggerFactory.getLogger(AgentDeviceSyslogGoController.class);

    @Autowired
    private TokenUtils tokenUtils;
    @Autowired
    private CommonConfig commonConfig;
    @Autowired
    private DeviceSyslogService deviceSyslogService;
    @Autowired
    private LogSizeInfoService logSizeInfoService;
    @Autowired
    private RestUtil restUtil;

    /**
     * Only an empty hostname rejects the request; a missing gatherLogContent or gatherRows is
     * passed on as null.
     */
    @ResponseBody
    @RequestMapping("/minTask")
    public JSONObject minTask(@RequestBody String paramBean) {
        JSONObject agentJsonObject = JSONUtil.parseObj(paramBean);
        logger.debug("wglog-syslog上报日志监控数据-------------" + agentJsonObject.toString());
        JSONObject resultJson = new JSONObject();
        if (!tokenUtils.checkAgentToken(agentJsonObject)) {
            logger.error("Token is error");
            resultJson.set("result", "Token is error");
            return resultJson;
        }
        try {
            // While STOP_SAVE_DATA is set, the request passes the token check but returns null, so
            // nothing is saved and no result body is given.
            if (StaticKeys.STOP_SAVE_DATA) {
                logger.error("当前节点数量超过授权节点数量，停止接收数据");
                return null;
            }
            String hostname = agentJsonObject.getStr("hostname");
            String gatherRows = agentJsonObject.getStr("gatherRows");
            if (StringUtils.isEmpty(hostname)) {
                logger.error("hostname is null");
                resultJson.set("result", "error: hostname is null");
                return resultJson;
            }
            String gatherLogContent = agentJsonObject.getStr("gatherLogContent");
            DeviceSyslogInfo deviceSyslogInfo = new DeviceSyslogInfo();
            deviceSyslogInfo.setGatherLogContent(gatherLogContent);
            deviceSyslogInfo.setGatherRows(gatherRows);
            // The size text returned by addLogSize is stored together with the batch.
            deviceSyslogInfo.setLogSize(logSizeInfoService.addLogSize(gatherLogContent));
            // The record is saved under the hostname produced by hostnameReplace, while the cache
            // below is keyed on the raw hostname.
            deviceSyslogService.save(deviceSyslogInfo,deviceSyslogService.hostnameReplace(hostname));
            //Enregistrer le nom d'hôte dans le cache des IP syslog
            addHostnameMap(hostname);
            logger.info(hostname + "----------上报日志行数----------" + gatherRows);
        } catch (Exception e) {
            logger.error("解析syslog日志监控上报数据错误", e);
            resultJson.set("result", "系统处理异常，请稍后重试");
        }
        return resultJson;
    }

    /**
     * Only inserts: an existing entry, including a remark set through minTaskRemark, is left as it
     * is. Failures are logged here and never reach the caller, so the already saved log stands.
     */
    private void addHostnameMap(String hostname) {
        try {
            //Ajouter l'hôte au cache avec une remarque vide s'il n'y est pas encore
            StaticKeys.SYSLOG_IP_MAP.putIfAbsent(hostname, "");
        } catch (Exception e) {
            logger.error("syslog缓存设备IP错误", e);
        }
    }

    /**
     * Expects content as comma-separated host:remark pairs. For "sw1:core,sw2,:x", sw1 gets
     * "core", sw2 gets an empty remark, and the entry with no host is skipped.
     */
    @ResponseBody
    @RequestMapping("/minTaskRemark")
    public JSONObject minTaskRemark(@RequestBody String paramBean) {
        JSONObject agentJsonObject = JSONUtil.parseObj(paramBean);
        logger.debug("wglog-syslog上报日志监控数据-------------" + agentJsonObject.toString());
        JSONObject resultJson = new JSONObject();
        if (!tokenUtils.checkAgentToken(agentJsonObject)) {
            logger.error("Token is error");
            resultJson.set("result", "Token is error");
            return resultJson;
        }
        try {
            String content = agentJsonObject.getStr("content");
            if (StringUtils.isEmpty(content)) {
                logger.error("content is null");
                resultJson.set("result", "error: content is null");
                return resultJson;
            }
            logger.info("wglog-syslog上报设备IP备注----------" + content);
            String[] hostInfoArrs = content.split(",");
            for(String hostInfo : hostInfoArrs) {
                // Because every colon splits, only the text between the first and second colon
                // becomes the remark, so "a:b:c" stores "b".
                String hostname = hostInfo.split(":")[0];
                if(StringUtils.isEmpty(hostname)) {
                    continue;
                }
                // Unlike addHostnameMap, this always writes and replaces any cached remark. A
                // trailing colon, as in "sw2:", leaves one element after split and so stores an
                // empty remark.
                if(hostInfo.split(":").length>1) {
                    String remark = hostInfo.split(":")[1];
                    if(!StringUtils.isEmpty(remark)) {
                        StaticKeys.SYSLOG_IP_MAP.put(hostname,remark);
                    }else {
                        StaticKeys.SYSLOG_IP_MAP.put(hostname,"");
                    }
                }else {
                    StaticKeys.SYSLOG_IP_MAP.put(hostname,"");
                }
            }
        } catch (Exception e) {
            logger.error("解析syslog上报IP备注错误", e);
            resultJson.set("result", "系统处理异常，请稍后重试");
        }
        return resultJson;
    }
}
