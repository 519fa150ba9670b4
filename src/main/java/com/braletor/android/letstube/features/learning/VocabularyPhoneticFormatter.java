/*
 * Reduces a raw phonetic string to its first transcription wrapped in slashes. For example, "英
 * [həˈləʊ]; [hɛˈloʊ]" loses its label prefix and brackets and becomes "/həˈləʊ/". A lone "-" is
 * returned bare, and null or blank input gives "".
 */
package com.braletor.android.letstube.features.learning;

final class VocabularyPhoneticFormatter {
    private VocabularyPhoneticFormatter() {
    }

    static String primary(String raw) {
        if (raw == null) return "";
        String normalized = raw.trim()
                .replaceFirst("^(美音?|英音?)\\s*[:：]?\\s*", "")
                .trim();
        if (normalized.equals("-")) return normalized;
        normalized = stripWrappers(normalized);
        if (normalized.isEmpty()) return "";
        String first = "";
        // Splits on ASCII or full-width semicolons and commas, pipes, or whitespace. The first
        // segment that is non-empty after stripping wins.
        for (String segment : normalized.split("[;；,，|]|\\s+")) {
            first = stripWrappers(segment);
            if (!first.isEmpty()) break;
        }
        return first.isEmpty() ? "" : "/" + first + "/";
    }

    /**
     * Strips runs of slashes, brackets and whitespace at both ends only, never inside the value.
     */
    private static String stripWrappers(String value) {
        return value == null
                ? ""
                : value.trim()
                .replaceFirst("^[/\\[\\]\\s]+", "")
                .replaceFirst("[/\\[\\]\\s]+$", "")
                .trim();
    }
}
