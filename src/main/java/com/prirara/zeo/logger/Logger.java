/*
 * A logging interface with one method group per level: d, e, i, v and w. Each takes an optional
 * tag, and the e group also accepts a Throwable, with or without a message.
 */
package com.prirara.zeo.logger;

public interface Logger {

    void d(String msg);

    void d(String tag, String msg);

    void e(String msg);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable tr);

    void e(String tag, Throwable tr);

    void e(Throwable tr);

    void i(String msg);

    void i(String tag, String msg);

    void v(String msg);

    void v(String tag, String msg);

    void w(String msg);

    void w(String tag, String msg);

}
