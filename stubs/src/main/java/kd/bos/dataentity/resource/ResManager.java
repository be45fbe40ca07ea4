/*
 * 宿主平台（kd.bos）的替身：不保存多语言翻译，原样返回文本，并按 {0}、{1} 填入参数。
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    /**
     * Ignores resourceId and systemType, which the platform uses to look up the translation.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }
}
