/*
 * Customizes the InfluxDB connection factory so each connection it returns has batching and gzip
 * switched on when the matching properties are true. The template is then built on top of that
 * factory.
 */
package ch.sbb.tms.mico.config;

import java.util.concurrent.TimeUnit;

import org.influxdb.InfluxDB;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.influxdb.DefaultInfluxDBTemplate;
import org.springframework.data.influxdb.InfluxDBConnectionFactory;
import org.springframework.data.influxdb.InfluxDBProperties;

@Configuration
@EnableConfigurationProperties(InfluxDBProperties.class)
public class InfluxDBConfiguration {

  /**
   * None of these four properties has a default here, so startup fails if any of them is missing.
   */
  @Value("${influxdb.batch.enabled}")
  private boolean batchEnabled;
  @Value("${influxdb.batch.actions}")
  private int actions;
  @Value("${influxdb.batch.duration_ms}")
  private int duration;
  @Value("${influxdb.gzip.enabled}")
  private boolean gzipEnabled;

  @Bean
  public InfluxDBConnectionFactory connectionFactory(InfluxDBProperties properties) {
    return new InfluxDBConnectionFactory(properties) {
      @Override
      public InfluxDB getConnection() {
        InfluxDB connection = super.getConnection();
        // A connection that already has batching or gzip on is left as it is. With actions 2000
        // and duration 100, points are flushed after 2000 points or 100 ms, whichever comes first.
        if (batchEnabled && !connection.isBatchEnabled()) {
          connection.enableBatch(actions, duration, TimeUnit.MILLISECONDS);
        }
        if (gzipEnabled && !connection.isGzipEnabled()) {
          connection.enableGzip();
        }
        return connection;
      }
    };
  }

  @Bean
  public DefaultInfluxDBTemplate defaultTemplate(InfluxDBConnectionFactory connectionFactory) {
    return new DefaultInfluxDBTemplate(connectionFactory);
  }

}
