// Stands in for the host platform's ResManager; holds only the members this project calls.
package kd.bos.dataentity.resource;

public class ResManager {
    /** The text itself: the stand-in has one language. */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
