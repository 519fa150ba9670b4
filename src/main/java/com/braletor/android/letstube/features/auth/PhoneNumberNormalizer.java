/*
 * Converts free-form phone input into an 11-digit mainland China number, and decides whether two
 * account identifiers refer to the same account. `mainlandLocal` is lenient enough to run on every
 * keystroke: it drops any non-digit, strips prefixes and truncates. `canonicalMainlandIdentity` is
 * strict: it rejects stray characters, needs exact prefix lengths and returns null unless the
 * number looks like a mainland mobile number.
 */
package com.braletor.android.letstube.features.auth;

/** Turns phone-number input into the local mainland China form. */
public final class PhoneNumberNormalizer {
  private static final int MAINLAND_NUMBER_LENGTH = 11;

  private PhoneNumberNormalizer() {}

  /**
   * Keeps only the digits of the input, strips a leading 0086, 86 or trunk 0 prefix,
   * and returns at most 11 digits.
   */
  public static String mainlandLocal(String value) {
    if (value == null || value.isEmpty()) return "";
    StringBuilder digitsBuilder = new StringBuilder();
    // `Character.digit` also accepts non-ASCII decimal digits, such as fullwidth ones, and each is
    // rewritten as its ASCII digit.
    value.codePoints().forEach(codePoint -> {
      int digit = Character.digit(codePoint, 10);
      if (digit >= 0) digitsBuilder.append((char) ('0' + digit));
    });
    String digits = digitsBuilder.toString();
    if (digits.startsWith("0086") && digits.length() > 4) {
      digits = digits.substring(4);
    } else if (digits.startsWith("86") && digits.length() > 2 && digits.charAt(2) == '1') {
      digits = digits.substring(2);
    } else if (digits.startsWith("01") && digits.length() == 12) {
      digits = digits.substring(1);
    }
    // Digits typed past 11 are dropped, which caps what the watcher lets the field hold.
    if (digits.length() > MAINLAND_NUMBER_LENGTH) {
      digits = digits.substring(0, MAINLAND_NUMBER_LENGTH);
    }
    return digits;
  }

  /**
   * Compares two account identities after canonicalizing equivalent mainland phone formats.
   * Email identities are compared case-insensitively.
   */
  public static boolean matchesAccountIdentity(String first, String second) {
    String left = first == null ? "" : first.trim();
    String right = second == null ? "" : second.trim();
    if (left.isEmpty() || right.isEmpty()) return false;
    // If either side contains '@', the pair is compared as emails. A phone and an email therefore
    // match only when their strings are equal ignoring case.
    if (left.contains("@") || right.contains("@")) return left.equalsIgnoreCase(right);
    String leftPhone = canonicalMainlandIdentity(left);
    String rightPhone = canonicalMainlandIdentity(right);
    return leftPhone != null && leftPhone.equals(rightPhone);
  }

  private static String canonicalMainlandIdentity(String value) {
    int length = value.length();
    StringBuilder digitsBuilder = new StringBuilder();
    for (int i = 0; i < length; i += Character.charCount(value.codePointAt(i))) {
      int codePoint = value.codePointAt(i);
      int digit = Character.digit(codePoint, 10);
      if (digit >= 0) {
        digitsBuilder.append((char) ('0' + digit));
      } else if (!isIdentitySeparator(codePoint)) {
        // Any character that is neither a digit nor a separator, such as a letter, means the value
        // is not a phone identity.
        return null;
      }
    }
    String digits = digitsBuilder.toString();
    // Prefixes are stripped only at exact lengths. For example, "+86 138 0013 8000" gives 13
    // digits, "8613800138000", which becomes "13800138000".
    if (digits.startsWith("0086") && digits.length() == 15) digits = digits.substring(4);
    else if (digits.startsWith("86") && digits.length() == 13) digits = digits.substring(2);
    else if (digits.startsWith("0") && digits.length() == 12) digits = digits.substring(1);
    boolean mainland = digits.length() == MAINLAND_NUMBER_LENGTH
        && digits.charAt(0) == '1'
        && digits.charAt(1) >= '3'
        && digits.charAt(1) <= '9';
    return mainland ? digits : null;
  }

  private static boolean isIdentitySeparator(int value) {
    return Character.isWhitespace(value) || "+＋-－–—()（）".indexOf(value) >= 0;
  }
}
