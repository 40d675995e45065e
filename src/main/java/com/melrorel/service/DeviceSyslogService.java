/*
 * Stores each syslog batch of a device in a collection named after the device's hostname, giving
 * every batch a fresh id and creation time.
 */
package com.melrorel.service;

import com.melrorel.entity.DeviceSyslogInfo;
import com.melrorel.util.UUIDUtil;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class DeviceSyslogService {

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Makes a hostname fit a collection name: 192.168.1.5 gives 192_168_1_5.
     */
    public String hostnameReplace(String hostname) {
        // Every character other than a letter, digit or underscore becomes one underscore, so a.b
        // and a-b land in the same collection.
        return hostname.replaceAll("[^A-Za-z0-9_]", "_");
    }

    public void save(DeviceSyslogInfo deviceSyslogInfo, String name) {
        // Any id the caller set is overwritten, so each call inserts a new document instead of
        // replacing one.
        deviceSyslogInfo.setId(UUIDUtil.getUUID());
        deviceSyslogInfo.setCreateTime(new Date());
        // name is appended as given, so a hostname has to go through hostnameReplace first to give
        // names such as device_syslog_192_168_1_5.
        mongoTemplate.save(deviceSyslogInfo, "device_syslog_" + name);
    }
}
