/*
 * Checks that DirProtocol survives a serialize-and-parse round trip and that ParamMap.getInt falls
 * back to the caller's default.
 */
package com.bravetro.dir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravetro.dir.params.ParamMap;

import org.junit.Test;

public class DirProtocolTest {

    @Test
    public void aSerializedKeyReadsBackWithItsEmptyList() {
        final DirProtocol key = new DirProtocol();
        key.version = 2;
        key.listOne = new int[] {5, 7};
        // The empty list must come back as an empty array, because assertArrayEquals fails on
        // null.
        key.listTwo = new int[0];
        key.flag = true;
        final DirProtocol back = new DirProtocol(key.serialize());
        assertEquals(2, back.version);
        assertArrayEquals(new int[] {5, 7}, back.listOne);
        assertArrayEquals(new int[0], back.listTwo);
        assertTrue(back.flag);
    }

    @Test
    public void aMissingOrUnreadableNumberGivesTheDefault() {
        // "a" holds a non-number, "b" an empty value and "c" is absent, so each lookup yields the
        // default 4.
        final ParamMap params = new ParamMap("a=x;b=;", "=;");
        assertEquals(4, params.getInt("a", 4));
        assertEquals(4, params.getInt("b", 4));
        assertEquals(4, params.getInt("c", 4));
    }
}
