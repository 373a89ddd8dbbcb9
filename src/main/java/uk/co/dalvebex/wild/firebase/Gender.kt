/*
 * Maps stored integer codes to genders; fromValue(1) returns female, and a code with no entry,
 * such as 5, returns null.
 */
package uk.co.dalvebex.wild.firebase

enum class Gender(val value: Int) {
    male(0),
    female(1);

    companion object {
        private val map = HashMap<Int, Gender>()

        init {
            for (gender in values()) {
                map[gender.value] = gender
            }
        }

        fun fromValue(value: Int): Gender? {
            return map[value]
        }
    }

}
