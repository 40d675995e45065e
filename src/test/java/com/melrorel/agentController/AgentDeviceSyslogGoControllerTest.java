/*
 * Tests the syslog forwarder endpoints: a batch is stored in its host's collection and the
 * hostname is cached, remark lists fill the hostname cache, and refused requests leave both
 * MongoDB and the cache untouched.
 */
package com.melrorel.agentController;

import com.melrorel.ServerTestBase;
import com.melrorel.util.staticvar.StaticKeys;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentDeviceSyslogGoControllerTest extends ServerTestBase {

    private static final String BATCH = "/agentDeviceSyslogGo/minTask";
    private static final String REMARK = "/agentDeviceSyslogGo/minTaskRemark";

    @Test
    void batchStoredInHostCollectionAndHostnameCached() throws Exception {
        String answer = postJson(BATCH, "{\"wgToken\":\"" + TOKEN + "\",\"hostname\":\"192.168.1.5\",\"gatherRows\":\"2\",\"gatherLogContent\":\"up\\ndown\"}");

        // Success answers with an empty JSON object, not the result key used by the database
        // endpoint.
        assertEquals("{}", answer);
        List<Document> stored = mongoTemplate.findAll(Document.class, "device_syslog_192_168_1_5");
        assertEquals(1, stored.size());
        assertEquals("up\ndown", stored.get(0).getString("gatherLogContent"));
        assertEquals("2", stored.get(0).getString("gatherRows"));
        // up, a newline and down make 7 bytes in UTF-8.
        assertEquals("7B", stored.get(0).getString("logSize"));
        // A hostname first seen in a batch is cached with an empty remark.
        assertEquals(Map.of("192.168.1.5", ""), StaticKeys.SYSLOG_IP_MAP);
    }

    @Test
    void remarksFillTheHostCache() throws Exception {
        // Content is comma-separated host:remark pairs; sw2 without a colon gets an empty remark,
        // and :x, whose host is empty, is dropped.
        String answer = postJson(REMARK, "{\"wgToken\":\"" + TOKEN + "\",\"content\":\"sw1:core,sw2,:x\"}");

        assertEquals("{}", answer);
        assertEquals(Map.of("sw1", "core", "sw2", ""), StaticKeys.SYSLOG_IP_MAP);
    }

    @Test
    void refusedRequestsStoreNothing() throws Exception {
        // This endpoint puts the error text in the result key itself.
        assertEquals("{\"result\":\"Token is error\"}", postJson(BATCH, "{\"wgToken\":\"bad\",\"hostname\":\"h1\",\"gatherLogContent\":\"x\"}"));
        assertEquals("{\"result\":\"Token is error\"}", postJson(REMARK, "{\"wgToken\":\"bad\",\"content\":\"h1:core\"}"));
        assertEquals("{\"result\":\"error: hostname is null\"}", postJson(BATCH, "{\"wgToken\":\"" + TOKEN + "\",\"hostname\":\"\",\"gatherLogContent\":\"x\"}"));
        assertEquals("{\"result\":\"error: content is null\"}", postJson(REMARK, "{\"wgToken\":\"" + TOKEN + "\",\"content\":\"\"}"));
        // With STOP_SAVE_DATA set, a valid batch is dropped with an empty body; finally resets the
        // static flag so that later tests in the shared context still save.
        StaticKeys.STOP_SAVE_DATA = true;
        try {
            assertEquals("", postJson(BATCH, "{\"wgToken\":\"" + TOKEN + "\",\"hostname\":\"h1\",\"gatherLogContent\":\"x\"}"));
        } finally {
            StaticKeys.STOP_SAVE_DATA = false;
        }
        assertTrue(mongoTemplate.getCollectionNames().stream().noneMatch(name -> name.startsWith("device_syslog_")));
        assertTrue(StaticKeys.SYSLOG_IP_MAP.isEmpty());
    }
}
