package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorCodeParserTest {

    @Test
    public void readsTheThreeReplyShapes() throws Exception {
        assertEquals(-3001, ErrorCodeParser.parseErrNo("{\"err_no\":-3001,\"result\":{\"err_no\":5}}"));
        assertEquals(-3002, ErrorCodeParser.parseErrNo("{\"idxs\":[{\"result\":{\"err_no\":-3002}}]}"));
        assertEquals(7, ErrorCodeParser.parseErrNo("{\"result\":{\"err_no\":7}}"));
    }

    @Test(expected = JSONException.class)
    public void replyWithoutErrNoThrows() throws Exception {
        ErrorCodeParser.parseErrNo("{\"content\":{}}");
    }
}
