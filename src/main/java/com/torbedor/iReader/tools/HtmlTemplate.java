package com.torbedor.iReader.tools;

import java.util.Map;

/** Renders HTML templates: each ${key} is replaced by the HTML-escaped value of vars.get(key). */
public class HtmlTemplate {
    public static String render(String template, Map<String, String> vars) {
        return TemplateUtil.replace(template, vars, true);
    }
}
