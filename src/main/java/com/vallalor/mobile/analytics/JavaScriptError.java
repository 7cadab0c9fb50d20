/*
 * Builds a Bugsnag exception from a JavaScript error's class name, message and stack text, parsing
 * each non-blank stack line into a frame with an empty class name.
 */
package com.vallalor.mobile.analytics;

import com.bugsnag.android.BugsnagException;

import java.util.ArrayList;
import java.util.List;

/**
 * The Throwable reported for a JavaScript error: Bugsnag reports it under the JS error's class and
 * message, with frames read from its stack text ("method@file:line:column", one a line).
 */
class JavaScriptError extends BugsnagException {

    JavaScriptError(String className, String message, String stack) {
        super(className, message, toFrames(stack));
    }

    private static StackTraceElement[] toFrames(String stack) {
        List<StackTraceElement> frames = new ArrayList<>();
        for (String line : stack.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int at = line.indexOf('@');
            // A line without '@' is taken whole as the method name, with an empty file and line
            // -1.
            String method = at >= 0 ? line.substring(0, at) : line;
            String location = at >= 0 ? line.substring(at + 1) : "";
            String file = location;
            int lineNumber = -1;
            String[] parts = location.split(":");
            // "file:line:column": the file itself may hold colons (a URL), so count from the end.
            if (parts.length >= 3 && parts[parts.length - 2].matches("\\d+")) {
                lineNumber = Integer.parseInt(parts[parts.length - 2]);
                file = location.substring(0, location.lastIndexOf(':', location.lastIndexOf(':') - 1));
            }
            frames.add(new StackTraceElement("", method, file, lineNumber));
        }
        return frames.toArray(new StackTraceElement[0]);
    }
}
