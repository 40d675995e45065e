/*
 * Tests the database-agent report endpoint end to end. Each test posts reports as the agent does,
 * then reads MongoDB and the GreenMail inbox to check the updated record, the stored log states
 * and their splitting into parts, the daily byte total, message_error and the warning mails.
 * Warning mails are sent from the thread pool, so mails polls the inbox instead of reading it
 * once.
 */
package com.melrorel.agentController;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.melrorel.ServerTestBase;
import com.melrorel.entity.DbInfoLog;
import com.melrorel.entity.DbInfoLogState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentDbInfoLogGoControllerTest extends ServerTestBase {

    private static final String URL = "/agentDbInfoLogGo/minTask";

    /**
     * The stored record starts up (dbState 1) with resTimes 12, so a test can see which fields a
     * report changes.
     */
    private void storeDb(String id, String errorMsg) {
        DbInfoLog dbInfoLog = new DbInfoLog();
        dbInfoLog.setId(id);
        dbInfoLog.setDbState("1");
        dbInfoLog.setResTimes(12L);
        dbInfoLog.setErrorMsg(errorMsg);
        mongoTemplate.save(dbInfoLog);
    }

    /**
     * Builds the agent's body: the token, a one-element dbInfoLogsUpdate array and, only when
     * states are given, dbInfoLogStatesUpdate.
     */
    private String report(JSONObject dbInfo, JSONObject... states) throws Exception {
        JSONObject body = new JSONObject().set("wgToken", TOKEN).set("dbInfoLogsUpdate", new JSONArray().set(dbInfo));
        if (states.length > 0) {
            body.set("dbInfoLogStatesUpdate", new JSONArray(Arrays.asList(states)));
        }
        return postJson(URL, body.toString());
    }

    private List<DbInfoLogState> states(String dbInfoLogId) {
        List<DbInfoLogState> states = mongoTemplate.find(Query.query(Criteria.where("dbInfoLogId").is(dbInfoLogId)), DbInfoLogState.class);
        // Parts of one split get increasing creation times, so after this sort the first part
        // comes first.
        states.sort(Comparator.comparing(DbInfoLogState::getCreateTime));
        return states;
    }

    /** The mails about one database, once count of them came or after three seconds. */
    private List<MimeMessage> mails(String id, int count) throws Exception {
        List<MimeMessage> mails = new ArrayList<>();
        // Up to 30 polls of 100 ms, about three seconds; each poll rebuilds the list from all
        // received mails, keeping those whose subject ends in ": id".
        for (int wait = 0; wait < 30 && mails.size() < count; wait++) {
            Thread.sleep(100);
            mails.clear();
            for (MimeMessage mail : MAIL.getReceivedMessages()) {
                if (mail.getSubject().endsWith(": " + id)) {
                    mails.add(mail);
                }
            }
        }
        return mails;
    }

    @Test
    void reportUpdatesRecordAndStoresStatesSplittingLargeOnes() throws Exception {
        storeDb("r1", "old error");
        JSONArray rows = new JSONArray();
        // 5001 rows exceed the 5000-row part size by one, so this state is stored as parts of 5000
        // and 1 rows.
        for (int i = 0; i < 5001; i++) {
            rows.add(new JSONObject().set("n", i));
        }
        String answer = report(new JSONObject().set("id", "r1").set("dbState", "1").set("resTimes", 30),
                new JSONObject().set("dbInfoLogId", "r1").set("rowsNum", 1).set("logSize", "9B").set("gatherLogContent", "[{\"n\":1}]"),
                new JSONObject().set("dbInfoLogId", "r1").set("rowsNum", 5001).set("lastTime", "t1").set("gatherLogContent", rows.toString()));

        assertEquals("{\"result\":\"success\"}", answer);
        DbInfoLog stored = mongoTemplate.findById("r1", DbInfoLog.class);
        assertEquals(30L, stored.getResTimes());
        // The report has no errorMsg, and the partial update writes only non-null fields, so the
        // stored error survives.
        assertEquals("old error", stored.getErrorMsg());
        assertNotNull(stored.getCreateTime());
        List<DbInfoLogState> states = states("r1");
        assertEquals(3, states.size());
        // The small state is stored whole, keeping the agent's logSize 9B and no lastTime; the
        // split parts carry lastTime t1.
        DbInfoLogState whole = states.stream().filter(s -> s.getLastTime() == null).findFirst().get();
        assertEquals("9B", whole.getLogSize());
        List<DbInfoLogState> parts = states.stream().filter(s -> "t1".equals(s.getLastTime())).collect(Collectors.toList());
        assertEquals(5000, parts.get(0).getRowsNum());
        assertEquals(5000, JSONUtil.parseArray(parts.get(0).getGatherLogContent()).size());
        assertEquals(1, parts.get(1).getRowsNum());
        assertEquals("[{\"n\":5000}]", parts.get(1).getGatherLogContent());
        // [{"n":5000}] is 12 bytes, so each part's logSize is computed from its own content rather
        // than copied.
        assertEquals("12B", parts.get(1).getLogSize());
        // The whole state's 9 bytes, then both parts, which hold one comma less and one pair of brackets more.
        long total = mongoTemplate.findAll(Document.class, "log_size_info").get(0).getLong("logSize");
        assertEquals(9 + rows.toString().length() + 1, total);
    }

    @Test
    void downMailedOnceThenBackAndLogRowsMailedAsTable() throws Exception {
        storeDb("w1", null);
        report(new JSONObject().set("id", "w1").set("dbState", "0"));
        // Waiting for the first down mail makes sure the outage is recorded before the second down
        // report, which then sends no second down mail.
        mails("w1", 1);
        // Still down, and now with one log row whose text a<b has to arrive escaped in the mail's
        // table.
        report(new JSONObject().set("id", "w1").set("dbState", "0"),
                new JSONObject().set("dbInfoLogId", "w1").set("rowsNum", 1).set("gatherLogContent", "[{\"sql\":\"a<b\"}]"));
        report(new JSONObject().set("id", "w1").set("dbState", "1").set("resTimes", 44));

        // Asking for four makes the poll run the full time, so a duplicate mail would still be
        // caught by the check for exactly three.
        List<MimeMessage> mails = mails("w1", 4);
        assertEquals(3, mails.size());
        List<String> subjects = new ArrayList<>();
        for (MimeMessage mail : mails) {
            subjects.add(mail.getSubject());
            if (mail.getSubject().startsWith("Database log rows")) {
                // The table starts with a header row whose first cell is empty, then numbers each
                // row from 1, with < written as &lt;.
                assertTrue(GreenMailUtil.getBody(mail).contains("<table><tr><td></td><td>sql</td></tr><tr><td>1</td><td>a&lt;b</td></tr></table>"));
            }
            if (mail.getSubject().startsWith("Database back")) {
                // The back mail carries the response time from the report that ended the outage,
                // 44.
                assertTrue(GreenMailUtil.getBody(mail).contains("44 ms"));
            }
        }
        assertTrue(subjects.containsAll(List.of("Database down: w1", "Database log rows: w1", "Database back: w1")));
    }

    @Test
    void refusedReportsStoreNothing() throws Exception {
        storeDb("b1", null);
        // A wrong token is refused, and its dbState 0 is never applied.
        String badToken = postJson(URL, "{\"wgToken\":\"bad\",\"dbInfoLogsUpdate\":[{\"id\":\"b1\",\"dbState\":\"0\"}]}");
        assertEquals("{\"result\":\"error\",\"msg\":\"Token is error\"}", badToken);
        // A report with states but no dbInfoLogsUpdate is refused as a whole, so its state is not
        // saved either.
        String noDbInfos = postJson(URL, "{\"wgToken\":\"" + TOKEN + "\",\"dbInfoLogStatesUpdate\":[{\"dbInfoLogId\":\"b1\"}]}");
        assertEquals("{\"result\":\"error\",\"msg\":\"dbInfosUpdate is null\"}", noDbInfos);
        assertEquals("1", mongoTemplate.findById("b1", DbInfoLog.class).getDbState());
        assertEquals(0, mongoTemplate.count(new Query(), DbInfoLogState.class));
    }

    @Test
    void unknownDatabaseSkippedAndRestOfReportSaved() throws Exception {
        storeDb("k1", null);
        // The first entry names an id with no stored record; it is skipped without failing the
        // report, and k1 is still updated and its state saved.
        String answer = postJson(URL, "{\"wgToken\":\"" + TOKEN + "\",\"dbInfoLogsUpdate\":[{\"id\":\"ghost\",\"dbState\":\"1\"},"
                + "{\"id\":\"k1\",\"dbState\":\"1\",\"resTimes\":55}],\"dbInfoLogStatesUpdate\":[{\"dbInfoLogId\":\"k1\",\"gatherLogContent\":\"[]\"}]}");
        assertEquals("{\"result\":\"success\"}", answer);
        assertEquals(55L, mongoTemplate.findById("k1", DbInfoLog.class).getResTimes());
        // Content [] is an empty array and is still stored as one state.
        assertEquals(1, states("k1").size());
    }

    @Test
    void emptyStateSavedWholeAndErrorKeptThenCleared() throws Exception {
        storeDb("e1", null);
        // The state has no gatherLogContent, so it is saved whole with logSize 0B and rowsNum 0 in
        // place of the agent's 7.
        report(new JSONObject().set("id", "e1").set("dbState", "0").set("errorMsg", "refused"),
                new JSONObject().set("dbInfoLogId", "e1").set("rowsNum", 7).set("errorMsg", "state error"));
        // The record's errorMsg, not the state's, goes to message_error under the record's id.
        Document error = mongoTemplate.findById("e1", Document.class, "message_error");
        assertEquals("refused", error.getString("errorMsg"));
        DbInfoLogState state = states("e1").get(0);
        assertEquals("0B", state.getLogSize());
        assertEquals(0, state.getRowsNum());

        // An empty errorMsg removes the message_error entry, as
        // MessageErrorUtils.setErrorMsgHandler does for empty text.
        report(new JSONObject().set("id", "e1").set("dbState", "1").set("errorMsg", ""));
        assertNull(mongoTemplate.findById("e1", Document.class, "message_error"));
    }
}
