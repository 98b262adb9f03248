/*
 * Formats each log record as a single line of level, logger name and message, followed by the
 * thrown exception's stack trace when present. For example, level INFO, logger "a.b" and message
 * "hi" give "INFO:a.b - hi" plus a line separator.
 */
package com.prilarex.cards.app;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class FastFormatter extends Formatter {
    @Override
    public String format(LogRecord r) {

        String throwMsg = "";
        Throwable thrown = r.getThrown();
        if (thrown != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            thrown.printStackTrace(pw);
            throwMsg = "Throwable: " + sw.toString();
            pw.close();
            try {
                // Closing a StringWriter has no effect, so the ignored IOException does not arise
                // in practice.
                sw.close();
            } catch (IOException e) {

            }
        }

        return String.format("%1$s:%2$s - %3$s%4$s%n", r.getLevel(), r.getLoggerName(), formatMessage(r), throwMsg);
    }
}
