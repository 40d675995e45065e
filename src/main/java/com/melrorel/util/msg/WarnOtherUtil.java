package com.melrorel.util.msg;

import com.melrorel.config.CommonConfig;
import com.melrorel.entity.DbInfoLog;
import com.melrorel.entity.DbInfoLogState;
import com.melrorel.service.DbInfoLogStateService;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

/**
 * Mails the warnings of monitored databases to the configured recipient. The beans are handed to
 * static fields when the context starts, so the controllers can call the static methods from the
 * thread pool. Failures are logged, never thrown.
 */
@Component
public class WarnOtherUtil {

    private static final Logger logger = LoggerFactory.getLogger(WarnOtherUtil.class);

    /** Ids of the databases whose outage was already mailed. */
    private static final Set<String> DOWN_IDS = ConcurrentHashMap.newKeySet();

    private static JavaMailSender mailSender;
    private static CommonConfig commonConfig;
    private static DbInfoLogStateService dbInfoLogStateService;

    @Autowired
    private JavaMailSender javaMailSender;
    @Autowired
    private CommonConfig config;
    @Autowired
    private DbInfoLogStateService stateService;

    @PostConstruct
    public void init() {
        mailSender = javaMailSender;
        commonConfig = config;
        dbInfoLogStateService = stateService;
    }

    /**
     * down true mails once per outage; down false mails that the database is back, only after an
     * outage was mailed.
     */
    public static void sendDbDown(DbInfoLog dbInfoLog, boolean down) {
        try {
            String id = dbInfoLog.getId();
            if (down && DOWN_IDS.add(id)) {
                send("Database down: " + id, "<p>Database " + id + " is down</p>");
            } else if (!down && DOWN_IDS.remove(id)) {
                send("Database back: " + id, "<p>Database " + id + " is back, response time " + dbInfoLog.getResTimes() + " ms</p>");
            }
        } catch (Exception e) {
            logger.error("sendDbDown error", e);
        }
    }

    /**
     * Mails the collected log rows of a database as an HTML table; empty content mails nothing.
     */
    public static void sendDbLogWarn(DbInfoLog dbInfoLog, DbInfoLogState dbInfoLogState) {
        try {
            String content = dbInfoLogState.getGatherLogContent();
            if (StringUtils.isEmpty(content)) {
                return;
            }
            send("Database log rows: " + dbInfoLog.getId(), "<p>Database " + dbInfoLog.getId() + " logged "
                    + dbInfoLogState.getRowsNum() + " rows</p><table>" + dbInfoLogStateService.queryResultToHtml(content) + "</table>");
        } catch (Exception e) {
            logger.error("sendDbLogWarn error", e);
        }
    }

    private static void send(String subject, String html) throws Exception {
        MimeMessage message = mailSender.createMimeMessage();
        MimeMessageHelper helper = new MimeMessageHelper(message, "UTF-8");
        helper.setFrom(commonConfig.getWarnMailFrom());
        helper.setTo(commonConfig.getWarnMailTo());
        helper.setSubject(subject);
        helper.setText(html, true);
        mailSender.send(message);
    }
}
