/*
 * Binds settings under the hazelcast prefix to the fields that FluxHazelcastInstance reads, with
 * defaults for every field except host and solverGroup.
 */
package ch.sbb.tms.mico.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@ConfigurationProperties(prefix = "hazelcast")
@Configuration
public class HazelcastClientProperties {

  /**
   * If this is left null or empty, FluxHazelcastInstance starts an embedded standalone member
   * instead of connecting as a client.
   */
  private String host;

  private String solverGroup;

  /**
   * Appended to every map, multimap and lock name; it is empty by default, so names are used
   * unchanged.
   */
  private String nameSuffix = "";

  /**
   * Passed to the client network config along with the period and timeout below, which are in
   * milliseconds; these settings have no effect in embedded mode.
   */
  private Integer connectionAttemptLimit = 2;

  private Integer connectionAttemptPeriod = 3000;

  private Integer connectionTimeout = 5000;

  /**
   * A near cache is configured on the client only when this is true; embedded mode ignores all
   * near cache settings.
   */
  private Boolean nearCacheEnabled = false;

  private String nearCacheName = "*";

  /**
   * Maximum number of entries the near cache holds before eviction applies.
   */
  private Integer nearCacheSizeCount = 1000;

  /**
   * Converted to seconds for the near cache time to live, for example 24 becomes 86400, and the
   * result is cast to int.
   */
  private Integer nearCacheEvictionHours = 24;


  public String getHost() {
    return host;
  }

  public String getSolverGroup() {
    return solverGroup;
  }

  public String getNameSuffix() {
    return nameSuffix;
  }

  public Integer getConnectionAttemptLimit() {
    return connectionAttemptLimit;
  }

  public Integer getConnectionAttemptPeriod() {
    return connectionAttemptPeriod;
  }

  public Integer getConnectionTimeout() {
    return connectionTimeout;
  }

  public Boolean getNearCacheEnabled() {
    return nearCacheEnabled;
  }

  public String getNearCacheName() {
    return nearCacheName;
  }

  public Integer getNearCacheSizeCount() {
    return nearCacheSizeCount;
  }

  public Integer getNearCacheEvictionHours() {
    return nearCacheEvictionHours;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public void setSolverGroup(String solverGroup) {
    this.solverGroup = solverGroup;
  }

  public void setNameSuffix(String nameSuffix) {
    this.nameSuffix = nameSuffix;
  }

  public void setConnectionAttemptLimit(Integer connectionAttemptLimit) {
    this.connectionAttemptLimit = connectionAttemptLimit;
  }

  public void setConnectionAttemptPeriod(Integer connectionAttemptPeriod) {
    this.connectionAttemptPeriod = connectionAttemptPeriod;
  }

  public void setConnectionTimeout(Integer connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public void setNearCacheEnabled(Boolean nearCacheEnabled) {
    this.nearCacheEnabled = nearCacheEnabled;
  }

  public void setNearCacheName(String nearCacheName) {
    this.nearCacheName = nearCacheName;
  }

  public void setNearCacheSizeCount(Integer nearCacheSizeCount) {
    this.nearCacheSizeCount = nearCacheSizeCount;
  }

  public void setNearCacheEvictionHours(Integer nearCacheEvictionHours) {
    this.nearCacheEvictionHours = nearCacheEvictionHours;
  }

}
