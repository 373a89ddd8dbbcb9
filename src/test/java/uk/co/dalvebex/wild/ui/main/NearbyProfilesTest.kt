package uk.co.dalvebex.wild.ui.main

import android.content.Context
import android.content.Intent
import com.google.firebase.analytics.FirebaseAnalytics
import org.robolectric.Robolectric
import uk.co.dalvebex.wild.PremiumActivity
import uk.co.dalvebex.wild.ui.ChatActivity
import android.location.Location
import android.location.LocationManager
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.joda.time.DateTime
import org.robolectric.shadows.ShadowDialog
import uk.co.dalvebex.wild.Messaging.uk.co.dalvebex.wild.maps.LocateUserActivity
import uk.co.dalvebex.wild.ui.premium.PromptUpgradeActivity
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.started
import androidx.recyclerview.widget.RecyclerView
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.dalvebex.wild.LocationTracker
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.firebase.Gender
import uk.co.dalvebex.wild.firebase.GenderPreference
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.db
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.idle
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.signInWithGenders
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.startMain
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.viewModel
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.waitFor

@RunWith(RobolectricTestRunner::class)
class NearbyProfilesTest {
    @After
    fun tearDown() = LocationTracker.removeGeoQuery()

    private fun user(id: String, gender: String, seeking: String) {
        db().child("users").child(id).setValue(mapOf("gender" to gender, "genderSeeking" to seeking, "activeSessionID" to "s-$id"))
        db().child("sessions").child("s-$id").setValue(mapOf("userID" to id, "startTime" to System.currentTimeMillis() / 1000,
            "duration" to "1800000", "status" to "active", "imageUploaded" to true))
    }

    private fun place(id: String, lat: Double, lng: Double) =
        GeoFire(db().child("userLocations")).setLocation(id, GeoLocation(lat, lng), GeoFire.CompletionListener { _, _ -> })

    // Passes run alone (mvn test -Dtest=NearbyProfilesTest); after other main-screen tests in the same JVM
    // it doesn't: LocationTracker's companion keeps a GeoFire of an earlier test's database, and
    // MainViewModel.observeGeoLocations() an earlier location, so the query never sees this test's data.
    @Test
    fun usersInRangeWithMatchingGendersAreListedUntilTheyLeave() {
        val uid = signInWithGenders()
        db().child("settings").child("v2").child("default").child("rangeKM").setValue(10)
        user(uid, "male", "female")
        user("her", "female", "male")
        user("notForMe", "female", "female")
        place("her", 51.51, -0.1)
        place("notForMe", 51.50, -0.11)
        val lm = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val main = startMain()
        val a = main.get()
        // UserProperties (a JVM-wide object) listens on the first test's database: give it this user's genders
        UserProperties.gender = Gender.male
        UserProperties.genderSeeking = GenderPreference.female

        // The phone's fix reaches the tracker, is saved for the running session and centres the query
        // (a phone gives a fix every second or so)
        assertTrue(waitFor {
            for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER))
                shadowOf(lm).simulateLocation(Location(p).apply { latitude = 51.5; longitude = -0.1; time = System.currentTimeMillis() })
            MainScreenSupport.read("userLocations/$uid") != null
        })
        val vm = viewModel(a)
        assertTrue(waitFor { vm.profiles.value?.any { it.getUserId() == "her" } == true })
        idle(10)
        assertEquals(listOf("her"), vm.profiles.value!!.map { it.getUserId() })
        val her = vm.profiles.value!!.single()

        a.viewPager!!.currentItem = 1
        idle()
        val list = a.findViewById<RecyclerView>(R.id.recyclist)
        assertEquals(1, list.adapter!!.itemCount)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertTrue(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvRelativeDistance).text.isNotEmpty())

        val chatIntent = startChatLocateAndReport(a, uid, list.findViewHolderForAdapterPosition(0)!!.itemView)
        // The chat screen opens and closes again, in a phone's order: the main screen resumes before the chat screen goes
        main.pause().stop()
        val chat = Robolectric.buildActivity(ChatActivity::class.java, chatIntent).setup()
        idle()
        chat.pause()
        main.restart().start().resume()
        chat.stop().destroy()

        // "her" is blocked now. Another user comes into range, leaves it, comes back, and is blocked from the flag menu
        user("her2", "female", "male")
        place("her2", 51.51, -0.1)
        assertTrue(waitFor { vm.profiles.value!!.any { it.getUserId() == "her2" } })
        place("her2", 53.5, -0.1)
        assertTrue(waitFor { vm.profiles.value!!.isEmpty() })
        place("her2", 51.51, -0.1)
        assertTrue(waitFor { vm.profiles.value!!.any { it.getUserId() == "her2" } })
        val her2 = vm.profiles.value!!.single()
        idle()
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnFlag).performClick()
        idle()
        (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView).performItemClick(null, 0, 0)
        idle()
        assertEquals("her2", MainScreenSupport.read("blockedUsers/$uid/her2"))
        assertTrue(waitFor { vm.profiles.value!!.isEmpty() })

        // Two profiles listed, then none: each dropped holder stops watching its profile's image
        val two = listOf(her, her2)
        for (shown in listOf(two, null)) {
            (list.adapter as ProfileAdapter).setProfiles(shown)
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        }
        assertTrue(two.none { it.profileUri.hasObservers() })

        // Rotated: the new screen lists profiles through an adapter made for it
        val adapter = list.adapter
        main.recreate()
        idle()
        assertNotSame(adapter, main.get().findViewById<RecyclerView>(R.id.recyclist).adapter)
    }

    // Network location off: the settings check fails at balanced power and tracking retries at high
    // accuracy; leaving the screen stops the updates that run
    @Test
    fun pauseStopsTheUpdatesOfTheHighAccuracyRetry() {
        signInWithGenders()
        val lm = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val main = startMain()
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size)
        main.pause()
        assertEquals(0, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }

    // Job 11, on the listed profile "her"
    private fun startChatLocateAndReport(a: MainActivity, uid: String, item: View): Intent {
        val vm = viewModel(a)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        started()
        // Five chats started by me today (androidNumChatLimit 5 in 24 h): a non-premium user gets the limit popup
        for (i in 1..5) {
            db().child("chats").child("old$i").setValue(mapOf("initiatorUserID" to uid, "initiatorSessionID" to "s-$uid",
                "recipientUserID" to "x$i", "recipientSessionID" to "s-x$i", "initiatorReadStatus" to "read", "recipientReadStatus" to "read",
                "status" to "active", "chatStartTime" to System.currentTimeMillis(), "scheduledEndTime" to System.currentTimeMillis() / 1000 + 3600))
            db().child("users").child(uid).child("chat").push().setValue("old$i")
        }
        assertTrue(waitFor { vm.chat.getChatStartTimesAfter(DateTime.now().minusHours(1)).size == 5 })
        item.findViewById<View>(R.id.btnStartChat).performClick()
        idle()
        // The first of them was started a moment ago: 24 hours to wait, not 23
        assertTrue(app.latestPopupWindow.contentView.findViewById<TextView>(R.id.tvChatLimitBody).text.endsWith("wait 24 hours."))
        // Its Upgrade button: the premium screen logs the chat-limit source's own event
        app.latestPopupWindow.contentView.findViewById<View>(R.id.btnChatLimitUpgrade).performClick()
        Robolectric.buildActivity(PremiumActivity::class.java, started().single()).setup()
        assertTrue(FirebaseAnalytics.getInstance(a).loggedEvents.any { it.first == "ayeb3_PremiumActivityLaunched" })
        item.findViewById<View>(R.id.btnLocateUser).performClick()
        assertEquals(PromptUpgradeActivity::class.java.name, started().single().component!!.className)

        UserProperties.premium = true
        item.findViewById<View>(R.id.btnLocateUser).performClick()
        val locate = started().single()
        assertEquals(LocateUserActivity::class.java.name, locate.component!!.className)
        assertEquals(51.51, locate.getDoubleExtra("lat", 0.0), 1e-6)

        // Premium: no limit; the first-message popup counts down from 120
        item.findViewById<View>(R.id.btnStartChat).performClick()
        idle()
        val popup = app.latestPopupWindow.contentView
        popup.findViewById<TextView>(R.id.etFirstMessage).text = "x".repeat(30)
        assertEquals("90", popup.findViewById<TextView>(R.id.tvRemainChars).text.toString())
        popup.findViewById<TextView>(R.id.etFirstMessage).text = "Hi there"
        popup.findViewById<View>(R.id.btnSendFirstChatMsg).performClick()
        assertTrue(waitFor { vm.chat.chatsLiveData!!.value!!.values.any { it.recipientUserID == "her" } })
        // The listed profile's button shows the match
        assertTrue(waitFor { shadowOf(item.findViewById<ImageView>(R.id.btnStartChat).drawable).createdFromResId == R.drawable.ic_matched })
        val id = vm.chat.chatsLiveData!!.value!!.entries.single { it.value.recipientUserID == "her" }.key
        assertEquals("s-her", MainScreenSupport.read("chats/$id/recipientSessionID"))
        assertTrue((MainScreenSupport.read("users/her/chat") as Map<*, *>).containsValue(id))
        assertTrue(waitFor { vm.chat.messagesLiveData.value!![id]?.any { it.message.content == "Hi there" } == true })
        assertEquals(id, started().last().getStringExtra("ChatID"))
        // The chat exists now: the button reopens it and the pager moves to the chats tab
        item.findViewById<View>(R.id.btnStartChat).performClick()
        idle()
        val reopen = started().single()
        assertEquals(id, reopen.getStringExtra("ChatID"))
        assertEquals(2, a.viewPager!!.currentItem)
        UserProperties.premium = false

        // Block and report from the flag menu
        a.viewPager!!.currentItem = 1
        idle()
        item.findViewById<View>(R.id.btnFlag).performClick()
        idle()
        (app.latestPopupWindow.contentView as ListView).performItemClick(null, 1, 0)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("her", MainScreenSupport.read("blockedUsers/$uid/her"))
        assertTrue(MainScreenSupport.read("reportedUsers/her/s-her") != null)
        assertTrue(waitFor { vm.profiles.value!!.none { it.getUserId() == "her" } })
        return reopen
    }
}
