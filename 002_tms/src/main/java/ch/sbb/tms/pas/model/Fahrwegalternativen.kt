/*
 * Groups a route's section variants with its partial routes, which are keyed by string.
 */
package ch.sbb.tms.pas.model

import com.fasterxml.jackson.annotation.JsonIdentityInfo
import com.voodoodyne.jackson.jsog.JSOGGenerator

/**
 * Variants in the set compare by constructor fields, so two variants with identical fields
 * collapse into one entry.
 */
@JsonIdentityInfo(generator = JSOGGenerator::class)
data class Fahrwegalternativen(
    val fahrwegId: String? = null,
    val abschnitte: MutableSet<FahrwegabschnittVariante>? = null,
    val teilfahrwege: Map<String, Teilfahrweg> = emptyMap(),
)
