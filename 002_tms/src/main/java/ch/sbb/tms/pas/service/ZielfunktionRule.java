package ch.sbb.tms.pas.service;

import ch.sbb.tms.pas.model.input.Loesung;
import ch.sbb.tms.pas.model.input.Verkehrsplan;

import java.util.Objects;

public final class ZielfunktionRule {
    /**
     * Check if the objective value (calculated by the calculator) matches the objective value from the solver.
     *
     * @param verkehrsplan the Verkehrsplan
     * @param loesung      Lösung
     * @return violation message or empty string
     */
    public static String checkZielfunktion(Verkehrsplan verkehrsplan, Loesung loesung) {
        //if any of the required properties are missing, the rule can not be applied
        if (verkehrsplan.getFunktionaleAngebotsbeschreibungen() == null
                || loesung.getZugfahrten() == null
                || loesung.getProperties() == null
                || loesung.getProperties().get("objValue") == null) {
            // If any input is missing, the rule is not applied, and that counts as passing.
            return ""; //no violation
        }

        final Object objValueFromSolver = loesung.getProperties().get("objValue");
        // An invalid solution from calc comes back as ObjectiveValue(-1, -1), and it is compared
        // like any other value.
        final float objValueRounded = ZielfunktionCalculator.calc(verkehrsplan, loesung).getObjValue();
        // A solver value that does not parse as a float throws NumberFormatException.
        final float objValueRoundedFromSolver = Float.valueOf(Objects.toString(objValueFromSolver));
        // The tolerance is absolute: 100.4 against 101.2 passes, 100.0 against 101.5 fails.
        if (Math.abs(objValueRounded - objValueRoundedFromSolver) > 1) {
            return String.format("abs(%.2f - %.2f) > 1", objValueRounded, objValueRoundedFromSolver);
        }
        return "";
    }

    private ZielfunktionRule() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
