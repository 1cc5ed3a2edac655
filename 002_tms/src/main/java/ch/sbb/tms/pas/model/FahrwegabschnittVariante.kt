/*
 * Describes one section variant as a graph node: constructor fields hold its values, and mutable
 * previous and next sets link it to neighbouring variants.
 */
package ch.sbb.tms.pas.model

import com.fasterxml.jackson.annotation.JsonIdentityInfo
import com.voodoodyne.jackson.jsog.JSOGGenerator

/**
 * JSOG identity ids let the cyclic neighbour links be written as references instead of nested
 * copies.
 */
@JsonIdentityInfo(generator = JSOGGenerator::class)
data class FahrwegabschnittVariante(
    val id: String? = null,
    val reihenfolge: Int? = null,
    val abschnittskennzeichen: List<String>? = null,
    val vonVerzweigungen: List<String>? = null,
    val nachVerzweigungen: List<String>? = null,
) {
    // Graph links are kept out of equals/hashCode/toString
    val previous: MutableSet<FahrwegabschnittVariante> = mutableSetOf()
    val next: MutableSet<FahrwegabschnittVariante> = mutableSetOf()
}
