/*
 * Holds the chapter-end recommendation payload that fastjson fills from server JSON: an outer bean
 * with a chapter interval and a list of books, each book with display fields, links and a list of
 * tags. All fields are public and the getters only return them, so data can be read either way.
 * Nothing is validated, and a key missing from the JSON leaves its field at Java's default of 0,
 * false or null.
 */
package com.torbedor.iReader.chaprec;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/** Chapter-end recommendations, as the server sends them (JSON). */
public class ChapterRec {
    /**
     * The outer object of the reply; books is null when the JSON has no list, so callers of
     * getBooks must check before iterating.
     */
    public static class LocalBookRecommendBean {
        public int chapterInterval;
        public List<BooksBean> books;

        public int getChapterInterval() {
            return chapterInterval;
        }

        public List<BooksBean> getBooks() {
            return books;
        }

        public static class BooksBean {
            public int id;
            public int relationBookId;
            public String title;
            public String desc;
            public String status;
            public String author;
            /**
             * "class" is a Java keyword and can't name a field, so the JSON key is bound to classX
             * here; without the annotation fastjson would look for a key named classX instead.
             */
            @JSONField(name = "class")
            public String classX;
            public String urlCover;
            public String urlMore;
            public String urlDetail;
            public List<TagsBean> tags;
            /**
             * Has a setter but no getter, so it is read through the public field.
             */
            public boolean addShelf;

            public int getId() {
                return id;
            }

            public int getRelationBookId() {
                return relationBookId;
            }

            public String getTitle() {
                return title;
            }

            public String getDesc() {
                return desc;
            }

            public String getStatus() {
                return status;
            }

            public String getAuthor() {
                return author;
            }

            public String getClassX() {
                return classX;
            }

            public String getUrlCover() {
                return urlCover;
            }

            public String getUrlMore() {
                return urlMore;
            }

            public String getUrlDetail() {
                return urlDetail;
            }

            public List<TagsBean> getTags() {
                return tags;
            }

            public void setAddShelf(boolean addShelf) {
                this.addShelf = addShelf;
            }

            /**
             * One tag of a book; its id is a string, unlike the book's int id.
             */
            public static class TagsBean {
                public String id;
                public String title;
                public String url;

                public String getId() {
                    return id;
                }

                public String getTitle() {
                    return title;
                }

                public String getUrl() {
                    return url;
                }
            }
        }
    }
}
