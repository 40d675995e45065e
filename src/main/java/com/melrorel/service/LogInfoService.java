package com.melrorel.service;

import org.springframework.stereotype.Service;

/**
 * Injected into AgentDbInfoLogGoController and DbInfoLogStateService; none of its members are used there.
 */
@Service
public class LogInfoService {
}
