package uk.co.dalvebex.wild

/**
 * Ids of views that the screens look up by name. Where a name differs from the id the layout
 * gives the view, it points at that id.
 */
object ViewIds {
    // LauncherActivity sets no layout, so this id is declared alone and finds no view.
    val launchStatus = R.id.launchStatus

    val tvTermsOfUse = R.id.tvTermsOfUse
    val userIdText = R.id.userIdText

    // Main screen: the tab strip is MainTabLayout in activity_main.
    val chatsTabLayout = R.id.MainTabLayout

    // Chat screen time bar.
    val tvRemainingTime = R.id.tvInChatTimeRemaining
    val btnInChatMoreTime = R.id.btnInChatMoreTime

    val clickBlocker = R.id.clickBlocker
    val closeButton = R.id.closeButton
    val btnUpgrade = R.id.btnUpgrade

    val rateTitle = R.id.rateTitle
    val btnYes = R.id.btnYes
    val btnNotReally = R.id.btnNotReally

    val tvUserID = R.id.tvUserID
    val tvVersionString = R.id.tvVersionString

    // Premium screen.
    val premium_view_pager = R.id.premium_view_pager
    val premiumTabs = R.id.premiumTabs
    val btn_prem_one_month = R.id.btn_prem_one_month
    val btn_prem_one_year = R.id.btn_prem_one_year
    val btn_month_title = R.id.btn_month_title
    val btn_month_price = R.id.btn_month_price
    val btn_year_title = R.id.btn_year_title
    val btn_year_price = R.id.btn_year_price
    val tvPremiumDescription = R.id.tvPremiumDescription
    val btnSubscribePremium = R.id.btnSubscribePremium
    val btnDeclinePremium = R.id.btnDeclinePremium
}
