package ch.sbb.tms.pas.model.output;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One rule violation found by the validation.
 */
@Getter
@AllArgsConstructor
public class RegelVerletzung implements Serializable {

    public enum Severity {
        error, warning
    }

    private Severity severity;
    private String message;
}
