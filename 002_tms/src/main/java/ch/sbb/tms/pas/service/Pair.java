package ch.sbb.tms.pas.service;

import lombok.Value;

/**
 * Two values of the same type, such as two Zabs or two events.
 */
@Value(staticConstructor = "of")
public class Pair<T> {
    T left;
    T right;
}
