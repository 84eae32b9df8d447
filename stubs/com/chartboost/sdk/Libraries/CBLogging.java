// Stand-in for the Chartboost ad SDK's logging levels.
package com.chartboost.sdk.Libraries;

/**
 * Only ALL here; Chartboost also defines NONE and INTEGRATION.
 */
public final class CBLogging {
    public enum Level { ALL }
}
