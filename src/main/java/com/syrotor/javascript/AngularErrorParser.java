/*
 * Pulls the first file, line and column position out of an error text, for building a
 * DiagnosticsUtils.
 */
package com.syrotor.javascript;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds where an Angular error happened: the first "file:line:column" of its stack.
 */
final class AngularErrorParser {
    private static final Pattern POSITION = Pattern.compile("([^\\s()]+):(\\d+):(\\d+)");

    private AngularErrorParser() {
    }

    /**
     * The file as name, the column as version and the line as version code; an empty name and
     * line 0 when the stack names no position.
     */
    static DiagnosticsUtils parse(String error) {
        // A null error is matched as an empty text, so it takes the no-position branch.
        Matcher position = POSITION.matcher(error == null ? "" : error);
        if (!position.find()) {
            return new DiagnosticsUtils("", "", 0);
        }
        // A line number too long for an int makes parseInt throw NumberFormatException.
        return new DiagnosticsUtils(position.group(1), position.group(3), Integer.parseInt(position.group(2)));
    }
}
