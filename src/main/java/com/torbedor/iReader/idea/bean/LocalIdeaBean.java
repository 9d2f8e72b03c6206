package com.torbedor.iReader.idea.bean;

/** A reader's note on a passage of a book. */
public class LocalIdeaBean {
    public long id;
    public String summary;
    public String remark;
}
