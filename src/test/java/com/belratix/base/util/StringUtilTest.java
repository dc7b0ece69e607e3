package com.belratix.base.util;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringUtilTest {

    @Test
    public void base64EncodePadsAndBreaksLines() {
        assertEquals("aGVsbG8=", StringUtil.base64Encode("hello"));
        String line = "aGVsbG8g".repeat(8); // 48 characters in, 64 out
        assertEquals(line + "\r\naGk=", StringUtil.base64Encode("hello ".repeat(8) + "hi"));
    }
}
