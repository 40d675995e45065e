package com.melrorel.util.staticvar;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StaticKeys {

    /** Set by the node-count licence check while more nodes report than are licensed. */
    public static boolean STOP_SAVE_DATA = false;

    /** Syslog hostnames reported by the forwarder, each with its remark. */
    public static Map<String, String> SYSLOG_IP_MAP = new ConcurrentHashMap<>();
}
