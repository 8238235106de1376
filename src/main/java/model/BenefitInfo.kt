/*
 * Holds a card's benefit status and trip counts, which are read through accessor functions.
 */
package model

/** The month's fare benefit of a card: its status ("Vigente", "No Vigente"...) and trips used of the goal. */
class BenefitInfo(private val status: String, private val used: Int, private val total: Int) {
    fun status() = status
    fun used() = used
    fun total() = total
}
