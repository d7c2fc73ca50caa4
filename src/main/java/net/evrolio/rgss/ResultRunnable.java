/*
 * Callback told whether an operation, such as a download, succeeded.
 */
package net.evrolio.rgss;

public interface ResultRunnable {
    public abstract void run(boolean success);
}
