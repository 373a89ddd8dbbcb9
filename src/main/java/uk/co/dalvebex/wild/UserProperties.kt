/*
 * Keeps the signed-in user's profile, premium, ban and usage stats in memory, fed by Realtime
 * Database listeners that init attaches. Each listener writes into the object's public fields or
 * into subscriptionStatus, and the two gender listeners also mirror their values into default
 * shared preferences. Stats also flow the other way: the increment methods update _userStats
 * locally and write the whole object back through statsRef. GetUserID caches the auth uid, and the
 * auth listener clears that cache so the next call reads the current user again.
 */
package uk.co.dalvebex.wild

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.joda.time.DateTime
import uk.co.dalvebex.wild.Messaging.Firebase.RawUserBan
import uk.co.dalvebex.wild.Messaging.awaitValue
import uk.co.dalvebex.wild.billing.PlayBilling
import uk.co.dalvebex.wild.firebase.Gender
import uk.co.dalvebex.wild.firebase.GenderPreference
import uk.co.dalvebex.wild.firebase.RawStats
import uk.co.dalvebex.wild.ui.login.MainViewModel
import java.util.Locale

/**
 * Singleton whose init attaches every database listener once, on first access, under the user id
 * returned by GetUserID() at that moment. Those listeners are not moved when the user id later
 * changes. With nobody signed in at that moment, nothing is written.
 */
object UserProperties {

    /**
     * Cache for GetUserID; null means FirebaseAuth is read again on the next call.
     */
    private var userId: String? = null
    val statsRef: DatabaseReference
    var premium: Boolean = false
    var naughty: Boolean = false
    /**
     * False until the premium listener's first snapshot, so that first load sets premium without
     * refreshing settings.
     */
    private var premiumLoaded = false
    var gender: Gender = Gender.male
    var genderSeeking: GenderPreference = GenderPreference.female
    /**
     * Holds the current time until a naughtyList snapshot supplies an end time; it only matters
     * together with naughty.
     */
    var naughtyUntil: DateTime = DateTime()

    /**
     * Empty until a purchases snapshot with a state arrives; observers then see the parsed state,
     * or None when parsing fails.
     */
    val subscriptionStatus: MutableLiveData<SubscriptionState> = MutableLiveData()

    /**
     * Changes only when the premiumUsers entry has an sku child; otherwise it keeps its last
     * value.
     */
    var subscriptionPlan: SubscriptionPlan = SubscriptionPlan.Monthly

    fun setUserId(userId: String?) {
        this.userId = userId
    }

    /**
     * Set only from a stats snapshot that deserialises, or by the increment methods; every reader
     * checks isInitialized first.
     */
    private lateinit var _userStats: RawStats

    init {
        // Registered before the listeners so that a later sign-in or sign-out clears the cached
        // id.
        FirebaseAuth.getInstance().addAuthStateListener(UserIdResetListener)

        FirebaseDatabase.getInstance().getReference("users").child(GetUserID()).child("gender")
            .addValueEventListener(
                object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {

                        val preferences =
                            PreferenceManager.getDefaultSharedPreferences(MyApp.appContext)

                        // An absent node falls back to male, and the mirrored preference then
                        // holds male's value as well.
                        if (snapshot.value == null) {
                            gender = Gender.male
                        } else {
                            val genderString = snapshot.value as String
                            gender = Gender.valueOf(genderString)
                        }

                        // commit writes synchronously, so the preference is stored before
                        // onDataChange returns.
                        val editor = preferences.edit()
                        editor.putString("gender", gender.value.toString())
                        editor.commit()

                    }

                    override fun onCancelled(error: DatabaseError) {
                    }
                },
            )

        FirebaseDatabase.getInstance().getReference("users").child(GetUserID())
            .child("genderSeeking")
            .addValueEventListener(
                object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {

                        val preferences =
                            PreferenceManager.getDefaultSharedPreferences(MyApp.appContext)

                        if (snapshot.value == null) {
                            genderSeeking = GenderPreference.female
                        } else {
                            val genderSeekingString = snapshot.value as String
                            genderSeeking = GenderPreference.valueOf(genderSeekingString)
                        }

                        val editor = preferences.edit()
                        editor.putString(
                            "genderSeeking",
                            genderSeeking.value.toString()
                        )
                        editor.commit()

                    }

                    override fun onCancelled(error: DatabaseError) {
                    }
                },
            )

        // The premium, purchase and naughty listeners are attached only if someone is signed in at
        // init; nothing here attaches them later.
        if (FirebaseAuth.getInstance().currentUser != null) {
            FirebaseDatabase.getInstance().getReference("premiumUsers").child(GetUserID())
                .addValueEventListener(
                    object : ValueEventListener {
                        override fun onDataChange(p0: DataSnapshot) {
                            // Despite its name this is the new state: whether premiumUsers has an
                            // entry. Example: the first snapshot exists, so premium becomes true
                            // with no refresh; if the entry is later removed, false differs from
                            // true after load, so premium is already false when refreshSettings is
                            // called.
                            val previousPremium = p0.exists()
                            // Premium status changed after the first load: reset the session
                            if (previousPremium != premium && premiumLoaded) {
                                premium = p0.exists()
                                MainViewModel.CurrentInstance().settings!!.refreshSettings()
                            }
                            premium = p0.exists()
                            if (p0.hasChild("sku")) {
                                val child = p0.children.firstOrNull { it.key == "sku" }
                                // Any sku other than PlayBilling.monthlySku, including a
                                // non-string value, counts as Yearly.
                                subscriptionPlan =
                                    if (child?.value == PlayBilling.monthlySku) {
                                        SubscriptionPlan.Monthly
                                    } else {
                                        SubscriptionPlan.Yearly
                                    }
                            }
                            // Set after the first snapshot so that only later changes refresh
                            // settings.
                            premiumLoaded = true
                        }

                        override fun onCancelled(p0: DatabaseError) {
                        }
                    },
                )
        }

        if (FirebaseAuth.getInstance().currentUser != null) {
            FirebaseDatabase.getInstance().getReference("/purchases/android/subscriptions").child(GetUserID())
                .addValueEventListener(
                    object : ValueEventListener {
                        override fun onDataChange(p0: DataSnapshot) {

                            // With no purchase record, subscriptionStatus keeps whatever value it
                            // had before.
                            if (!p0.exists()) {
                                return
                            }

                            // Only the first subscription child is read; any others are ignored.
                            val subobj = p0.children.first()

                            if (!subobj.child("state").exists()) {
                                return
                            }

                            val state = subobj.child("state").value as String

                            // The stored state must match a SubscriptionState name exactly;
                            // anything else is logged and reported as None.
                            try {
                              subscriptionStatus.value = SubscriptionState.valueOf(state)
                            } catch (e: Exception) {
                                Log.e("UserProperties", e.message)
                                subscriptionStatus.value = SubscriptionState.None
                            }
                        }

                        override fun onCancelled(p0: DatabaseError) {
                        }
                    },
                )
        }

        if (FirebaseAuth.getInstance().currentUser != null) {
            FirebaseDatabase.getInstance().getReference("naughtyList").child(GetUserID())
                .addValueEventListener(
                    object : ValueEventListener {
                        override fun onCancelled(error: DatabaseError) {
                            Log.e("UserProperties", error.message)
                        }

                        override fun onDataChange(snapshot: DataSnapshot) {
                            // Any entry, whatever its value, marks the user naughty; naughtyUntil
                            // changes only when the value is not null.
                            naughty = snapshot.exists()

                            val raw = snapshot.value

                            if (raw == null) {
                                return
                            }

                            // Stored in seconds
                            if (raw is Double) {
                                // A Double is truncated before scaling. For example, 90.7 becomes
                                // 90 seconds, which is 90000 milliseconds since the epoch.
                                naughtyUntil = DateTime(raw.toLong() * 1000)
                            } else {
                                naughtyUntil = DateTime((raw as Long) * 1000)
                            }
                        }
                    },
                )
        }

        // Bound once to the id at init time; later increments write to this same path even if the
        // user changes.
        statsRef = FirebaseDatabase.getInstance().getReference("users").child(GetUserID())
            .child("stats")
        // Without a signed-in user the id is empty and these paths are the shared users level,
        // where nothing is written.
        val userKnown = GetUserID() != ""

        statsRef.addValueEventListener(
            object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    if (!snapshot.exists()) {
                        // Creates the initial record only for a real user. The setValue below
                        // fires this listener again with data, and the else branch then loads it
                        // into _userStats.
                        if (!userKnown) return
                        // Seconds since the epoch, matching the multiplication by 1000 in
                        // getDateInstalled.
                        val now = DateTime.now().millis / 1000

                        val stats = RawStats(dateInstalled = now, chatsStarted = 0, sessionCount = 0)

                        statsRef.setValue(stats)
                    } else {
                        // A snapshot that does not deserialise to RawStats keeps the previous
                        // _userStats, or leaves it unset.
                        val stats = snapshot.getValue(RawStats::class.java)
                        if (stats != null) {
                            _userStats = stats
                        }
                    }
                }
            },
        )

        // Stores only the language code, for example "en" for an English locale, once per init.
        if (userKnown) FirebaseDatabase.getInstance().getReference("users").child(GetUserID()).child("deviceLanguage")
            .setValue(Locale.getDefault().language)
    }

    /**
     * Does nothing until the first stats snapshot has loaded, so increments made before that are
     * dropped.
     */
    fun incrementChatsStarted() {
        if (!::_userStats.isInitialized) {
            return
        }
        val currentStats = _userStats
        val updatedStats = currentStats.copy(chatsStarted = currentStats.chatsStarted + 1)
        // Writes the whole stats object. _userStats takes it at once, so a following increment
        // starts from it and not from the last snapshot.
        _userStats = updatedStats
        statsRef.setValue(updatedStats)
    }

    /**
     * Follows the same rules as incrementChatsStarted, applied to sessionCount.
     */
    fun incrementSessionCount() {
        if (!::_userStats.isInitialized) {
            return
        }
        val currentStats = _userStats
        val updatedStats = currentStats.copy(sessionCount = currentStats.sessionCount + 1)
        _userStats = updatedStats
        statsRef.setValue(updatedStats)
    }

    /**
     * Reports 0 until stats have loaded.
     */
    fun getChatsStarted(): Long {
        return if (::_userStats.isInitialized) _userStats.chatsStarted else 0
    }

    /**
     * dateInstalled is stored in seconds; before stats load, the current time is returned instead.
     */
    fun getDateInstalled(): DateTime {
        return if (::_userStats.isInitialized) {
            DateTime(_userStats.dateInstalled * 1000)
        } else {
            DateTime.now()
        }
    }

    /**
     * Returns the cached id, filling it from the current FirebaseAuth user when the cache is null.
     * With nobody signed in, it falls back to an empty id and leaves the cache null, so the next
     * call tries again.
     */
    fun GetUserID(): String {
        if (userId == null) {
            if (FirebaseAuth.getInstance().currentUser != null) {
                userId = FirebaseAuth.getInstance().currentUser!!.uid
            }
        }

        return userId ?: ""
    }

    /**
     * Writes under the id current at call time; the init listener sees the write only if it was
     * attached under that same id, and it then mirrors the value into preferences.
     */
    fun saveGenderSeeking(genderSeeking: GenderPreference) {
        FirebaseDatabase.getInstance().reference.child("users").child(GetUserID())
            .child("genderSeeking")
            .setValue(genderSeeking)
    }

    fun saveGender(gender: Gender) {
        FirebaseDatabase.getInstance().reference.child("users").child(GetUserID())
            .child("gender")
            .setValue(gender)
    }

    fun getSessionCount(): Long {
        return if (::_userStats.isInitialized) _userStats.sessionCount else 0
    }

    /**
     * Fires on every auth change, including sign-out; clearing the cache makes GetUserID pick up
     * the new user.
     */
    private object UserIdResetListener : FirebaseAuth.AuthStateListener {
        override fun onAuthStateChanged(auth: FirebaseAuth) {
            setUserId(null)
        }
    }

    /**
     * Reads the bannedUsers entry for the current id; returns null when the user has no entry.
     */
    suspend fun getBanInfo(): RawUserBan? {
        val ref = FirebaseDatabase.getInstance().reference.child("bannedUsers").child(GetUserID())
        val snapshot = ref.awaitValue()
        return snapshot.getValue(RawUserBan::class.java)
    }
}
