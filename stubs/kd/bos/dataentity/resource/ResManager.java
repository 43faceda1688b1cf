/*
 * Stand-in for the host platform's ResManager: gives the text itself, formatted with any args.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
