/*
 * Formats each log record as a line of the form yyyy-MM-dd HH:mm:ss LEVEL logger: message,
 * followed by the stack trace of any attached throwable.
 */
package galvovan.logg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class MtLogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringWriter trace = new StringWriter();
        if (record.getThrown() != null) {
            record.getThrown().printStackTrace(new PrintWriter(trace));
        }
        return String.format("%1$tF %1$tT %2$s %3$s: %4$s%n%5$s", record.getMillis(), record.getLevel(),
                record.getLoggerName(), formatMessage(record), trace);
    }
}
