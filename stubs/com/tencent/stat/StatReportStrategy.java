/*
 * Stand-in for Tencent MTA's report strategy (analytics SDK, not served here).
 */
package com.tencent.stat;

public enum StatReportStrategy {
    /**
     * Only APP_LAUNCH exists here, while MTA defines more strategies.
     */
    APP_LAUNCH
}
