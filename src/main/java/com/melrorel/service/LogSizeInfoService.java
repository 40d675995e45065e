package com.melrorel.service;

import cn.hutool.core.date.DateUtil;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Counts the bytes of received logs per day in the collection log_size_info, one document a day.
 */
@Service
public class LogSizeInfoService {

    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Adds the content's UTF-8 size to today's total and returns that size as text, such as 1.5KB.
     */
    public String addLogSize(String content) {
        long size = content == null ? 0 : content.getBytes(StandardCharsets.UTF_8).length;
        mongoTemplate.upsert(Query.query(Criteria.where("_id").is(DateUtil.today())), new Update().inc("logSize", size), "log_size_info");
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("0.##").format(value) + UNITS[unit];
    }
}
