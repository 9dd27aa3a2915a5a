/*
 * Drives the signed-in home screen end to end under Robolectric. Every class here inherits a setup
 * that starts PanelStandIn, launches MainActivity, signs a fresh MainViewModel in to the panel's
 * host and opens main_menu. Each test then acts through Compose semantics actions, such as
 * scrolling and clicking, and checks three things: the nav controller's destination, the view
 * model's state and the paths PanelStandIn recorded. The panel is stopped after every test.
 */
package app.zaldebex.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.navigation.NavHostController
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.settings.clickText
import app.zaldebex.stubs.PanelStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home as the app joins it, signed in to the panel stand-in; one test a class, so each runs in a JVM of its own. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
abstract class SignedInHome {
    /**
     * A new PanelStandIn is built for each test instance, so requestedPaths holds only the
     * requests of the running test.
     */
    protected val panel = PanelStandIn()
    protected lateinit var activity: MainActivity
    protected lateinit var model: MainViewModel
    protected lateinit var nav: NavHostController

    @Before
    fun signInAndOpenHome() {
        // The panel must be running before login, because the host it returns is the address the
        // playlist signs in to.
        val host = panel.start()
        activity = startMainActivity()
        model = newViewModel(activity)
        model.login("demo", host, "demo", "demo")
        // Waiting for both the active playlist and the categories means the home has shelves to
        // draw before the routes are shown.
        waitUntil { model.activePlaylistId.value != null && model.categories.isNotEmpty() }
        nav = showRoutes(activity, model, "main_menu")
        // Relayout gives the home's scrolling lists real bounds; homeList ranks them by width, and
        // that ranking only works once they have been measured.
        relayout(activity)
    }

    @After
    fun stopPanel() = panel.stop()

    /** Loads the channels of [categoryId] and makes channel [streamId] a favourite. */
    protected fun favourite(categoryId: String, streamId: Int) {
        // Stream fetching is asynchronous, so the wait below is what makes first() find the
        // channel rather than throw.
        model.fetchStreams(categoryId)
        waitUntil { model.streams.any { it.streamId == streamId } }
        // toggleFavorite flips the state, so calling favourite twice for one channel would remove
        // it again.
        model.toggleFavorite(model.streams.first { it.streamId == streamId })
    }

    /**
     * Among the nodes that scroll vertically, the widest is taken as the home's main list; maxBy
     * throws if no scrolling node exists yet.
     */
    protected fun homeList() =
        semanticsNodes(activity).filter { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }.maxBy { it.boundsInRoot.width }
}

class HomeRouteTest : SignedInHome() {
    @Test
    fun homeShowsThePanelsShelvesWithoutAdultGroupsUnderParentalControlAndAGroupOpensLive() {
        // waitForText returns the screen texts once the live shelf's heading appears, and the
        // channel names are checked in that same snapshot.
        assertTrue(waitForText(activity, "TV EN DIRECT").containsAll(listOf("Mission Extrême FHD", "FR: TF1 FHD")))
        val home = homeList()
        // Each poll scrolls down by 300 before checking, so every failed poll moves further until
        // the recent-groups heading comes on screen.
        waitUntil { home.config[SemanticsActions.ScrollBy].action!!(0f, 300f); screenTexts(activity).contains("GROUPES LIVE TV RÉCENTS") }
        // Parental control hides the panel's adult group (J46).
        assertTrue(screenTexts(activity).contains("XXX Adultes"))
        // Turning parental control on must remove the adult group, which was just shown to be
        // present.
        model.setParentalControl(true)
        waitUntil { "XXX Adultes" !in screenTexts(activity) }
        assertTrue("XXX Adultes" !in screenTexts(activity))
        // The group is found by its "Sport" ending, and first() throws if no such text is on
        // screen.
        val group = screenTexts(activity).first { it.endsWith("Sport") }
        clickText(activity.window.decorView, group)
        // The wait covers both the route and the category_id=11 request, so the later asserts do
        // not race the stream fetch.
        waitUntil { nav.currentDestination?.route == "categories" && panel.requestedPaths.any { "category_id=11" in it } }
        assertEquals("categories", nav.currentDestination?.route)
        assertEquals("11", model.selectedLiveCategoryId)
        assertTrue(panel.requestedPaths.any { "get_live_streams" in it && "category_id=11" in it })
        // Back on the home, the group just opened comes first among the recent groups (J19).
        nav.popBackStack()
        waitUntil { nav.currentDestination?.route == "main_menu" }
        relayout(activity)
        // homeList is looked up again because the node found before navigating belongs to the old
        // composition.
        waitUntil { homeList().config[SemanticsActions.ScrollBy].action!!(0f, 300f); screenTexts(activity).contains("FR | Info") }
        val texts = screenTexts(activity)
        // indexOf gives -1 for a missing text, so the range check fails both when "FR | Sport" is
        // absent and when it comes after "FR | Généralistes"; the message prints every text.
        assertTrue(texts.toString(), texts.indexOf("FR | Sport") in 0 until texts.indexOf("FR | Généralistes"))
    }

}

class HomeFavouriteRouteTest : SignedInHome() {
    @Test
    fun favouriteChannelOfTheHomePlaysIt() {
        favourite("10", 104)
        val home = homeList()
        // The trailing "&& false" keeps the condition false after each 100-pixel scroll, so only
        // the appearance of "FR: Arte" ends the wait.
        waitUntil { screenTexts(activity).contains("FR: Arte") || home.config[SemanticsActions.ScrollBy].action!!(0f, 100f) && false }
        // The card's title sits under its picture, which is what takes the click.
        val title = semanticsNodes(activity).first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "FR: Arte" } == true }
        // The title's parent is searched for its first child with an OnClick action, and that
        // action is run directly.
        title.parent!!.children.first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!()
        waitUntil { nav.currentDestination?.route?.startsWith("player") == true }
        // The player's url argument must end with the user, password and stream id path for
        // channel 104 in HLS form.
        assertTrue(nav.currentBackStackEntry?.arguments?.getString("url").orEmpty().endsWith("/live/demo/demo/104.m3u8"))
    }
}

/** While parental control is on, a favourite of an adult group leaves the FAVORIS list of TV DIRECT (J46). */
class HomeParentalFavouritesRouteTest : SignedInHome() {
    @Test
    fun adultFavouriteLeavesFavorisUnderParentalControl() {
        // One favourite is taken from category 19 and one from category 10, so exactly one of them
        // falls under parental control.
        favourite("19", 191)
        favourite("10", 101)
        waitUntil { model.favorites.value.size == 2 }
        model.setParentalControl(true)
        // The wait lasts until category 19 is reported as parental, so the fetch below sees the
        // filter already in force.
        waitUntil { model.isParentalLiveCategory("19") }
        model.fetchStreams("-1")
        waitUntil { model.selectedLiveCategoryId == "-1" && model.streams.isNotEmpty() }
        // Of the two favourites, only 101 from category 10 may remain in the list for "-1".
        assertEquals(listOf(101), model.streams.map { it.streamId })
    }
}
