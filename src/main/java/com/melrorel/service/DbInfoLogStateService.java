/*
 * Stores, looks up and deletes DbInfoLogState records in MongoDB, handing paging, listing, saving
 * and updating to MongoBaseService and using MongoTemplate directly for counts, deletes and id
 * lookups. It also renders a JSON array of row maps as HTML table rows with escaped cells.
 * buildSplitStates cuts a large result into chunks of 5000 rows. Each chunk becomes its own state
 * record, added to a list the caller supplies, and one extra record holding every row is returned.
 */
package com.melrorel.service;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import com.melrorel.entity.DbInfoLog;
import com.melrorel.entity.DbInfoLogState;
import com.melrorel.util.UUIDUtil;
import com.melrorel.util.mongo.MongoBaseService;
import com.melrorel.util.mongo.PageQueryDto;
import com.melrorel.util.mongo.PageResultDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class DbInfoLogStateService {

    private static final Logger logger = LoggerFactory.getLogger(DbInfoLogStateService.class);

    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private MongoBaseService mongoBaseService;
    @Autowired
    private LogInfoService logInfoService;
    @Autowired
    private LogSizeInfoService logSizeInfoService;

    /**
     * currPage and pageSize go straight into the PageQueryDto, and results come back ordered by
     * createTime descending, so the newest records come first.
     */
    public PageResultDto selectByParams(List paramDtoList, int currPage, int pageSize) throws Exception {
        PageQueryDto pageQueryDto = new PageQueryDto();
        pageQueryDto.setSize(pageSize);
        pageQueryDto.setCurrentPageNum(currPage);
        // 需要查询的字段参数
        pageQueryDto.setParams(paramDtoList);
        return mongoBaseService.selectByParams(pageQueryDto, DbInfoLogState.class, "createTime", "DESC", "gatherLogContent");
    }

    public List<DbInfoLogState> selectAllByParams() {
        try {
            // On any failure the error is logged and an empty list is returned, so callers never
            // receive null from this method.
            return mongoBaseService.listByQuery(null, new DbInfoLogState());
        } catch (Exception e) {
            logger.error("查询错误", e);
        }
        return new ArrayList<>();
    }

    public void save(DbInfoLogState dbInfoState) {
        try {
            // A fresh UUID is always assigned, overwriting any id the caller set. A failed save is
            // only logged and not rethrown, so the caller cannot tell that it failed.
            dbInfoState.setId(UUIDUtil.getUUID());
            mongoBaseService.save(dbInfoState);
        } catch (Exception e) {
            logger.error("保存错误", e);
        }
    }

    public Long countByParams(List paramDtoList) throws Exception {
        PageQueryDto pageQueryDto = new PageQueryDto();
        // 每页10条
        pageQueryDto.setSize(10);
        // 第1页
        pageQueryDto.setCurrentPageNum(1);
        // 需要查询的字段参数
        pageQueryDto.setParams(paramDtoList);

        // Page number and size are filled in only because handleParam takes a PageQueryDto. The
        // count is taken from the query it builds from paramDtoList.
        Query query = mongoBaseService.handleParam(pageQueryDto);

        return mongoTemplate.count(query, DbInfoLogState.class);
    }

    public void deleteById(String[] id) throws Exception {
        // Removes every document whose _id is in the array. Ids with no matching document are
        // ignored.
        Query query = Query.query(Criteria.where("_id").in(id));
        mongoTemplate.remove(query, DbInfoLogState.class);
    }

    public void deleteById(String id) throws Exception {
        Query query = Query.query(Criteria.where("_id").is(id));
        mongoTemplate.remove(query, DbInfoLogState.class);
    }

    public void updateById(DbInfoLogState dbInfoLogState) throws Exception {
        // The id used to match the document is read from the entity itself, so it must be set
        // before this is called.
        mongoBaseService.update(dbInfoLogState, dbInfoLogState.getId());
    }

    public DbInfoLogState selectById(String id) throws Exception {
        // findById yields null when no document has this id.
        return mongoTemplate.findById(id, DbInfoLogState.class);
    }

    public List<DbInfoLogState> selectByIdArray(String ids) {
        Query query = new Query();
        Criteria criteria = new Criteria();
        // Splits a comma-separated id string, for example "a,b" becomes ["a","b"]. A null ids
        // throws NullPointerException here. Results are sorted by _id descending.
        List<String> values = Arrays.asList(ids.split(","));
        criteria.and("_id").in(values);
        query.addCriteria(criteria);
        query.with(Sort.by(Sort.Order.desc("_id")));
        return mongoTemplate.find(query, DbInfoLogState.class);
    }

    /**
     * Escapes the five HTML-special characters in one pass, so an existing "&amp;" becomes
     * "&amp;amp;" and is not left as it is. For example, "a<b" becomes "a&lt;b", and null becomes
     * "".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The header row starts with a blank cell and uses the first row's keys. Each data row starts
     * with a 1-based row number. Rows missing a key, or holding null for it, get an empty cell,
     * and keys that appear only in later rows are dropped. Example: [{"a":1},{"a":null,"b":2}]
     * gives header "a", row 1 with cell "1", and row 2 with an empty cell. On a parse or
     * conversion error, whatever was built so far is returned.
     */
    public String queryResultToHtml(String jsonStr) {
        StringBuilder tableHtml = new StringBuilder();
        try {
            JSONArray jsonArray = JSONUtil.parseArray(jsonStr);
            if (CollectionUtil.isEmpty(jsonArray)) {
                return "";
            }
            List<Map> list = JSONUtil.toList(jsonArray, Map.class);
            List<String> keyList = new ArrayList<>();
            //keys表头名
            tableHtml.append("<tr><td></td>");
            for (Object key : list.get(0).keySet()) {
                tableHtml.append("<td>" + escapeHtml(key.toString()) + "</td>");
                keyList.add(key.toString());
            }
            tableHtml.append("</tr>");
            int rowsCount = 1;
            for (Map<String, Object> map : list) {
                tableHtml.append("<tr><td>" + rowsCount + "</td>");
                for (String key : keyList) {
                    if (null != map.get(key)) {
                        tableHtml.append("<td>" + escapeHtml(map.get(key).toString()) + "</td>");
                    } else {
                        tableHtml.append("<td></td>");
                    }
                }
                tableHtml.append("</tr>");
                rowsCount++;
            }
        } catch (Exception e) {
            logger.error("queryResultToTable", e);
        }
        return tableHtml.toString();
    }

    /**
     * Takes an already-parsed array and otherwise does the same as the String overload; changes to
     * one should be mirrored in the other.
     */
    public String queryResultToHtml(JSONArray jsonArray) {
        StringBuilder tableHtml = new StringBuilder();
        try {
            if (CollectionUtil.isEmpty(jsonArray)) {
                return "";
            }
            List<Map> list = JSONUtil.toList(jsonArray, Map.class);
            List<String> keyList = new ArrayList<>();
            //keys表头名
            tableHtml.append("<tr><td></td>");
            for (Object key : list.get(0).keySet()) {
                tableHtml.append("<td>" + escapeHtml(key.toString()) + "</td>");
                keyList.add(key.toString());
            }
            tableHtml.append("</tr>");
            int rowsCount = 1;
            for (Map<String, Object> map : list) {
                tableHtml.append("<tr><td>" + rowsCount + "</td>");
                for (String key : keyList) {
                    if (null != map.get(key)) {
                        tableHtml.append("<td>" + escapeHtml(map.get(key).toString()) + "</td>");
                    } else {
                        tableHtml.append("<td></td>");
                    }
                }
                tableHtml.append("</tr>");
                rowsCount++;
            }
        } catch (Exception e) {
            logger.error("queryResultToTable", e);
        }
        return tableHtml.toString();
    }

    public DbInfoLogState buildSplitStates(List<Map<String, Object>> list, DbInfoLog dbInfo, DbInfoLogState dbInfoLogState, String lastTime, List<DbInfoLogState> stateList) {
        try {
            // Example: 12000 rows split into chunks of 5000, 5000 and 2000, which give three
            // entries in stateList.
            List<List<Map<String, Object>>> partList = splitList(list, 5000);
            long baseTime = System.currentTimeMillis();
            for (int i = 0; i < partList.size(); i++) {
                List<Map<String, Object>> partRows = partList.get(i);
                // The first chunk reuses and mutates the caller's dbInfoLogState. Later chunks get
                // new objects that copy only dbInfoLogId, lastTime and resTimes.
                DbInfoLogState partState = dbInfoLogState;
                if (i > 0) {
                    partState = new DbInfoLogState();
                    partState.setDbInfoLogId(dbInfo.getId());
                    partState.setLastTime(lastTime);
                    partState.setResTimes(dbInfoLogState.getResTimes());
                }
                String partContent = JSONUtil.toJsonStr(partRows);
                partState.setGatherLogContent(partContent);
                partState.setRowsNum(partRows.size());
                // Each chunk is stamped one second after the previous one (base, base+1s, base+2s,
                // and so on), so chunks taken in the same run get distinct createTime values and
                // keep their order when sorted by it.
                partState.setCreateTime(new Date(baseTime + i * 1000L));
                partState.setLogSize(logSizeInfoService.addLogSize(partContent));
                stateList.add(partState);
            }
            // The returned record covers all rows but is not added to stateList, and it has no
            // createTime, logSize or id set here. On an exception the method returns null, and
            // stateList may already hold some chunks.
            DbInfoLogState alertState = new DbInfoLogState();
            alertState.setDbInfoLogId(dbInfo.getId());
            alertState.setLastTime(lastTime);
            alertState.setResTimes(dbInfoLogState.getResTimes());
            alertState.setRowsNum(list.size());
            alertState.setGatherLogContent(JSONUtil.toJsonStr(list));
            return alertState;
        } catch (Exception e) {
            logger.error("数据库日志切割错误", e);
        }
        return null;
    }

    /**
     * Returns subList views of the input, so a structural change to the original list later makes
     * them invalid. A null or empty list, or a size of zero or less, gives an empty result.
     */
    public <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>();
        if (list == null || list.isEmpty() || size <= 0) {
            return result;
        }
        for (int i = 0; i < list.size(); i += size) {
            // Math.min trims the last chunk: with 12001 rows and size 5000 the chunks are
            // [0,5000), [5000,10000) and [10000,12001).
            result.add(list.subList(i, Math.min(i + size, list.size())));
        }
        return result;
    }

}
