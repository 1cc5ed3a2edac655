/*
 * Logback appender that turns each event it receives into a New Relic custom event named
 * "ErrorLog", carrying the event's level, message and logger name as strings.
 */
package ch.sbb.tms.mico.monitoring;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.google.common.collect.ImmutableMap;
import com.newrelic.api.agent.NewRelic;

import java.util.Objects;

public class NewRelicAppender extends AppenderBase<ILoggingEvent> {

    @Override
    protected void append(ILoggingEvent event) {
        // Objects.toString turns a null level, message or logger name into "null", because the
        // Guava immutable map builder rejects null values.
        ImmutableMap<String, Object> details = ImmutableMap.<String, Object>builder()
                .put("level", Objects.toString(event.getLevel()))
                .put("message", Objects.toString(event.getMessage()))
                .put("logger", Objects.toString(event.getLoggerName()))
                .build();

        NewRelic.getAgent().getInsights().recordCustomEvent("ErrorLog", details);
    }
}
