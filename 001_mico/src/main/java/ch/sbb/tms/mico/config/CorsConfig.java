/*
 * Registers one CORS mapping with Spring MVC so that every request path accepts cross-origin calls
 * with any HTTP method.
 */
package ch.sbb.tms.mico.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Answers cross-origin requests and their preflights from browser clients.
 */
@Configuration
public class CorsConfig implements WebMvcConfigurer {

  @Override
  public void addCorsMappings(CorsRegistry registry) {
    registry.addMapping("/**").allowedMethods("*");
  }
}
