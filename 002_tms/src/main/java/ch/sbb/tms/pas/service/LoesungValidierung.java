/*
 * Validates a solution against its traffic plan using Drools stateless sessions from the classpath
 * KieContainer, and builds a critical-path graph alongside. The consistency session runs first.
 * Only if it reports no error-severity violation are the resource and Parkhaus occupations built
 * once. Those occupations are then shared by the common rules, the Parkhaus and Sperrtreppen
 * checks and the critical-path generation, after which each Zugfahrt gets its own session. Every
 * session writes into the shared result or graph builder through a global, and exceptions inside
 * the main method become error entries on the result.
 */
package ch.sbb.tms.pas.service;

import ch.sbb.tms.pas.model.LoesungValidierungInput;
import ch.sbb.tms.pas.model.ObjectiveValue;
import ch.sbb.tms.pas.model.input.Abschnittsfolge;
import ch.sbb.tms.pas.model.input.Fahrweg;
import ch.sbb.tms.pas.model.input.FunktionaleAngebotsbeschreibung;
import ch.sbb.tms.pas.model.input.Verkehrsplan;
import ch.sbb.tms.pas.model.input.ZabBegegnungenContainer;
import ch.sbb.tms.pas.model.input.Zugfahrt;
import ch.sbb.tms.pas.model.output.CriticalPathGraph;
import ch.sbb.tms.pas.model.output.CriticalPathGraphBuilder;
import ch.sbb.tms.pas.model.output.LoesungValidierungResultat;
import ch.sbb.tms.pas.model.output.RegelVerletzung;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.kie.api.KieServices;
import org.kie.api.command.Command;
import org.kie.api.runtime.KieContainer;
import org.kie.api.runtime.StatelessKieSession;
import org.kie.internal.command.CommandFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class LoesungValidierung {

  private static final Logger log = LoggerFactory.getLogger(LoesungValidierung.class);

  /**
   * Each name must match a session declared in the classpath KIE module; a new session fails if
   * the name is unknown.
   */
  private static final String K_SESSION_NAME_KONSISTENZ = "LoesungValidierungInputKSessionKonsistenz";
  private static final String K_SESSION_NAME_ALLGEMEIN = "LoesungValidierungInputKSessionAllgemein";
  private static final String K_SESSION_NAME_CRITICALPATH = "LoesungValidierungInputKSessionCriticalpath";
  private static final String K_SESSION_NAME_ZUGFAHRT = "LoesungValidierungInputKSessionZugfahrt";
  /**
   * Populated once after construction and used for all session creation; methods that open
   * sessions need init to have run.
   */
  private KieContainer kcontainer;

  @PostConstruct
  private void init() {
    kcontainer = KieServices.Factory.get().getKieClasspathContainer();
  }

  /**
   * Returns the validation result and the critical-path graph together. The graph may be partial
   * or empty when validation stops early or throws.
   */
  public Tuple<LoesungValidierungResultat, CriticalPathGraph> validateAndGenerateCriticalPath(
      LoesungValidierungInput input) {
    log.info("Got Loesung for Verkehrsplan with Label \"{}\" from \"{}\" to validate. Loesung hash is: \"{}\"",
        input.getVerkehrsplan().getLabel(), input.getSource(), input.getLoesung().getHash());

    LoesungValidierungResultat validationResult = LoesungValidierungResultat.builder()
        .requestUuid(input.getRequestUuid())
        .loesungHash(input.getLoesung().getHash())
        .build();
    CriticalPathGraphBuilder criticalPathGraph = CriticalPathGraph.builder(
        input.getLoesung().getHash(), input.getRequestUuid());
    try {
      // A null or empty train list stops immediately with an error. The graph is returned unfilled
      // and no objective value is computed.
      if (CollectionUtils.isEmpty(input.getLoesung().getZugfahrten())) {
        validationResult.addError("Lösungsvalidierung abgebrochen, Lösung enthält keine Züge.");
        return Tuple.of(validationResult, criticalPathGraph.build());
      }

      validateConsistency(validationResult, input);

      // Only error-severity violations block the rule stages; warnings from the consistency check
      // let validation continue.
      if (validationResult.getRegelVerletzungen(RegelVerletzung.Severity.error).isEmpty()) {
        // The occupations are computed once here and wrapped in one container. The same instances
        // feed both the violation checks and the critical-path generation below.
        List<ResourceOrParkhausWithOccupyingZabs> resourcesWithOccupations = ResourceOrParkhausWithOccupyingZabs.builder()
            .verkehrsplan(input.getVerkehrsplan())
            .loesung(input.getLoesung())
            .build();
        ZabBegegnungenContainer begegnungenContainer = new ZabBegegnungenContainer(resourcesWithOccupations);
        validateCommon(validationResult, begegnungenContainer, input);
        generateCriticalPath(criticalPathGraph, begegnungenContainer, input);

        // Each train run is validated in a separate session, so rules there see only that train's
        // facts.
        input.getLoesung().getZugfahrten()
            .forEach(zugfahrt -> validateZugfahrt(validationResult, input, zugfahrt));
      } else {
        validationResult.addError(
            "Regelvalidierung abgebrochen da Konsistenz der Lösung nicht gegeben ist");
      }
      log.info("Validation completed with {} rule violations", validationResult.getRegelVerletzungen().size());

      // This runs even when consistency failed, as long as no exception was thrown. Its values are
      // stored as strings in the details map, which InfluxService later sends as fields.
      ObjectiveValue objectiveValue = ZielfunktionCalculator.calc(input.getVerkehrsplan(), input.getLoesung());
      validationResult.getDetails().put("Fahrwegpenalty", Float.toString(objectiveValue.getFahrwegPenalty()));
      validationResult.getDetails().put("Verspaetungsminuten", Float.toString(objectiveValue.getVerspaetungsMinuten()));
      validationResult.setObjectiveValue(objectiveValue.getObjValue());
    } catch (Exception e) {
      validationResult.addError(e.getMessage());
      log.error("Validation completed with error(s)", e);
    }

    return Tuple.of(validationResult, criticalPathGraph.build());
  }

  /**
   * The consistency session sees the solution, the plan, every FunktionaleAngebotsbeschreibung and
   * every Zugfahrt, but no Fahrwege. Null train lists are replaced by an empty list.
   */
  private void validateConsistency(LoesungValidierungResultat validationResult,
      LoesungValidierungInput input) {
    List<Command> cmds = new ArrayList<>();

    cmds.add(CommandFactory.newInsert(input.getLoesung()));
    cmds.add(CommandFactory.newInsert(input.getVerkehrsplan()));
    cmds.add(CommandFactory.newInsertElements(input.getVerkehrsplan().getFunktionaleAngebotsbeschreibungen()));
    cmds.add(CommandFactory.newInsertElements(Optional.ofNullable(input.getLoesung().getZugfahrten()).orElse(
        Collections.emptyList())));
    // Stateless sessions start empty for each call, so all facts must be inserted in this one
    // batch.
    StatelessKieSession ksession = kcontainer.newStatelessKieSession(K_SESSION_NAME_KONSISTENZ);
    ksession.setGlobal("validationResult", validationResult);
    ksession.execute(CommandFactory.newBatchExecution(cmds));
  }

  /**
   * Runs the general rule session first, then appends the Parkhaus capacity and Sperrtreppen
   * violations computed in Java from the shared occupations.
   */
  private void validateCommon(LoesungValidierungResultat validationResult, ZabBegegnungenContainer begegnungenContainer,
      LoesungValidierungInput input) {
    List<Command> cmds = createCommands(input);

    StatelessKieSession ksession = kcontainer.newStatelessKieSession(K_SESSION_NAME_ALLGEMEIN);
    ksession.setGlobal("validationResult", validationResult);
    ksession.execute(CommandFactory.newBatchExecution(cmds));

    ParkhausRulesCapacityViolations.collectParkhausCapacityExcess(input.getLoesung(), input.getVerkehrsplan(),
        begegnungenContainer, validationResult);

    SperrtreppenRulesOccupationViolations.collectSperrtreppeViolations(input.getVerkehrsplan(), input.getLoesung(),
        begegnungenContainer.getZabBegegnungen(), validationResult);
  }

  /**
   * Fills the graph builder in the same three-stage order: rules first, then Parkhaus transitions,
   * then blocking-resource transitions.
   */
  private void generateCriticalPath(CriticalPathGraphBuilder criticalPathGraph, ZabBegegnungenContainer begegnungenContainer,
      LoesungValidierungInput input) {
    List<Command> cmds = createCommands(input);

    StatelessKieSession ksession = kcontainer.newStatelessKieSession(K_SESSION_NAME_CRITICALPATH);
    ksession.setGlobal("criticalPathGraph", criticalPathGraph);
    ksession.execute(CommandFactory.newBatchExecution(cmds));

    ParkhausRulesCriticalPath.collectCriticalParkhausTransitions(input.getLoesung(), input.getVerkehrsplan(),
        begegnungenContainer, criticalPathGraph);


    SperrtreppenRulesCriticalPath.collectCriticalBlockingResourceTransitions(input.getLoesung(), input.getVerkehrsplan(),
        begegnungenContainer, criticalPathGraph);
  }

  /**
   * Builds a fresh command list per call, because each session executes its own batch. Trains are
   * inserted one by one rather than as a collection, and a null train list simply adds none.
   */
  private List<Command> createCommands(LoesungValidierungInput input) {
    List<Command> cmds = new ArrayList<>();
    cmds.add(CommandFactory.newInsert(input.getLoesung()));
    cmds.add(CommandFactory.newInsert(input.getVerkehrsplan()));
    cmds.add(CommandFactory.newInsertElements(input.getVerkehrsplan().getFahrwege()));
    cmds.add(CommandFactory.newInsertElements(input.getVerkehrsplan().getFunktionaleAngebotsbeschreibungen()));

    List<Zugfahrt> zugfahrten = input.getLoesung().getZugfahrten();

    if (zugfahrten != null) {
      zugfahrten.forEach(zugfahrt -> cmds.add(CommandFactory.newInsert(zugfahrt)));
    }
    return cmds;
  }

  /**
   * A train whose FunktionaleAngebotsbeschreibung or Fahrweg cannot be found is skipped without
   * any violation.
   */
  private void validateZugfahrt(LoesungValidierungResultat validationResult, LoesungValidierungInput input,
      Zugfahrt zugfahrt) {
    Optional<FunktionaleAngebotsbeschreibung> fa = getFaForZugfahrt(input.getVerkehrsplan(), zugfahrt);
    if (fa.isPresent()) {
      getFahrwegById(fa.get().getFahrweg(), input.getVerkehrsplan()).ifPresent(fwg -> {
        log.trace("validating Zugfahrt {}", zugfahrt.getFunktionaleAngebotsbeschreibungId());
        List<Command> cmds = new ArrayList<>();
        cmds.add(CommandFactory.newInsert(fa.get()));
        cmds.add(CommandFactory.newInsert(fwg));
        cmds.add(CommandFactory.newInsert(zugfahrt));
        cmds.add(CommandFactory.newInsert(input.getParameters()));
        // All Fahrwegabschnitte of every Abschnittsfolge are flattened into one list so the rules
        // can match them as individual facts.
        cmds.add(CommandFactory.newInsertElements(
            fwg.getAbschnittsfolgen().stream()
                .map(Abschnittsfolge::getFahrwegabschnitte)
                .flatMap(Collection::stream)
                .collect(Collectors.toList())));
        cmds.add(CommandFactory.newInsertElements(fwg.getAbschnittsfolgen()));
        cmds.add(CommandFactory.newInsertElements(zugfahrt.getZugfahrtabschnitte()));

        StatelessKieSession ksession = kcontainer.newStatelessKieSession(K_SESSION_NAME_ZUGFAHRT);
        ksession.setGlobal("validationResult", validationResult);
        ksession.execute(CommandFactory.newBatchExecution(cmds));
      });
    }
  }

  /**
   * Returns the first Fahrweg with an equal id, or empty when the plan has no Fahrwege list.
   */
  private Optional<Fahrweg> getFahrwegById(String id, Verkehrsplan vp) {
    if (vp.getFahrwege() == null) return Optional.empty();
    return vp.getFahrwege().stream()
        .filter(f -> f.getId().equals(id))
        .findFirst();
  }

  /**
   * Matches on the train's FunktionaleAngebotsbeschreibungId and takes the first hit if several
   * share an id.
   */
  private Optional<FunktionaleAngebotsbeschreibung> getFaForZugfahrt(Verkehrsplan vp, Zugfahrt zugfahrt) {
    if (vp.getFunktionaleAngebotsbeschreibungen() == null || zugfahrt == null) return Optional.empty();
    return vp.getFunktionaleAngebotsbeschreibungen().stream()
        .filter(f -> f.getId().equals(zugfahrt.getFunktionaleAngebotsbeschreibungId()))
        .findFirst();
  }
}
