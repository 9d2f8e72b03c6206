package com.torbedor.iReader.tools;

import java.util.Map;

/** Fills text templates: each ${key} is replaced by params.get(key); unknown keys stay as they are. */
public class TemplateUtil {
    public static String fillTemplate(String template, Map<String, String> params) {
        return replace(template, params, false);
    }

    static String replace(String template, Map<String, String> params, boolean escapeHtml) {
        if (template == null) return null;
        StringBuilder sb = new StringBuilder(template.length() + 64);
        int i = 0;
        while (true) {
            int start = template.indexOf("${", i);
            int end = start < 0 ? -1 : template.indexOf('}', start + 2);
            if (end < 0) {
                sb.append(template, i, template.length());
                return sb.toString();
            }
            String key = template.substring(start + 2, end);
            sb.append(template, i, start);
            if (params != null && params.containsKey(key)) {
                String v = params.get(key);
                if (v == null) v = "";
                sb.append(escapeHtml ? escape(v) : v);
            } else {
                sb.append(template, start, end + 1);
            }
            i = end + 1;
        }
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
