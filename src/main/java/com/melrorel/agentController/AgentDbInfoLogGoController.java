/*
 * Receives the periodic database audit report posted by the Go agent, checks its token, then
 * updates each monitored database record and stores its collected log batches. Database records
 * are handled first, so their stored copies and error messages are ready when the log states that
 * point to them by dbInfoLogId are processed. Log batches over 5000 rows are cut by
 * splitStateByRows into several separately saved states. Smaller batches, and batches that fail to
 * split, are saved whole. Warnings run on the shared thread pool, so the request does not wait for
 * them.
 */
package com.melrorel.agentController;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONConfig;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.melrorel.config.CommonConfig;
import com.melrorel.entity.DbInfoLog;
import com.melrorel.entity.DbInfoLogState;
import com.melrorel.service.DbInfoLogService;
import com.melrorel.service.DbInfoLogStateService;
import com.melrorel.service.LogInfoService;
import com.melrorel.service.LogSizeInfoService;
import com.melrorel.util.MessageErrorUtils;
import com.melrorel.util.ResDataUtils;
import com.melrorel.util.ThreadPoolUtil;
import com.melrorel.util.TokenUtils;
import com.melrorel.util.msg.WarnOtherUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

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
 * Reçoit les données d'audit des journaux de base de données remontées par l'agent Go
 * </p>
 *
 */
@Controller
@RequestMapping("/agentDbInfoLogGo")
public class AgentDbInfoLogGoController {

    private static final Logger logger = LoggerFactory.getLogger(AgentDbInfoLogGoController.class);

    @Resource
    private LogInfoService logInfoService;
    @Autowired
    private LogSizeInfoService logSizeInfoService;
    @Autowired
    private DbInfoLogService dbInfoLogService;
    @Autowired
    private DbInfoLogStateService dbInfoLogStateService;
    @Autowired
    private MessageErrorUtils messageErrorUtils;
    @Autowired
    private TokenUtils tokenUtils;
    @Autowired
    private CommonConfig commonConfig;

    @ResponseBody
    @RequestMapping("/minTask")
    public String minTask(@RequestBody String paramBean) {
        JSONObject agentJsonObject = JSONUtil.parseObj(paramBean);
        // The token is checked before any field of the payload is used; a bad token returns an
        // error JSON and nothing is stored.
        if (!tokenUtils.checkAgentToken(agentJsonObject)) {
            logger.error("Token is error");
            return ResDataUtils.resetErrorJson("Token is error");
        }
        logger.debug("server-backup数据库日志审计上报数据-------------" + agentJsonObject.toString());
        // One timestamp per request is shared by every updated record and saved log state, and is
        // also the base from which split parts get their offset times.
        Date nowTime = new Date();
        try {
            JSONArray dbInfosJsonArr = agentJsonObject.getJSONArray("dbInfoLogsUpdate");
            JSONArray dbLogsJsonArr = agentJsonObject.getJSONArray("dbInfoLogStatesUpdate");
            // A missing dbInfoLogStatesUpdate is allowed and only skips log storage, but a missing
            // dbInfoLogsUpdate rejects the whole report.
            if (dbInfosJsonArr == null) {
                logger.error("dbInfosUpdate is null");
                return ResDataUtils.resetErrorJson("dbInfosUpdate is null");
            }
            Map<String, String> errorMsgMap = new HashMap<String, String>();
            List<DbInfoLog> dbInfoList = JSONUtil.toList(dbInfosJsonArr, DbInfoLog.class);
            // Holds the stored copy of each reported database, keyed by id and loaded before
            // updateById, so log-state warnings can look up their database by dbInfoLogId. A
            // database with no stored record is skipped, and the rest of the report goes on.
            Map<String, DbInfoLog> historyDbInfoLog = new HashMap<String, DbInfoLog>();
            for (DbInfoLog dbInfo : dbInfoList) {
                DbInfoLog dbInfoSaved = dbInfoLogService.selectById(dbInfo.getId());
                if (dbInfoSaved == null) {
                    logger.error("dbInfoLog not found: " + dbInfo.getId());
                    continue;
                }
                historyDbInfoLog.put(dbInfoSaved.getId(), dbInfoSaved);
                // A state of "1" stamps the reported record with the request time and passes the
                // stored record, with its resTimes refreshed from the report, to sendDbDown with
                // false. Any other state passes true and leaves createTime unset.
                if ("1".equals(dbInfo.getDbState())) {
                    dbInfo.setCreateTime(nowTime);
                    dbInfoSaved.setResTimes(dbInfo.getResTimes());
                    ThreadPoolUtil.executor.execute(() -> WarnOtherUtil.sendDbDown(dbInfoSaved, false));
                } else {
                    ThreadPoolUtil.executor.execute(() -> WarnOtherUtil.sendDbDown(dbInfoSaved, true));
                }
                // The reported object, not the stored copy, is what gets written back.
                dbInfoLogService.updateById(dbInfo);
                // Every reported database passes its error message to setErrorMsgHandler, even an
                // empty one; only non-empty messages are also kept in errorMsgMap.
                messageErrorUtils.setErrorMsgHandler(dbInfo.getId(), dbInfo.getErrorMsg());
                if (!StringUtils.isEmpty(dbInfo.getErrorMsg())) {
                    errorMsgMap.put(dbInfo.getId(), dbInfo.getErrorMsg());
                }
            }
            if (null != dbLogsJsonArr) {
                List<DbInfoLogState> dbInfoLogStateList = JSONUtil.toList(dbLogsJsonArr, DbInfoLogState.class);
                for (DbInfoLogState dbInfoLogState : dbInfoLogStateList) {
                    // Empty content gets a size of "0B" and zero rows; splitStateByRows also
                    // returns nothing for it, so it is saved whole.
                    dbInfoLogState.setCreateTime(nowTime);
                    if (StringUtils.isEmpty(dbInfoLogState.getGatherLogContent())) {
                        dbInfoLogState.setLogSize("0B");
                        dbInfoLogState.setRowsNum(0);
                    }
                    // Si le journal dépasse 5000 lignes, il est découpé et persisté en plusieurs
                    // enregistrements dbinfo_log_state au lieu d'un seul énorme.
                    List<DbInfoLogState> partStates = splitStateByRows(dbInfoLogState, nowTime);
                    // An empty list means no split happened, so the original state is saved
                    // unchanged.
                    if (partStates.isEmpty()) {
                        dbInfoLogStateService.save(dbInfoLogState);
                    } else {
                        for (DbInfoLogState partState : partStates) {
                            dbInfoLogStateService.save(partState);
                        }
                    }
                    // A log state's error message is passed on only when its database reported no
                    // error of its own in this request, so the database's message takes
                    // precedence.
                    if (StringUtils.isEmpty(errorMsgMap.get(dbInfoLogState.getDbInfoLogId()))) {
                        messageErrorUtils.setErrorMsgHandler(dbInfoLogState.getDbInfoLogId(), dbInfoLogState.getErrorMsg());
                    }
                    // Split parts already went through addLogSize while being built, so it is
                    // called here only for content saved whole.
                    if (partStates.isEmpty()) {
                        logSizeInfoService.addLogSize(dbInfoLogState.getGatherLogContent());
                    }
                    // The warning always receives the original unsplit state, plus the stored
                    // record from this request's batch that matches its dbInfoLogId.
                    ThreadPoolUtil.executor.execute(() -> WarnOtherUtil.sendDbLogWarn(historyDbInfoLog.get(dbInfoLogState.getDbInfoLogId()), dbInfoLogState));
                }
            }
        } catch (Exception e) {
            logger.error("解析server-backup数据库采集日志数据错误", e);
            return ResDataUtils.resetErrorJson("系统处理异常，请稍后重试");
        }
        return ResDataUtils.resetSuccessJson(null);
    }

    /**
     * Découpage des données de journal de base de données remontées par l'agent Go :
     * - <= 5000 lignes (ou en cas d'erreur) : retour vide, l'état est enregistré tel quel par l'appelant ;
     * - au-delà de 5000 lignes : découpage du tableau gatherLogContent par tranches de 5000 lignes,
     *   chaque tranche ayant son propre contenu, nombre de lignes, taille de journal et heure de création,
     *   et étant enregistrée comme un DbInfoLogState indépendant.
     */
    private List<DbInfoLogState> splitStateByRows(DbInfoLogState src, Date baseTime) {
        // The list stays empty, which tells the caller to save the state whole, for empty content,
        // a reported rowsNum of 5000 or less, a parsed array of 5000 elements or fewer, or any
        // exception.
        List<DbInfoLogState> result = new ArrayList<DbInfoLogState>();
        try {
            String content = src.getGatherLogContent();
            if (StringUtils.isEmpty(content)) {
                return result;
            }
            Integer rowsNum = src.getRowsNum();
            // A null rowsNum does not skip the split; the element count of the parsed array
            // decides instead.
            if (rowsNum != null && rowsNum <= 5000) {
                return result;
            }
            // Null values are kept during parsing and re-serializing, so null fields inside rows
            // survive into the parts.
            JSONConfig config = JSONConfig.create().setIgnoreNullValue(false);
            JSONArray allRows = JSONUtil.parseArray(content, config);
            if (allRows.size() <= 5000) {
                return result;
            }
            int partIndex = 0;
            // For 12345 rows the loop makes parts [0,5000), [5000,10000) and [10000,12345), with
            // rowsNum 5000, 5000 and 2345.
            for (int start = 0; start < allRows.size(); start += 5000) {
                int end = Math.min(start + 5000, allRows.size());
                JSONArray partRows = new JSONArray(config);
                partRows.addAll(allRows.subList(start, end));
                String partContent = partRows.toString();
                DbInfoLogState partState = new DbInfoLogState();
                // Each part copies the database id, lastTime, resTimes and error message from the
                // source, and has its own content, row count, size and createTime.
                partState.setDbInfoLogId(src.getDbInfoLogId());
                partState.setLastTime(src.getLastTime());
                partState.setResTimes(src.getResTimes());
                partState.setErrorMsg(src.getErrorMsg());
                partState.setGatherLogContent(partContent);
                partState.setRowsNum(end - start);
                // Ajoutez l'horodatage dans l'ordre pour garantir l'ordre chronologique du journal de la tranche.
                partState.setCreateTime(new Date(baseTime.getTime() + partIndex * 1000L));
                // addLogSize runs once per part, and the text it returns becomes that part's
                // logSize.
                partState.setLogSize(logSizeInfoService.addLogSize(partContent));
                result.add(partState);
                partIndex++;
            }
        } catch (Exception e) {
            logger.error("数据库日志切割错误，改为整体保存，dbInfoLogId=" + src.getDbInfoLogId(), e);
            // Clearing drops any parts built before the failure, so the caller saves the whole
            // state instead.
            result.clear();
        }
        return result;
    }
}
