/*
 * Lets a running operation be cancelled; the flag says whether it may be interrupted.
 */
package com.briralix.icycling.qiniu.utils;

public interface ICancel
{
    boolean cancel(boolean mayInterruptIfRunning);
}
