/*
 * Implements the Logger interface as a no-op: every d, e, i, v and w overload has an empty body,
 * so each call returns at once and produces no output.
 */
package com.prirara.zeo.logger;

public class SimpleLoggerImpl implements Logger {

    String tag;

    /**
     * Uses the class's fully qualified name as the tag; both constructors are package-private, so
     * only code in the logger package can create instances.
     */
    SimpleLoggerImpl(Class clazz) {
        this.tag = clazz.getName();
    }

    /**
     * Stores the given tag as is; a null is accepted because nothing here dereferences it.
     */
    SimpleLoggerImpl(String tag) {
        this.tag = tag;

    }

    @Override
    public void d(String msg) {
    }

    @Override
    public void d(String tag, String msg) {
    }

    @Override
    public void e(String msg) {

    }

    @Override
    public void e(String tag, String msg) {

    }

    @Override
    public void e(String tag, String msg, Throwable tr) {

    }

    @Override
    public void e(String tag, Throwable tr) {

    }

    @Override
    public void e(Throwable tr) {

    }

    @Override
    public void i(String msg) {

    }

    @Override
    public void i(String tag, String msg) {

    }

    @Override
    public void v(String msg) {

    }

    @Override
    public void v(String tag, String msg) {

    }

    @Override
    public void w(String msg) {

    }

    @Override
    public void w(String tag, String msg) {

    }

}
