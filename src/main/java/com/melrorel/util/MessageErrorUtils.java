/*
 * Records or clears the current error of a monitored item in message_error, with the item's id as
 * _id.
 */
package com.melrorel.util;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

/**
 * Keeps the current error of each monitored item in the collection message_error.
 */
@Component
public class MessageErrorUtils {

    @Autowired
    private MongoTemplate mongoTemplate;

    public void setErrorMsgHandler(String id, String errorMsg) {
        Query query = Query.query(Criteria.where("_id").is(id));
        // A null or empty message means the item has no error, so its document is removed;
        // removing a missing one changes nothing.
        if (StringUtils.isEmpty(errorMsg)) {
            mongoTemplate.remove(query, "message_error");
        } else {
            // The upsert creates the document on the first error and afterwards overwrites message
            // and time, so there is one document per id.
            mongoTemplate.upsert(query, Update.update("errorMsg", errorMsg).set("createTime", new Date()), "message_error");
        }
    }
}
