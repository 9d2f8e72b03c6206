/*
 * String constants that name the server topics analytics upload batches are filed under.
 */
package analytics;

/** Topics the analytics uploads are filed under on the server. */
public class AnalyticsTopics {
    public static final String REALTIME_REPAIR = "realtime_repair";
    /** The behaviour queue of BEvent's show/click/named events. */
    public static final String BEHAVIOR = "behavior";
}
