/*
 * Contract every analytics back end implements, so AnalyticsManager can forward events, errors,
 * identity, metadata and the enabled switch to each one alike.
 */
package com.vallalor.mobile.analytics;

import java.util.Map;

interface AnalyticsTracker {
    public void start();

    public void flush();

    public void setMetadata(Map<String, String> metadata);

    public void identify(String userName);

    public void track(String eventID, Map<String, String> metadata);

    public void trackTimed(String eventID, Map<String, String> metadata);

    public void trackError(String errorID, Map<String, String> metadata, Throwable error);

    public void reportError(String errorID, Map<String,Object> data, Map<String, String> metadata);

    public void setEnabled(boolean enable);
}
