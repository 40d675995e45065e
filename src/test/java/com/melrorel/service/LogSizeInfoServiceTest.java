/*
 * Tests that addLogSize formats a string's byte size and adds it to today's log_size_info total.
 */
package com.melrorel.service;

import cn.hutool.core.date.DateUtil;

import com.melrorel.ServerTestBase;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LogSizeInfoServiceTest extends ServerTestBase {

    @Autowired
    private LogSizeInfoService logSizeInfoService;

    @Test
    void sizeTextAndDailyTotal() {
        assertEquals("0B", logSizeInfoService.addLogSize(null));
        // "é" is two bytes in UTF-8, plus one byte for "1", giving 3B.
        assertEquals("3B", logSizeInfoService.addLogSize("é1"));
        assertEquals("1.5KB", logSizeInfoService.addLogSize("x".repeat(1536)));
        // 9/4 MiB is 2359296 bytes, shown as 2.25MB.
        assertEquals("2.25MB", logSizeInfoService.addLogSize("x".repeat(1024 * 1024 * 9 / 4)));

        Document today = mongoTemplate.findById(DateUtil.today(), Document.class, "log_size_info");
        // The null call adds nothing, so the total is 3 + 1536 + 2359296.
        assertEquals(3 + 1536 + 1024 * 1024 * 9 / 4, today.getLong("logSize"));
    }
}
