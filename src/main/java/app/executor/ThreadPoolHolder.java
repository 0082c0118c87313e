/*
 * Each instance owns a fixed pool of two threads made by PoolThreadFactory, plus an untyped tag.
 */
package app.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPoolHolder extends apk.ApkFileHandle {

    public final ExecutorService pool = Executors.newFixedThreadPool(2, new PoolThreadFactory());
    public Object tag;
}
