package com.amazon.dcp.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PatternHelpers {
    private PatternHelpers() {
    }

    /** Group 1 of the first match, or null if the pattern doesn't occur. */
    public static String getFirstGroupOfMatch(Pattern pattern, String input) {
        Matcher m = pattern.matcher(input);
        return m.find() ? m.group(1) : null;
    }

    /** The groups of the first match, in order; empty if the pattern doesn't occur. */
    public static List<String> getAllMatches(Pattern pattern, String input) {
        List<String> result = new ArrayList<String>();
        Matcher m = pattern.matcher(input);
        if (m.find()) {
            for (int i = 1; i <= m.groupCount(); i++) {
                result.add(m.group(i));
            }
        }
        return result;
    }
}
