package ch.sbb.tms.pas.model.input;

import ch.sbb.tms.pas.service.ResourceOrParkhausWithOccupyingZabs;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The occupations of every Ressource and Parkhaus, built once per validation and shared by the
 * Sperrtreppen and Parkhaus rules.
 */
@Getter
@RequiredArgsConstructor
public class ZabBegegnungenContainer {

    private final List<ResourceOrParkhausWithOccupyingZabs> zabBegegnungen;
}
