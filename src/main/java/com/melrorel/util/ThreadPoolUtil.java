/*
 * One shared pool of four threads; extra tasks wait in its queue.
 */
package com.melrorel.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {

    public static ExecutorService executor = Executors.newFixedThreadPool(4);
}
