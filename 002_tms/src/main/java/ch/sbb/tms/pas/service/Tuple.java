package ch.sbb.tms.pas.service;

import lombok.Value;

/**
 * Two values of any types, such as a validation result and its critical path graph.
 */
@Value(staticConstructor = "of")
public class Tuple<L, R> {
    L left;
    R right;
}
