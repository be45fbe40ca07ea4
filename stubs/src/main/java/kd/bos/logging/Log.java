/*
 * 宿主平台（kd.bos）的替身：日志接口。
 */
package kd.bos.logging;

public interface Log {

    void info(String message, Object... arguments);

    void error(String message, Object... arguments);
}
