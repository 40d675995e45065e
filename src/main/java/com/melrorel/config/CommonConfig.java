package com.melrorel.config;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings of application.properties read by the controllers and utilities.
 */
@Data
@Component
public class CommonConfig {

    @Value("${agent.token}")
    private String agentToken;
    @Value("${warn.mail.from}")
    private String warnMailFrom;
    @Value("${warn.mail.to}")
    private String warnMailTo;
}
