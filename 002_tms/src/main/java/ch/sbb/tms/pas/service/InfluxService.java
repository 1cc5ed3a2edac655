/*
 * Reports the outcome of one validation run to InfluxDB as a single "execution" point. The point
 * carries the plan label, source and solving step as tags, and hashes, request id, objective value
 * and all result detail entries as fields. The write is best effort: its failure is logged and not
 * rethrown.
 */
package ch.sbb.tms.pas.service;

import ch.sbb.tms.pas.model.LoesungValidierungInput;
import ch.sbb.tms.pas.model.output.LoesungValidierungResultat;

import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.influxdb.dto.Point;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.influxdb.InfluxDBTemplate;
import org.springframework.stereotype.Service;

@Service
public class InfluxService {
  private static final Logger log = LoggerFactory.getLogger(InfluxService.class);

  private final InfluxDBTemplate<Point> influxDBTemplate;

  /**
   * Injected from application configuration; the source tag itself comes from the input, not from
   * this value.
   */
  @Value("${info.app.sourceDescription}")
  private String sourceDescription;

  @Autowired
  public InfluxService(InfluxDBTemplate<Point> influxDBTemplate) {
    this.influxDBTemplate = influxDBTemplate;
  }

  /**
   * Error reporting to influxdb is best effort. Failures should not affect operations.
   */
  public void sendResultToInflux(LoesungValidierungInput input, LoesungValidierungResultat result,
      String solvingStep) {
    String vpLabel = input.getVerkehrsplan().getLabel();
    Integer loesungHash = input.getLoesung().getHash();

    // The timestamp is taken at send time in milliseconds. The hashes and uuid are converted with
    // string concatenation, so a null value is sent as the text "null". A null solvingStep is
    // tagged as "SOLVE". The details map is copied into a new HashMap and each entry becomes its
    // own field, so detail keys share one namespace with the fixed fields.
    Point point = Point.measurement("execution")
        .time(System.currentTimeMillis(), TimeUnit.MILLISECONDS)
        .tag("verkehrsplanLabel", vpLabel)
        .addField("verkehrsplanHash", "" + input.getVerkehrsplan().getHash())
        .addField("loesungHash", "" + loesungHash)
        .tag("sourceDescription", Objects.toString(input.getSource()))
        .addField("uuid", "" + result.getRequestUuid())
        .addField("loesungHash", "" + result.getLoesungHash())
        .tag("solvingStep", solvingStep != null ? solvingStep : "SOLVE")
        .addField("loesungObjValue", result.getObjectiveValue())
        .fields(new HashMap<>(result.getDetails()))
        .build();

    // Only the write is guarded. The point is built before this block, and a write failure is
    // logged with the plan label and solution hash and then swallowed.
    try {
      log.info("Sende {} an INFLUX", point);
      influxDBTemplate.write(point);
    } catch (Exception e) {
      log.error("Fehler beim versenden von {} (loesungHash={}) an INFLUX", vpLabel, loesungHash, e);
    }
  }
}
