/*
 * Feeds hand-written JSON answers to the sign parsers and checks the results. A failure, malformed
 * text, a non-zero code, or a missing or incomplete body must all give null. Within good answers,
 * digests without text and broken saved tip or button lists are dropped, while the server's own
 * values stay.
 */
package com.torbedor.iReader.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Failed, malformed or incomplete server answers parse to null; unusable entries and saved lists are skipped. */
@RunWith(RobolectricTestRunner.class)
public class SignParserTest {
    @Test
    public void badAnswersGiveNull() {
        // Null input, text that is not JSON, code 1 and an answer without a body; every parser
        // must reject each one.
        for (String bad : Arrays.asList(null, "{not json", "{\"code\":1,\"body\":{\"is_signed\":true}}", "{\"code\":0}")) {
            assertNull(SignUtil.parseSignData(bad));
            assertNull(CalendarBean.parseCalendarBean(bad));
            assertNull(DigestData.parseBookDigestList(bad));
            assertNull(SignConfig.parse(bad));
        }
        assertNull(SignUtil.parseSignData("{\"code\":0,\"body\":{\"cacheTime\":5}}"));
        assertNull(CalendarBean.parseCalendarBean("{\"code\":0,\"body\":{\"title\":\"t\",\"day\":\"07\",\"book\":5}}"));
    }

    @Test
    public void unusableEntriesAndBrokenSavedListsAreSkipped() {
        // The second entry has no digest and is dropped, leaving one entry with endTime 9.
        String json = "{\"code\":0,\"body\":{\"list\":[{\"digest\":\"a\",\"endTime\":9},{\"pic\":\"q\"}]}}";
        assertEquals(9, DigestData.parseBookDigestList(json).get(0).mEndTime);
        assertEquals(1, DigestData.parseBookDigestList(json).size());
        SignData d = SignUtil.parseSignData("{\"code\":0,\"body\":{\"is_signed\":false,\"tipList\":[{\"name\":\"n\",\"type\":1001}],"
                + "\"btnList\":[{\"text\":\"go\"}]}}");
        // The saved tip list is not valid JSON and the saved button has a number for text, so both
        // are ignored and the parsed server values stay.
        SignUtil.applyTipsAndButtons(d, "[{broken", "{\"text\":1}");
        assertEquals("go", d.buttonText);
        assertEquals(Arrays.asList("n"), d.getTipShowList());
        // The only tip, type 1001, is the one removeRewardTip drops, leaving an empty JSON array.
        d.removeRewardTip();
        assertEquals("[]", d.tipListStr);
    }
}
