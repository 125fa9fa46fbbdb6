/*
 * Callback contract for reporting progress as current out of total, and for reporting a failure.
 */
package com.briralix.icycling.qiniu.utils;

public interface IOnProcess
{
    void onProcess(long current, long total);

    void onFailure(final Exception ex);
}
