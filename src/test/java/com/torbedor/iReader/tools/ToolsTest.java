package com.torbedor.iReader.tools;

import static org.junit.Assert.*;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.net.NetConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    @After
    public void tearDown() {
        NetConfig.serverTimeOffset = 0;
    }

    @Test
    public void serverTimeFromDateHeader() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        Map<String, List<String>> headers = new HashMap<>();
        headers.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
        headers.put("date", Arrays.asList(f.format(new Date(System.currentTimeMillis() + 3600_000L))));
        Util.setServerTimeFromHeader(headers);
        assertEquals(3600_000L, NetConfig.serverTimeOffset, 2000);
        assertEquals(System.currentTimeMillis() + 3600_000L, DATE.getFixedTimeStamp(), 2000);
        headers.put("date", Arrays.asList("not a date"));
        Util.setServerTimeFromHeader(headers);
        assertEquals(3600_000L, NetConfig.serverTimeOffset, 2000);
    }

    @Test
    public void templatesFillPlaceholders() throws Exception {
        Map<String, String> vars = new HashMap<>();
        vars.put("href", "iReaderStore://x?id=1&pk=a");
        vars.put("imgsrc", "/c/bookfeed.png");
        vars.put("content", "<b>hi</b>");
        APP.init(RuntimeEnvironment.getApplication());
        String html = HtmlTemplate.render(Util.readString(APP.getResources().openRawResource(R.raw.bbs_gateway)), vars);
        assertTrue(html.contains("href=\"iReaderStore://x?id=1&amp;pk=a\""));
        assertTrue(html.contains("&lt;b&gt;hi&lt;/b&gt;"));
        assertFalse(html.contains("${"));
        assertEquals("A <b> ${missing}", TemplateUtil.fillTemplate("A ${content} ${missing}",
                Collections.singletonMap("content", "<b>")));
    }
}
