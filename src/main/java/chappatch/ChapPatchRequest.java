/*
 * Issues a GET through HttpChannel and passes the parsed response body to the listener when its
 * code is 0; other codes and unparsable responses call nothing.
 */
package chappatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

/** GETs a book's reading data from the server; the answer's "body" (code 0 only) goes to the listener. */
public class ChapPatchRequest {
    public interface ChapPatchCallback {
        void onPatchLoaded(boolean hasPatch);
    }

    public interface BodyListener {
        void onBody(Object body);
    }

    public static void get(String url, final BodyListener listener) {
        HttpChannel channel = new HttpChannel();
        channel.setHttpEventListener((event, msg, obj) -> {
            // Other events are ignored; on event 5, obj is taken as the response text.
            if (msg != 5) return;
            try {
                JSONObject o = JSON.parseObject((String) obj);
                if (o.getIntValue("code") == 0) listener.onBody(o.get("body"));
            } catch (Exception e) {
                // Parse failures and exceptions thrown by the listener itself both end up here, so
                // a listener error is logged rather than passed on.
                LOG.e(e);
            }
        });
        channel.request(URL.appendURLParam(url), 2, 0);
    }
}
