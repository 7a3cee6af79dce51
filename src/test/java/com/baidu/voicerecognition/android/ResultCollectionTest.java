/*
 * Drives ResultCollection with sessions and JSON recognition segments, then checks the order in
 * which candidate groups are released and the error codes that come back. A segment holds
 * result.err_no and result.idx, plus a content array of alternative lists in which each
 * alternative maps a word to a score. words() flattens whatever getCandidates releases into one
 * space-joined string, so a whole release order can be compared in a single assertion.
 */
package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultCollectionTest {

    private static JSONObject segment(int idx, String word) throws Exception {
        JSONArray alternative = new JSONArray().put(new JSONObject().put(word, "0.9"));
        return new JSONObject().put("result", new JSONObject().put("err_no", 0).put("idx", idx))
                .put("content", new JSONArray().put(alternative));
    }

    private static String words(List groups) {
        List<String> out = new ArrayList<String>();
        for (Object group : groups) {
            for (Object candidate : (List) group) {
                out.add(((Candidate) candidate).getWord());
            }
        }
        return String.join(" ", out);
    }

    @Test
    public void releasesInIndexAndSessionOrder() throws Exception {
        ResultCollection results = new ResultCollection();
        results.addSession("a");
        results.addSession("b");

        // Trace of the release order: b1 is held and a2 is held, giving "". Once idx 1 arrives, a1
        // and a2 are released. b1 of the later session comes out only after parseCnResult has
        // given a its a3.
        results.addResults("b", new JSONArray().put(segment(-1, "b1")));
        results.parseResult("a", segment(2, "a2"));
        assertEquals("", words(results.getCandidates()));

        results.parseResult("a", segment(1, "a1"));
        assertEquals("a1 a2", words(results.getCandidates()));

        results.parseCnResult("a", new JSONArray().put(new JSONArray().put(new JSONObject().put("a3", "0.5"))));
        assertEquals("a1 a2 a3 b1", words(results.getCandidates()));
    }

    @Test
    public void nonzeroErrNoIsReturned() throws Exception {
        ResultCollection results = new ResultCollection();
        results.addSession("a");
        JSONObject failed = new JSONObject().put("result", new JSONObject().put("err_no", -3005));
        // The good segment comes first in the array, yet addResults still returns the failing
        // segment's err_no.
        assertEquals(-3005, results.addResults("a", new JSONArray().put(segment(1, "x")).put(failed)));
        // A session name that was never added gives -10.
        assertEquals(-10, results.parseResult("unknown", segment(1, "x")));
    }
}
