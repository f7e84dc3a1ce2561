/*
 * Holds a log level, a message and its arguments as an emittable object; ContextBase builds these
 * in its log helpers, and Handler always allows them as output.
 */
package com.torrotro.impact.wave.scripting.engine;

public class LogMessage {
    public enum Level {
        ERROR, WARN, INFO, DEBUG
    }

    private final Level level;
    private final String msg;
    private final Object[] args;

    public LogMessage(Level level, String msg, Object[] args) {
        this.level = level;
        this.msg = msg;
        this.args = args;
    }

    public Level getLevel() {
        return level;
    }

    public String getMsg() {
        return msg;
    }

    public Object[] getArgs() {
        return args;
    }
}
