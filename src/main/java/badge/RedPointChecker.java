/*
 * Decides the discover tab's red point by scanning the push message types, stopping at the first
 * non-community type that has messages.
 */
package badge;

import com.torbedor.iReader.thirdplatform.push.PushMessageManager;

/** Red point of the discover tab for unread messages other than the community ones (e.g. system notices). */
public class RedPointChecker {
    public static boolean hasRedPoint() {
        PushMessageManager pm = PushMessageManager.getInstance();
        for (String type : pm.getTypes()) {
            if (!PushMessageManager.TYPE_COMMUNITY.equals(type) && pm.getMessageCount(type) > 0) return true;
        }
        return false;
    }
}
