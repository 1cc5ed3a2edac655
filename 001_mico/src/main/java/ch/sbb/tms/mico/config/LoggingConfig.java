/*
 * Registers LoggingFilter as a servlet filter with the largest possible order value, so it runs
 * after every filter with a lower order.
 */
package ch.sbb.tms.mico.config;

import ch.sbb.tms.mico.logging.LoggingFilter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LoggingConfig {

  @Bean
  public FilterRegistrationBean<LoggingFilter> loggingFilter() {
    FilterRegistrationBean<LoggingFilter> result = new FilterRegistrationBean<>();
    result.setFilter(new LoggingFilter());
    result.setOrder(Integer.MAX_VALUE);
    return result;
  }

}
