/*
 * Maps stored integer codes to a preferred gender, where 2 means both; fromValue returns null for
 * any code outside 0 to 2.
 */
package uk.co.dalvebex.wild.firebase

enum class GenderPreference(val value: Int) {
    male(0),
    female(1),
    both(2);

    companion object {
        private val map = HashMap<Int, GenderPreference>()

        init {
            for (genderpref in values()) {
                map[genderpref.value] = genderpref
            }
        }

        fun fromValue(value: Int): GenderPreference? {
            return map[value]
        }
    }

}
