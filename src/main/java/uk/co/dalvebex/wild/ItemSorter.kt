/*
 * Sorts user profiles in ascending order of a key that puts every premium profile ahead of the
 * others, then orders each group by distance.
 */
package uk.co.dalvebex.wild

import uk.co.dalvebex.wild.firebase.UserProfile

class ItemSorter {

    companion object {
        // Premium profiles come first; within each group, nearer profiles come first
        object ItemComparator : Comparator<UserProfile> {
            override fun compare(a: UserProfile, b: UserProfile): Int {
                // Adding 1000000 to non-premium distances keeps them after premium ones while
                // distances stay below that offset.
                var aa = a.distance + 1000000.0
                var bb = b.distance + 1000000.0

                if (a.premium)
                    aa -= 1000000.0
                if (b.premium)
                    bb -= 1000000.0

                return if (aa > bb) 1 else if (aa < bb) -1 else 0
            }
        }

        fun sortItems(list: List<UserProfile>): List<UserProfile> {
            return list.sortedWith(ItemComparator)
        }
    }
}
