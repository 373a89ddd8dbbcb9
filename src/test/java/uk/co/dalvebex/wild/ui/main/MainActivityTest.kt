/*
 * Exercises MainActivity on top of MainScreenSupport. Each test signs in (usually with both
 * genders set), writes database nodes, starts the screen, and then watches started intents, tab
 * badges, the view model and toasts. started() drains the list of started activities, so calling
 * it once before an action makes single() see only what that action started. The tests cover tabs
 * and settings, the premium settings node, the unread badge, sessions, redirects for a missing
 * gender or an active ban, and when pushes are toasted. After each test the geo query is removed,
 * because LocationTracker holds it across tests.
 */
package uk.co.dalvebex.wild.ui.main

import android.content.Intent
import android.view.View
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.chat.ChatTestData
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import com.google.firebase.messaging.RemoteMessage
import uk.co.dalvebex.wild.services.MessagingService
import uk.co.dalvebex.wild.BanActivity
import uk.co.dalvebex.wild.LocationTracker
import uk.co.dalvebex.wild.PremiumActivity
import uk.co.dalvebex.wild.ui.GenderPreferenceActivity
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.db
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.idle
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.prepare
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.signIn
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.signInWithGenders
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.startMain
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.started
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.viewModel
import uk.co.dalvebex.wild.ui.main.MainScreenSupport.waitFor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun tearDown() = LocationTracker.removeGeoQuery()

    @Test
    fun mainScreenShowsTabsBannerAndPremiumLink() {
        signInWithGenders()
        // The banner node supplies the view model's bannerVisible and title values and the link
        // that a tap opens.
        db().child("banner").setValue(mapOf("visible" to true, "text" to "Party tonight", "link" to "https://example.com/party"))
        db().child("settings").child("v2").child("default").child("durationMins").setValue(45)
        val a = startMain().get()
        // This drains what startup launched, so the single() call below sees only the banner tap.
        started()

        // No session: the session tab and the chats tab
        assertEquals(2, a.viewPager!!.adapter!!.count)
        assertTrue((a.viewPager!!.adapter as MainPagerAdapter).getItem(1) is ChatDialogFragment)
        // settings/v2/default loaded into Settings
        assertEquals(45, viewModel(a).settings.durationMins)

        val vm = viewModel(a)
        assertEquals(true, vm.bannerVisible.value)
        assertEquals("Party tonight", vm.title.value)
        a.bannerClick(View(a))
        // The banner tap opens its link with ACTION_VIEW.
        val open = started().single()
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://example.com/party", open.dataString)
    }

    @Test
    fun premiumUserGetsThePremiumSettingsNode() {
        // signInWithGenders resets premium to false, so it must be set to true after signing in
        // and before the screen starts.
        signInWithGenders()
        db().child("settings").child("v2").child("default").child("durationMins").setValue(45)
        db().child("settings").child("v2").child("premium").child("durationMins").setValue(90)
        UserProperties.premium = true
        val a = startMain().get()
        // For a premium user the premium node's 90 is used instead of the default node's 45.
        assertEquals(90, viewModel(a).settings.durationMins)
    }

    @Test
    fun unreadBadgeOnChatsTabFollowsReadStatus() {
        val uid = signInWithGenders()
        // "friend" started the chat: my side (recipient) is unread
        val chatId = ChatTestData.chat("friend", uid, 600)
        val a = startMain().get()
        val chatsTab = a.findViewById<TabLayout>(R.id.MainTabLayout).getTabAt(1)!!
        // The badge appears once the unread chat loads; the wait is bounded and asserted.
        assertTrue(waitFor { chatsTab.badge?.isVisible == true })
        db().child("chats").child(chatId).child("recipientReadStatus").setValue("read")
        // Marking my side as read hides the badge again.
        assertTrue(waitFor { chatsTab.badge?.isVisible == false })
    }

    @Test
    fun sessionStartShowsNoBadgeWithoutChatsAndTheHeatBannerOpensPremium() {
        val uid = signInWithGenders()
        val a = startMain().get()
        started()
        db().child("sessions").child("s1").setValue(mapOf("userID" to uid, "startTime" to System.currentTimeMillis() / 1000,
            "duration" to "1800000", "status" to "active"))
        db().child("users").child(uid).child("activeSessionID").setValue("s1")
        // An active session linked from the user's record adds a third page.
        assertTrue(waitFor { a.viewPager!!.adapter!!.count == 3 })
        // The image upload marks the session again
        db().child("sessions").child("s1").child("imageUploaded").setValue(true)
        idle()
        val tabs = a.findViewById<TabLayout>(R.id.MainTabLayout)
        // A new session with no chats shows no badge on any tab.
        assertTrue((0 until tabs.tabCount).none { tabs.getTabAt(it)!!.badge?.isVisible == true })

        // The profiles page came after the screen started: its banner's first tap opens the premium screen
        a.findViewById<View>(R.id.turnUpHeat).performClick()
        val premium = started().single()
        assertEquals(PremiumActivity::class.java.name, premium.component!!.className)
        assertEquals("turnUpHeatBanner", premium.getStringExtra("source"))
        // The tap also logs an analytics event for the heat banner.
        assertTrue(FirebaseAnalytics.getInstance(a).loggedEvents.any { it.first == "androidTurnUpHeatProfilesViewClicked" })
    }

    @Test
    fun missingGenderAndLiveBanRedirect() {
        // prepare and signIn are used instead of signInWithGenders, so only gender is written and
        // genderSeeking is missing.
        prepare()
        val uid = signIn()
        db().child("users").child(uid).child("gender").setValue("male")
        // BannedUntil is in seconds and two days ahead, so the ban is still live.
        db().child("bannedUsers").child(uid).setValue(mapOf("type" to "Temporary", "reasontype" to "InappropriateImage",
            "BannedUntil" to DateTime.now().plusDays(2).millis / 1000, "reason" to "spam"))
        startMain()
        // More idle rounds give both redirects time to start.
        idle(20)
        val names = started().map { it.component?.className to it }
        // Exactly one gender screen starts, in "me" mode.
        val gender = names.single { it.first == GenderPreferenceActivity::class.java.name }.second
        assertEquals("me", gender.getStringExtra("MODE"))
        assertTrue(names.any { it.first == BanActivity::class.java.name })
    }

    @Test
    fun expiredBanDoesNotRedirect() {
        val uid = signInWithGenders()
        // A ban that ended a day ago starts no BanActivity. Both genders are set, so gender setup
        // does not start either.
        db().child("bannedUsers").child(uid).setValue(mapOf("type" to "Temporary", "reasontype" to "InappropriateImage",
            "BannedUntil" to DateTime.now().minusDays(1).millis / 1000))
        startMain()
        assertFalse(started().any { it.component?.className == BanActivity::class.java.name || it.component?.className == GenderPreferenceActivity::class.java.name })
    }

    @Test
    fun pushToastsSkipOpenChatBlockedSenderAndInYourArea() {
        val uid = signInWithGenders()
        db().child("blockedUsers").child(uid).child("pest").setValue("pest")
        val main = startMain()
        val a = main.get()
        val vm = viewModel(a)
        // Pushes are sent only once the blocked list has loaded, otherwise the pest could still be
        // toasted.
        assertTrue(waitFor { vm.blockedUsersStore.blockedUsers.value?.containsKey("pest") == true })
        // Setting this id makes "open" count as the chat on screen.
        vm.chat.currentChatId = "open"
        fun push(body: String, sender: String, chat: String, tag: String? = null) = MessagingService().onMessageReceived(
            RemoteMessage.Builder("me").addData("senderID", sender).addData("chatID", chat).setNotification("t", body, tag).build())

        push("from open chat", "friend", "open")
        push("from blocked", "pest", "c2")
        push("nearby", "friend", "c2", "InYourArea_1")
        // None of the four toasts: the open chat, the blocked sender, the tag starting
        // "InYourArea", and a data-only CONFIG_STATE message.
        MessagingService().onMessageReceived(RemoteMessage.Builder("me").addData("CONFIG_STATE", "stale").build())
        idle()
        assertEquals(0, ShadowToast.shownToastCount())
        // A notification without a tag still toasts
        push("hello there", "friend", "c2")
        idle()
        assertTrue(ShadowToast.showedToast("hello there"))

        // Rotated: a push toasts no more often than before, the destroyed screen no longer listening
        val perPush = ShadowToast.shownToastCount()
        main.recreate()
        idle()
        push("after rotation", "friend", "c2")
        idle()
        // Exactly twice the earlier count means the recreated screen added no extra toast per
        // push.
        assertEquals(2 * perPush, ShadowToast.shownToastCount())
        // Closed: the session fragments no longer watch the session
        main.pause().stop().destroy()
        // After destroy, nothing observes SessionData any more.
        assertFalse(vm.SessionData.hasObservers())
    }
}
