package com.DraroRa.Common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynamicConfigParserTest {
    @Test
    public void keepsPairsInOrderSkippingLinesWithoutAKey() {
        DynamicConfigKeyValueStore store = new DynamicConfigParser()
                .parse("com.amazon.dcp/fetched=true\n\nno pair here\n=orphan\r\n url = http://h/?a=b \n");
        assertEquals(2, store.getNumKeys());
        assertEquals("com.amazon.dcp/fetched", store.getKey(0));
        assertEquals("true", store.getValue(0));
        assertEquals("url", store.getKey(1));
        assertEquals("http://h/?a=b", store.getValue(1));
    }
}
