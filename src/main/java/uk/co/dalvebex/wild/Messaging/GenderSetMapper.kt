/*
 * Maps a gender preference to the set of genders it accepts: both yields male and female, and each
 * single preference yields only itself.
 */
package uk.co.dalvebex.wild.Messaging

import uk.co.dalvebex.wild.firebase.Gender
import uk.co.dalvebex.wild.firebase.GenderPreference

internal object GenderSetMapper : (GenderPreference) -> Set<Gender> {
    override fun invoke(preference: GenderPreference): Set<Gender> {
        return when (preference) {
            GenderPreference.male -> setOf(Gender.male)
            GenderPreference.female -> setOf(Gender.female)
            GenderPreference.both -> setOf(Gender.male, Gender.female)
        }
    }
}
