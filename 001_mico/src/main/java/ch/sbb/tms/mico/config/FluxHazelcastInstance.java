/*
 * Wraps one Hazelcast connection for the application: with no host configured it starts an
 * embedded member with every join mechanism disabled, otherwise it connects as a client to the
 * configured host. Every map, multimap and lock name gets the configured suffix appended, so
 * deployments sharing a cluster keep separate objects. All accessors go through the synchronized
 * getInstance, which rebuilds the connection when the current one is no longer running. A
 * lifecycle listener on the client records the latest state, which health() turns into an actuator
 * status.
 */
package ch.sbb.tms.mico.config;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.EvictionConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NearCacheConfig;
import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.LifecycleEvent.LifecycleState;
import com.hazelcast.core.MultiMap;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Health.Builder;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class FluxHazelcastInstance implements HealthIndicator {

  private static final Logger log = LoggerFactory.getLogger(FluxHazelcastInstance.class);

  @Autowired
  private HazelcastClientProperties properties;

  private HazelcastInstance instance;

  /**
   * Starts as connected, so health reports UP before any lifecycle event arrives; only the client
   * branch registers a listener that updates it.
   */
  private LifecycleState state = LifecycleState.CLIENT_CONNECTED;

  public <K, V> IMap<K, V> getMap(String name) {
    // With suffix "-test", getMap("orders") resolves the distributed map "orders-test"; the
    // default suffix is empty, which leaves names unchanged.
    return getInstance().getMap(name + properties.getNameSuffix());
  }

  public <K, V> ILock getLock(String name) {
    return getInstance().getLock(name + properties.getNameSuffix());
  }

  public <K, V> MultiMap<K, V> getMultiMap(String name) {
    return getInstance().getMultiMap(name + properties.getNameSuffix());
  }

  /**
   * Holds the cluster-wide lock of this name while the supplier runs and releases it in finally
   * even when the supplier throws, so callers on any node using the same name run one at a time.
   */
  public <T> T runLocked(String name, Supplier<T> code) {
    ILock lock = getLock(name);
    try {
      lock.lock();
      return code.get();
    } finally {
      lock.unlock();
    }
  }

  public void runLocked(String name, Runnable code) {
    ILock lock = getLock(name);
    try {
      lock.lock();
      code.run();
    } finally {
      lock.unlock();
    }
  }

  public Collection<DistributedObject> getDistributedObjects() {
    return getInstance().getDistributedObjects();
  }

  /**
   * Synchronized so concurrent callers that find a dead instance create only one replacement; a
   * null instance also takes the recreate path and logs the warning.
   */
  private synchronized HazelcastInstance getInstance() {
    if (instance != null && instance.getLifecycleService().isRunning()) {
      return instance;
    } else {
      log.warn("Lost connection to hazelcast cluster. Recreating connection.");
      return createNewInstance();
    }
  }

  @PostConstruct
  private HazelcastInstance createNewInstance() {
    log.info("Creating new Hazelcast Connection to Host " + properties.getHost());
    // A null or empty host means a standalone embedded member: with AWS, multicast and TCP/IP join
    // all off, it never discovers other members.
    if (StringUtils.isEmpty(properties.getHost())) {
      Config cfg = new Config();
      JoinConfig joinCfg = cfg.getNetworkConfig().getJoin();
      joinCfg.getAwsConfig().setEnabled(false);
      joinCfg.getMulticastConfig().setEnabled(false);
      joinCfg.getTcpIpConfig().setEnabled(false);
      instance = Hazelcast.newHazelcastInstance(cfg);
    } else {
      ClientConfig clientConfig = new ClientConfig();
      clientConfig.setInstanceName(getHostname());
      clientConfig.setProperty("hazelcast.client.statistics.enabled", "true");
      if (properties.getNearCacheEnabled()) {
        log.info("Nearcache enabled");
        clientConfig.addNearCacheConfig(configureNearCache());
      }
      // With the defaults the client makes 2 connection attempts 3000 ms apart, each timing out
      // after 5000 ms.
      clientConfig.getNetworkConfig()
          .addAddress(properties.getHost())
          .setConnectionAttemptLimit(properties.getConnectionAttemptLimit())
          .setConnectionAttemptPeriod(properties.getConnectionAttemptPeriod())
          .setConnectionTimeout(properties.getConnectionTimeout());
      instance = HazelcastClient.newHazelcastClient(clientConfig);
      instance.getLifecycleService().addLifecycleListener(event -> {
        state = event.getState();
        log.info("Hazelcast Instance Lifecycle Changed: " + state);
      });
    }
    return instance;
  }

  private String getHostname() {
    // orElse evaluates its argument eagerly, so a UUID is generated even when HOSTNAME is set, but
    // it is used only when HOSTNAME is absent.
    return Optional.ofNullable(System.getenv("HOSTNAME"))
        .orElse(UUID.randomUUID().toString());
  }

  private NearCacheConfig configureNearCache() {
    EvictionConfig evictionConfig = new EvictionConfig()
        .setSize(properties.getNearCacheSizeCount());

    // Eviction hours become whole seconds for the time to live: the default of 24 hours gives
    // 86400. The default name "*" is a wildcard pattern, so the config applies to any map name.
    return new NearCacheConfig()
        .setName(properties.getNearCacheName())
        .setTimeToLiveSeconds((int) TimeUnit.HOURS
            .toSeconds(properties.getNearCacheEvictionHours()))
        .setEvictionConfig(evictionConfig);
  }

  @Override
  public Health health() {
    Builder health = Health.unknown();
    // CLIENT_CONNECTED maps to UP, the disconnect and shutdown states map to DOWN, and any other
    // state, such as STARTING, maps to UNKNOWN; the detail always carries the raw state.
    switch (state) {
      case CLIENT_CONNECTED:
        health.up();
        break;
      case CLIENT_DISCONNECTED:
      case SHUTTING_DOWN:
      case SHUTDOWN:
        health.down();
        break;
      default:
        health.unknown();
        break;
    }
    return health.withDetail("Hazelcast Instance", state).build();
  }
}
