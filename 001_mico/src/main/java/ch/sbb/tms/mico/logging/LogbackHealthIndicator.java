/*
 * Reports actuator health from the root logger's CONSOLE appender. The status is UP when a
 * MonitoredConsoleAppender frees its lock within one second and DOWN when it does not. It is a
 * custom YELLOW status when the appender is missing or of another type. Only one check runs at a
 * time.
 */
package ch.sbb.tms.mico.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LogbackHealthIndicator extends AbstractHealthIndicator {

    private static final Logger log = LoggerFactory.getLogger(LogbackHealthIndicator.class);

    public LogbackHealthIndicator() {
        // This message is used by the base class when doHealthCheck throws.
        super("Logback health check failed");
    }

    /**
     * Guards doHealthCheck so that concurrent health requests do not each wait up to a second on
     * the appender at the same time.
     */
    private final Object lock = new Object[0];

    private static final int WAIT_TIMEOUT_SECONDS = 1;

    @Override
    protected void doHealthCheck(Health.Builder builder) {
        synchronized (lock) {
            Appender<ILoggingEvent> appender = ((ch.qos.logback.classic.Logger) LoggerFactory.getILoggerFactory()
                    .getLogger("ROOT")).getAppender("CONSOLE");
            if (appender instanceof MonitoredConsoleAppender) {
                if (((MonitoredConsoleAppender) appender).isHealthy(WAIT_TIMEOUT_SECONDS)) {
                    builder.up().build();
                } else {
                    builder.down().withDetail("logging not responsive", "Console logger got stuck").build();
                }
            } else {
                builder.status(new Status("YELLOW")).withDetail("remark", "No monitored console appender found").build();
            }
        }
    }

}
