/*
 * Holds a ThreadPoolHolder reference, with a volatile static instance field visible across
 * threads.
 */
package app.executor;

public final class TaskManager extends apk.ApkFileHandle {

    public static volatile TaskManager instance;
    public ThreadPoolHolder executor;
}
