/*
 * Checks StringEscaper's JID escaping. Space, ", &, ', /, :, <, > and @ each become a backslash
 * plus two hex digits and round-trip. Null stays null, and any whitespace becomes \20. A backslash
 * becomes \5c only where it would otherwise read as an escape sequence.
 */
package com.mitenix.neearly.chat;

import org.junit.Test;

import static com.mitenix.neearly.chat.StringEscaper.escape;
import static com.mitenix.neearly.chat.StringEscaper.unescape;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** JID escaping. */
public class StringEscaperTest {

    @Test
    public void specialCharsRoundTrip() {
        String raw = "a b\"c&d'e/f:g<h>i@j";
        String escaped = "a\\20b\\22c\\26d\\27e\\2ff\\3ag\\3ch\\3ei\\40j";
        assertEquals(escaped, escape(raw));
        assertEquals(raw, unescape(escaped));
        assertEquals("ann\\40mail.example", escape("ann@mail.example"));
        assertNull(escape(null));
        assertNull(unescape(null));
    }

    @Test
    public void backslashIsEscapedOnlyBeforeAnEscapeSequence() {
        assertEquals("a\\x\\", escape("a\\x\\"));
        assertEquals("\\5c20\\5c5c", escape("\\20\\5c"));
        assertEquals("\\20\\5c", unescape("\\5c20\\5c5c"));
        // Sequences that are not valid escapes, such as \zz or a trailing \2, pass through
        // unescape unchanged.
        assertEquals("\\zz\\2", unescape("\\zz\\2"));
    }

    @Test
    public void anyWhitespaceBecomesASpace() {
        assertEquals("a\\20b\\20c", escape("a\tb\nc"));
        assertEquals("a b c", unescape(escape("a\tb\nc")));
    }
}
