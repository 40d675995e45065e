/*
 * Reads monitored-database records from MongoDB by id and changes them through MongoBaseService,
 * whose update writes only the non-null fields of the given object.
 */
package com.melrorel.service;

import com.melrorel.entity.DbInfoLog;
import com.melrorel.util.mongo.MongoBaseService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class DbInfoLogService {

    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private MongoBaseService mongoBaseService;

    public DbInfoLog selectById(String id) {
        // Returns null when no document has this id.
        return mongoTemplate.findById(id, DbInfoLog.class);
    }

    /**
     * Only the fields set on dbInfoLog change; the others keep their stored values.
     */
    public void updateById(DbInfoLog dbInfoLog) {
        // The id is passed separately because MongoBaseService.update leaves _id out of the set
        // fields and matches the document on it.
        mongoBaseService.update(dbInfoLog, dbInfoLog.getId());
    }
}
