package com.melrorel.entity;

import java.util.Date;

import lombok.Data;

/**
 * A syslog batch of one device; each device has its own collection, see DeviceSyslogService.save.
 */
@Data
public class DeviceSyslogInfo {

    private String id;
    private String gatherLogContent;
    private String gatherRows;
    private String logSize;
    private Date createTime;
}
