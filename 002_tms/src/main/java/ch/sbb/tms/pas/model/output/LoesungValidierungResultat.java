/*
 * Collects the rule violations found while validating a solution, together with its hash,
 * objective value, free-form details and request id. Messages use SLF4J {} placeholders and are
 * filtered by severity on read.
 */
package ch.sbb.tms.pas.model.output;

import ch.sbb.tms.pas.model.output.RegelVerletzung.Severity;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.jackson.Jacksonized;

import org.slf4j.helpers.MessageFormatter;

@Getter
@Builder(toBuilder = true)
@Jacksonized
public class LoesungValidierungResultat implements Serializable {

    /**
     * Without Builder.Default the builder would leave this null, and addError or addWarning would
     * fail on it.
     */
    @Builder.Default
    private final List<RegelVerletzung> regelVerletzungen = new ArrayList<>();

    private Integer loesungHash;
    @Setter
    private Float objectiveValue;

    @Builder.Default
    private final Map<String, String> details = new HashMap<>();

    private UUID requestUuid;

    private Integer loesungContainerHash;

    public void addError(String message, Object... args) {
        addRegelVerletzung(Severity.error, message, args);
    }

    public void addWarning(String message, Object... args) {
        addRegelVerletzung(Severity.warning, message, args);
    }

    public List<RegelVerletzung> getRegelVerletzungen(Severity severity) {
        // Returns a new list, so changes to it do not affect the stored violations.
        return regelVerletzungen.stream().filter(r -> r.getSeverity().equals(severity)).collect(Collectors.toList());
    }

    private void addRegelVerletzung(Severity serverity, String message, Object... args) {
        // Each {} is replaced by the next argument in order. For example, "{} of {}" with 3 and 5
        // becomes "3 of 5".
        regelVerletzungen.add(new RegelVerletzung(serverity, MessageFormatter.arrayFormat(message, args).getMessage()));
    }
}
