package com.melrorel.entity;

import java.util.Date;

import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A monitored database, as stored in MongoDB and as reported by the Go agent.
 */
@Data
@Document("dbinfo_log")
public class DbInfoLog {

    private String id;
    private String dbState;
    private Date createTime;
    private Long resTimes;
    private String errorMsg;
}
