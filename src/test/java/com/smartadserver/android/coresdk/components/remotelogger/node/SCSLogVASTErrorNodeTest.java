/*
 * Checks the JSON that SCSLogVASTErrorNode builds. Keys come out sorted, including inside a nested
 * map, and an extra with the same name as a built-in key replaces the built-in value. A null
 * response omits its key, and an extra that JSONObject cannot hold, such as NaN, makes
 * getJSONObject return null.
 */
package com.smartadserver.android.coresdk.components.remotelogger.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SCSLogVASTErrorNodeTest {

    @Test
    public void jsonHasSortedKeysAndExtrasOverrideBuiltInOnes() {
        Map<String, Object> nested = new HashMap<>();
        nested.put("z", 1);
        nested.put("a", 2);
        Map<String, Object> extras = new HashMap<>();
        extras.put("smartCode", 99);
        extras.put("metrics", nested);

        // The fourth argument 7 is absent from the expected JSON; the extra smartCode 99 appears
        // instead.
        SCSLogVASTErrorNode node = new SCSLogVASTErrorNode("timeout", "<VAST/>", 301, 7, extras);

        // The slash in <VAST\/> is escaped because org.json escapes forward slashes when it writes
        // strings.
        assertEquals("{\"VASTCode\":301,\"VASTResponse\":\"<VAST\\/>\",\"message\":\"timeout\","
                + "\"metrics\":{\"a\":2,\"z\":1},\"smartCode\":99}", node.getJSONObject().toString());
        assertEquals("error", node.getName());
    }

    @Test
    public void nullResponseLeavesNoKeyAndAnInvalidExtraLeavesNoJson() {
        JSONObject json = new SCSLogVASTErrorNode("no ad", null, 303, 1, null).getJSONObject();
        assertFalse(json.has("VASTResponse"));
        // Only the response key is missing; the other built-in values remain.
        assertEquals(3, json.length());

        Map<String, Object> extras = new HashMap<>();
        extras.put("ratio", Double.NaN);
        // JSONObject refuses NaN, so the whole object is given up instead of dropping only the bad
        // key.
        assertNull(new SCSLogVASTErrorNode("bad", null, 0, 0, extras).getJSONObject());
    }
}
