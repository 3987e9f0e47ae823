/*
 * Drives the app the way a person would, following a script given as a system property, and prints
 * a text dump of the screen after every step. run() points the API and the updater at the given
 * URL, registers StubProviders on a device folder and starts the launch intent. Each step is
 * dispatched on its first word, looks views up by resource-entry name, and then calls settle().
 * stack holds the live activities in start order, and act is the top one. settle() pushes the
 * activities the app starts, drops finished ones, records intents that leave the app in external,
 * and uses toasts to notice new toasts.
 */
package com.welverex.webapp

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.navigation.NavigationView
import com.welverex.webapp.data.AppDownloadManager
import com.welverex.webapp.network.ApiClient
import com.welverex.webapp.update.AppUpdater
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubProviders

/**
 * Starts the app at its launcher activity under Robolectric and prints what each screen shows.
 * `-Dwelverex.url` points ApiClient.baseUrl and AppUpdater.dlBaseUrl at a server on this machine;
 * `-Dwelverex.steps` lists what a person does, separated by `;` (README lists the steps).
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<Activity>()
    private val act get() = stack.last()
    /**
     * Toast count seen at the last print, so only a toast shown since then is printed.
     */
    private var toasts = 0
    /**
     * The last started intent that leaves the app, such as a picker; "pick" answers it, so it must
     * follow the step that opened it, or the !! throws.
     */
    private var external: Intent? = null

    private val url = System.getProperty("welverex.url", "http://127.0.0.1:8080")
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    @Test fun run() {
        ApiClient.get(app).baseUrl = url
        AppUpdater.get(app).dlBaseUrl = url
        StubProviders.register(File(System.getProperty("welverex.device", "target/device")))
        start(launcher)
        // Steps are split on semicolons and trimmed, and empty ones are skipped; with the property
        // unset, only the first screen is printed.
        for (step in System.getProperty("welverex.steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            // Once the last activity has finished, the remaining steps are ignored.
            if (stack.isEmpty()) break
            println("> $step")
            // Appending an empty string gives a one-word step such as "back" an empty arg instead
            // of an index error. For example, "type et_email a b" gives verb "type" and arg
            // "et_email a b", which the type branch splits again into id "et_email" and text "a
            // b".
            val (verb, arg) = (step.split(' ', limit = 2) + "").let { it[0] to it[1] }
            when (verb) {
                "type" -> arg.split(' ', limit = 2).let { (id, text) -> view<EditText>(id).setText(text) }
                "click" -> view<View>(arg).performClick()
                "menu" -> shadowOf(act).clickMenuItem(id(arg))
                "drawer" -> navItem(arg).invoke()
                "dialog" -> (ShadowDialog.getLatestDialog() as AlertDialog)
                    .getButton(if (arg == "cancel") DialogInterface.BUTTON_NEGATIVE else DialogInterface.BUTTON_POSITIVE).performClick()
                "download" -> shadowOf(webView()).downloadListener.onDownloadStart(arg, "Welverex-Launcher", null, null, 0)
                "tab" -> view<TabLayout>("tabs").getTabAt(arg.toInt())!!.select()
                "row" -> arg.split(' ').let { (name, button) ->
                    val rows = view<RecyclerView>("recycler").let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
                    // Only rows currently attached as RecyclerView children are searched; the
                    // first row whose tv_file_name equals the name gets the named button clicked,
                    // and first() throws if no such row is attached.
                    rows.first { it.findViewById<TextView>(id("tv_file_name")).text == name }.findViewById<View>(id(button)).performClick()
                }
                "pick" -> shadowOf(act).receiveResult(external!!, Activity.RESULT_OK,
                    Intent().setData(DocumentsContract.buildTreeDocumentUri(StubProviders.TREE_AUTHORITY, "primary:$arg")))
                "restart" -> { AppDownloadManager.get(app).destroy(); stack.clear(); TestEnv.reset(); start(launcher) }
                "back" -> ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.onBackPressed() ?: act.onBackPressed()
                "wait", "show" -> {}
                else -> error("unknown step $verb")
            }
            // Every step runs the app for 500 ms, except "wait N", which runs it for N
            // milliseconds.
            settle(if (verb == "wait") arg.toLong() else 500)
        }
    }

    /**
     * getIdentifier gives 0 for an unknown name, so a misspelt name finds no view.
     */
    private fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName)
    private fun <T : View> view(name: String): T = act.findViewById(id(name))
    private fun webView(): WebView = view("web_view")

    /** A drawer item by its id or its title. */
    private fun navItem(key: String): MenuItemImpl {
        val menu = view<NavigationView>("nav_view").menu
        // Flattens the top-level items plus their submenu items, one level deep, because drawer
        // entries sit inside group submenus.
        val all = (0 until menu.size()).flatMap { i -> listOf(menu.getItem(i)) + (menu.getItem(i).subMenu?.let { s -> (0 until s.size()).map { s.getItem(it) } } ?: emptyList()) }
        // An item matches by id or by title; the itemId != 0 test stops a title-only key, whose id
        // lookup gives 0, from matching items that have no id.
        return all.first { it.itemId == id(key) && it.itemId != 0 || it.title == key } as MenuItemImpl
    }

    private fun start(intent: Intent) {
        // setup() creates, starts, resumes and shows the activity before it becomes the top of the
        // stack.
        stack += Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        // Pages the WebView opens from now on load at once, with the client's callbacks.
        act.findViewById<WebView?>(id("web_view"))?.let { shadowOf(it).performSuccessfulPageLoadClientCallbacks() }
        settle(500)
    }

    /** Runs the app for [ms], follows the activities it starts and finishes, and prints the screen. */
    private fun settle(ms: Long) {
        // Runs the main looper in 20 ms slices while also sleeping in real time, so background
        // work such as network calls can post results that the next slice delivers.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        // Starts requested through the application are taken first, then each activity's;
        // nextStartedActivity consumes the intent, and only one is handled per settle.
        val next = shadowOf(app).nextStartedActivity ?: stack.firstNotNullOfOrNull { shadowOf(it).nextStartedActivity }
        // Finished activities are dropped before a new one is pushed, so act is the new screen
        // afterwards.
        stack.removeAll { it.isFinishing }
        // An intent for the app's own package is started here, and that start prints the new
        // screen through its own settle.
        if (next?.component?.packageName == app.packageName) return start(next)
        if (next != null) {
            external = next
            println("started: $next ${next.extras?.keySet()?.associateWith { next.extras?.get(it) } ?: ""}")
        }
        // The dump stops here once the last activity has finished.
        if (stack.isEmpty()) return println("(the app has closed)")
        // The page history that a real WebView keeps.
        act.findViewById<WebView?>(id("web_view"))?.let { w ->
            if (w.url != null && w.url != w.copyBackForwardList().currentItem?.url) shadowOf(w).pushEntryToHistory(w.url)
        }
        println("== ${act.javaClass.simpleName}")
        print(act.window.decorView, "  ")
        // A dialog is printed only while it is showing and only if its context, unwrapped down to
        // an activity, is the top activity, so a dialog belonging to a screen below is left out.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && ownerOf(it.context) == act }?.let { println("  -- dialog"); print(it.window!!.decorView, "    ") }
        val shown = ShadowToast.shownToastCount()
        if (shown > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = shown
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity or a context that is not a
     * wrapper.
     */
    private fun ownerOf(c: Context): Context = if (c is ContextWrapper && c !is Activity) ownerOf(c.baseContext) else c

    private fun print(v: View, indent: String) {
        // Hidden views and their subtrees are skipped, but a NavigationView is kept even when the
        // drawer is closed, so its menu is always listed.
        if (!v.isShown && v !is NavigationView) return
        // Views with no id or a generated id print no name; getResourceEntryName throws for ids
        // that are not resources, hence runCatching.
        val name = if (v.id > 0) runCatching { app.resources.getResourceEntryName(v.id) }.getOrNull() else null
        when (v) {
            is WebView -> println("$indent[web $name] ${v.url}")
            is EditText -> println("$indent[edit $name] ${v.text.ifEmpty { "(${v.hint})" }}")
            is TextView -> if (v.text.isNotBlank()) println("$indent[${if (v.isClickable) "button" else "text"} ${name ?: ""}] ${v.text}${if (v.isEnabled) "" else " (disabled)"}")
            is NavigationView -> (0 until v.menu.size()).forEach { i ->
                val group = v.menu.getItem(i)
                println("$indent[drawer] ${group.title}")
                // Only visible submenu items are listed.
                group.subMenu?.let { s -> (0 until s.size()).map { s.getItem(it) }.filter { it.isVisible }.forEach { println("$indent  - ${it.title}") } }
            }
        }
        // A NavigationView's children are not walked, since its menu was already listed.
        if (v is ViewGroup && v !is NavigationView) (0 until v.childCount).forEach { print(v.getChildAt(it), "$indent ") }
    }
}
