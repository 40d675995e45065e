package com.melrorel.entity;

import java.util.Date;

import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A batch of log rows collected from a monitored database; gatherLogContent is a JSON array of rows.
 */
@Data
@Document("dbinfo_log_state")
public class DbInfoLogState {

    private String id;
    private String dbInfoLogId;
    private String lastTime;
    private Long resTimes;
    private String errorMsg;
    private String gatherLogContent;
    private Integer rowsNum;
    private String logSize;
    private Date createTime;
}
