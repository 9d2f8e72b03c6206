/*
 * Built from a server answer by parseCalendarBean, which returns the filled bean or null.
 */
package com.torbedor.iReader.sign;

import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.tools.StringHelper;

/** The calendar entry of a day: day digits, 宜/忌 type, text, pictures and the page it links to. */
public class CalendarBean {
    public String title;
    public String desc;
    public String day;
    public String type;
    public String image;
    public String url;
    public Book book;

    /**
     * Nested holder with just an image field.
     */
    public static class Book {
        public String image;
    }

    /** {"code":0,"body":{...}}; null when the answer is not a usable calendar entry. */
    public static CalendarBean parseCalendarBean(String json) {
        JSONObject body = SignUtil.body(json);
        if (body == null) return null;
        CalendarBean bean = SignUtil.convert(body, CalendarBean.class);
        // Title and day are required: an entry missing either is dropped even when conversion
        // succeeded.
        if (bean == null || StringHelper.isEmpty(bean.title) || StringHelper.isEmpty(bean.day)) return null;
        return bean;
    }
}
