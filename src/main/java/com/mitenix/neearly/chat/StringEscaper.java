/*
 * Converts text to and from a backslash escape form in which space, double quote, ampersand,
 * apostrophe, slash, colon, less-than, greater-than and at sign each become a backslash plus two
 * characters, for example "a b@c" becomes "a\20b\40c". escape scans the input once, writing a code
 * for each listed character and for any other whitespace, and writes a backslash as \5c only when
 * the next two characters would otherwise read as a code. unescape turns the listed codes back and
 * copies everything else. Both methods return null for null.
 */
package com.mitenix.neearly.chat;

public class StringEscaper {

    public static String escape(String string) {
        if (string == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(string.length() + 8);
        for (int i = 0, n = string.length(); i < n; i++) {
            char ch = string.charAt(i);

            switch (ch) {
                case ' ':
                    sb.append("\\20");
                    break;
                case '"':
                    sb.append("\\22");
                    break;
                case '&':
                    sb.append("\\26");
                    break;
                case '\'':
                    sb.append("\\27");
                    break;
                case '/':
                    sb.append("\\2f");
                    break;
                case ':':
                    sb.append("\\3a");
                    break;
                case '<':
                    sb.append("\\3c");
                    break;
                case '>':
                    sb.append("\\3e");
                    break;
                case '@':
                    sb.append("\\40");
                    break;

                case '\\':
                    // Positions past the end read as -1, so a backslash in the last or
                    // second-to-last place never matches a code and is copied as is.
                    int next = ((i + 1) < n) ? string.charAt(i + 1) : -1;
                    int nextnext = ((i + 2) < n) ? string.charAt(i + 2) : -1;
                    // Example: input \20 becomes \5c20, which unescape turns back into \20, while
                    // input \x stays \x.
                    if ((next == '2'
                            && (nextnext == '0' || nextnext == '2' || nextnext == '6'
                            || nextnext == '7' || nextnext == 'f'))
                            || (next == '3' && (nextnext == 'a' || nextnext == 'c' || nextnext == 'e'))
                            || (next == '4' && nextnext == '0')
                            || (next == '5' && nextnext == 'c'))
                        // Translate \ to \5c, because we're about to output
                        // something
                        // that looks like it contains an escape sequence
                        sb.append("\\5c");
                    else
                        // Output backslash directly
                        sb.append(ch);
                    break;

                default:
                    // Whitespace other than a plain space, such as a tab or newline, also becomes
                    // \20, so unescape returns it as a plain space.
                    if (Character.isWhitespace(ch)) {
                        sb.append("\\20");
                    } else {
                        sb.append(ch);
                    }
            }
        }

        return sb.toString();
    }

    public static String unescape(String string) {
        if (string == null) {
            return null;
        }

        char[] inChar = string.toCharArray();
        StringBuilder sb = new StringBuilder(inChar.length);

        for (int i = 0, n = inChar.length; i < n; i++) {
            char ch = string.charAt(i);

            // A code needs two characters after the backslash, and matching is case-sensitive, so
            // \2F or \3A is copied unchanged.
            if (ch == '\\' && i + 2 < n) {
                char firstDigit = inChar[i + 1];
                char secondDigit = inChar[i + 2];

                // Adding 2 here, plus the loop's own increment, moves past the whole
                // three-character sequence.
                if (firstDigit == '2' && secondDigit == '0') {
                    sb.append(' ');
                    i += 2;
                } else if (firstDigit == '2' && secondDigit == '2') {
                    sb.append('"');
                    i += 2;
                } else if (firstDigit == '2' && secondDigit == '6') {
                    sb.append('&');
                    i += 2;
                } else if (firstDigit == '2' && secondDigit == '7') {
                    sb.append('\'');
                    i += 2;
                } else if (firstDigit == '2' && secondDigit == 'f') {
                    sb.append('/');
                    i += 2;
                } else if (firstDigit == '3' && secondDigit == 'a') {
                    sb.append(':');
                    i += 2;
                } else if (firstDigit == '3' && secondDigit == 'c') {
                    sb.append('<');
                    i += 2;
                } else if (firstDigit == '3' && secondDigit == 'e') {
                    sb.append('>');
                    i += 2;
                } else if (firstDigit == '4' && secondDigit == '0') {
                    sb.append('@');
                    i += 2;
                } else if (firstDigit == '5' && secondDigit == 'c') {
                    sb.append('\\');
                    i += 2;
                } else {
                    // An unknown pair keeps the backslash, and the following characters are copied
                    // by the next iterations, so \zz stays \zz.
                    sb.append(ch);
                }
            } else {
                sb.append(ch);
            }
        }

        return sb.toString();
    }
}
