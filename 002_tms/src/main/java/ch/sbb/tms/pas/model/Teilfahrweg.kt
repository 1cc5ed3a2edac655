/*
 * Models a partial route as an ordered list of section variants, with a nullable penalty and
 * previous/next links to other partial routes.
 */
package ch.sbb.tms.pas.model

import com.fasterxml.jackson.annotation.JsonIdentityInfo
import com.voodoodyne.jackson.jsog.JSOGGenerator

@JsonIdentityInfo(generator = JSOGGenerator::class)
data class Teilfahrweg(
    val id: String? = null,
    val abschnitte: MutableList<FahrwegabschnittVariante>? = null,
) {
    // Graph links and penalty are kept out of equals/hashCode/toString
    var penalty: Float? = null
    /**
     * Hashing uses constructor fields only, so adding a linked node never recurses through the
     * cycle.
     */
    val previous: MutableSet<Teilfahrweg> = mutableSetOf()
    val next: MutableSet<Teilfahrweg> = mutableSetOf()
}
