package ch.sbb.tms.pas.model.business;

public enum AllocationSchemaEventType {
    /**
     * Declaration order is the sort order, so exits at one time come before entries.
     */
    EXIT, // AUS
    ENTRY // EIN - wird nach AUS verarbeitet.
}
