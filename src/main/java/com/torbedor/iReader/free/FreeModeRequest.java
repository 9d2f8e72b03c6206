/*
 * Sends one request to a free-mode URL through HttpChannel and turns the reply into a FreeModeInfo
 * or an error message for the callback. requestSwitch and requestInfo differ only in the URL. Each
 * call builds its own channel, so one instance can make several calls that share one callback.
 */
package com.torbedor.iReader.free;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener;

/**
 * One call to the server's free-mode endpoints ({"code":0,"msg":"","body":{info}}); the callback runs on
 * the network thread.
 */
public class FreeModeRequest {

    public interface FreeModeCallback {
        void onSuccess(FreeModeInfo info);

        void onFail(String errorMsg);
    }

    private final FreeModeCallback callback;

    public FreeModeRequest(FreeModeCallback callback) {
        this.callback = callback;
    }

    /** Asks the server to put the user in the mode (1 free, 0 normal). */
    public void requestSwitch(int mode) {
        // The mode is appended to the switch URL as text, for example 1 for free.
        send(URL.URL_FREE_MODE_SWITCH + mode);
    }

    /** Fetches the user's mode info and popup data. */
    public void requestInfo() {
        send(URL.URL_FREE_MODE_INFO);
    }

    private void send(String url) {
        HttpChannel channel = new HttpChannel();
        channel.setHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int msg, Object obj) {
                // Only event 0 counts as failure, with a fixed message, and only event 5 carries
                // the reply body; other events are ignored, so a call may end with no callback at
                // all.
                if (msg == 0) {
                    callback.onFail("网络错误，请稍后重试");
                } else if (msg == 5) {
                    onBody(String.valueOf(obj));
                }
            }
        });
        channel.request(URL.appendURLParam(url), 2, 0);
    }

    private void onBody(String body) {
        JSONObject o;
        try {
            o = JSON.parseObject(body);
        } catch (RuntimeException e) {
            // Text that isn't JSON becomes null and is reported like an error code.
            o = null;
        }
        if (o == null || o.getIntValue("code") != 0) {
            // The message is empty for unparsable text and otherwise the server's msg, which is
            // null when that key is missing.
            callback.onFail(o == null ? "" : o.getString("msg"));
            return;
        }
        JSONObject info = o.getJSONObject("body");
        // The body object is serialized back to text so FreeModeInfo holds a string it can store;
        // a missing body gives onSuccess(null), which callers must accept.
        callback.onSuccess(info == null ? null : FreeModeInfo.parse(info.toJSONString()));
    }
}
