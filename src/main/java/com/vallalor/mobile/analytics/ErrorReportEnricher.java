package com.vallalor.mobile.analytics;

import com.bugsnag.android.Callback;
import com.bugsnag.android.Report;
import com.bugsnag.android.Severity;

import java.util.Map;

/**
 * A class that will enrich the error reports with useful details.
 */
class ErrorReportEnricher implements Callback {

  private final String libraryVersion;
  private final Severity severity;
  private final String groupingHash;
  /**
   * Reported as the notifier version, e.g. "2.12.4 (Android 1.0)" when libraryVersion is "1.0".
   */
  private final String notifierVersion = "2.12.4";

  private Map<String, String> extraData = null;
  private Map<String, Object> nativeErrorMetadata = null;

  ErrorReportEnricher(String libraryVersion, String severityDescription, Map<String, String> extraData, Map<String, Object> nativeErrorMetadata, String groupingHash) {
    this.libraryVersion = libraryVersion;
    this.severity = toSeverity(severityDescription);
    this.extraData = extraData;
    this.nativeErrorMetadata = nativeErrorMetadata;
    this.groupingHash = groupingHash;
  }

  /**
   * Any unrecognised name falls back to WARNING.
   */
  Severity toSeverity(String severity) {
    switch (severity) {
      case "warning" :
        return Severity.WARNING;
      case "info" :
        return Severity.INFO;
      case "error" :
        return Severity.ERROR;
    }
    return Severity.WARNING;
  }

  @Override
  public void beforeNotify(Report report) {
    // report.getNotifier().*() is the metadata about the NOTIFIER that is sending the error data
    report.getNotifier().setName("Bugsnag for React Native");
    report.getNotifier().setURL("https://github.com/bugsnag/bugsnag-react-native");
    report.getNotifier().setVersion(String.format("%s (Android %s)", this.notifierVersion, this.libraryVersion));

    // report.getError().*() is the metadata about the ERROR itself
    report.getError().setSeverity(this.severity);

    // Null keeps the default grouping.
    if (this.groupingHash != null) {
      report.getError().setGroupingHash(this.groupingHash);
    }

    if (this.extraData != null) {
      for(String key : this.extraData.keySet()) {
        // Caller-supplied details go into the "TableauExtra" category, kept apart from
        // "native_error".
        report.getError().addToTab("TableauExtra", key, this.extraData.get(key));
      }
    }

    // Adding native error metadata object
    if (nativeErrorMetadata != null) {
        for (String key : nativeErrorMetadata.keySet()) {
          report.getError().addToTab("native_error", key, nativeErrorMetadata.get(key));
        }
    }

    // When report.getError().getContext() reads "MainActivity", the caller's "Where" entry is passed in its place.
    if ("MainActivity".equals(report.getError().getContext()) && this.extraData != null && this.extraData.containsKey("Where")){
        report.getError().setContext(this.extraData.get("Where"));
    }
  }
}
