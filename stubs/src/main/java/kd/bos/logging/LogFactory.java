/*
 * 宿主平台（kd.bos）的替身：写到标准错误的日志，按顺序填入 {} 占位符，末尾的异常打印其堆栈。
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log() {
            @Override
            public void info(String message, Object... arguments) {
                write("INFO", message, arguments);
            }

            @Override
            public void error(String message, Object... arguments) {
                write("ERROR", message, arguments);
            }

            private void write(String level, String message, Object[] arguments) {
                StringBuilder text = new StringBuilder(String.valueOf(message));
                Throwable thrown = null;
                for (Object argument : arguments) {
                    int at = text.indexOf("{}");
                    if (at >= 0) {
                        text.replace(at, at + 2, String.valueOf(argument));
                    } else if (argument instanceof Throwable) {
                        thrown = (Throwable) argument;
                    }
                }
                System.err.println(level + " " + clazz.getName() + " - " + text);
                if (thrown != null) {
                    thrown.printStackTrace();
                }
            }
        };
    }
}
