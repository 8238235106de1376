/*
 * Implemented by rows such as Stop, which returns its name as the title.
 */
package items

/** A row of the simple lists: its title. */
interface ListItem {
    val title: String
}
