package com.melrorel.util;

import org.springframework.stereotype.Component;

/**
 * Injected into AgentDeviceSyslogGoController; none of its members are used there.
 */
@Component
public class RestUtil {
}
