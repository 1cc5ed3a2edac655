package ch.sbb.tms.mico.logging;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.filter.AbstractRequestLoggingFilter;

/**
 * An extension of Spring's {@link AbstractRequestLoggingFilter}, to avoid
 * logging of all requests on DEBUG level, we have created a separate class which
 * will log on INFO level.
 *
 */
public final class LoggingFilter extends AbstractRequestLoggingFilter {

    public LoggingFilter(){
        setIncludeQueryString(true);
        // Headers are left out, so values such as Authorization never appear in the request log.
        setIncludeHeaders(false);
        // Bodies are not logged.
        setIncludePayload(false);
    }

    /**
     * Overriding this method prevents creating the log message
     * if logging on INFO level is not enabled.
     */
    @Override
    protected boolean shouldLog(HttpServletRequest request) {
        // The request itself is ignored. Every request is logged whenever INFO is enabled.
        return logger.isInfoEnabled();
    }

    /**
     * Overriding this method makes sure requests are logged on INFO level.
     */
    @Override
    protected void beforeRequest(HttpServletRequest request, String message) {
        logger.info(message);
    }

    /**
     * Overriding this method makes sure requests are logged on INFO level.
     */
    @Override
    protected void afterRequest(HttpServletRequest request, String message) {
        logger.info(message);
    }
}
