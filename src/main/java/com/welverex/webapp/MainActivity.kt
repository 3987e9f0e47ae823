/*
 * Hosts the portal in a WebView with a navigation drawer around it. onCreate wires the drawer, the
 * WebView clients and pull-to-refresh, and loads the base URL. A single coroutine then fetches the
 * service list, refreshes the user record and refreshes the about text. Opening a page through
 * open stores a service id in currentServiceId, and every finished page load reports that id with
 * the page path through api.track. Downloads started by pages go to AppDownloadManager with the
 * page's cookies, and the AppUpdater is attached for the activity's lifetime and detached in
 * onDestroy.
 */
package com.welverex.webapp

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.welverex.webapp.data.AppDownloadManager
import com.welverex.webapp.databinding.ActivityMainBinding
import com.welverex.webapp.network.ApiClient
import com.welverex.webapp.ui.DownloadsActivity
import com.welverex.webapp.ui.LoginActivity
import com.welverex.webapp.update.AppUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主页：WebView 打开门户，侧滑菜单列出服务、管理后台与其他功能。
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var api: ApiClient
    private lateinit var updater: AppUpdater
    // The service whose page is open, sent with each recorded visit; null on the portal itself.
    private var currentServiceId: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        // api must be set before loadUrl and showAdminItem below, because they read baseUrl and
        // isAdmin.
        api = ApiClient.get(this)

        val toggle = ActionBarDrawerToggle(this, binding.drawerLayout, binding.toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        // The drawer closes before the item runs, and onNavItem's result tells the view whether
        // the item was handled, so an unknown id gives false.
        binding.navView.setNavigationItemSelectedListener { item ->
            binding.drawerLayout.closeDrawers()
            onNavItem(item)
        }

        setupWebView()
        binding.swipeRefresh.setOnRefreshListener { binding.webView.reload() }
        binding.webView.loadUrl(api.baseUrl)

        // This first call applies the admin flag stored from an earlier session, so the drawer is
        // right before the network answers. The second call, after refreshMe, applies the server's
        // current answer.
        showAdminItem()
        lifecycleScope.launch {
            // The coroutine runs on the main dispatcher and each network call hops to IO and back,
            // so the menu and view changes happen on the main thread.
            loadServices()
            // A failed refresh keeps the stored flag.
            runCatching { withContext(Dispatchers.IO) { api.refreshMe() } }
            showAdminItem()
            withContext(Dispatchers.IO) { api.refreshAbout() }
        }

        // attach hands this activity to the updater, and registering it as an observer gives it
        // this activity's lifecycle events. onDestroy calls detach to release the activity again.
        updater = AppUpdater.get(this)
        updater.attach(this)
        lifecycle.addObserver(updater)
        updater.checkUpdateAsync()
    }

    private fun setupWebView() {
        val web = binding.webView
        // JavaScript and DOM storage are turned on for the portal's pages.
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                binding.progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                binding.swipeRefresh.isRefreshing = false
                // The id is read when the page finishes, so a page that finishes after open
                // switched services is tagged with the new id.
                val serviceId = currentServiceId
                val path = Uri.parse(url).path.orEmpty().ifEmpty { "/" }
                // The track call is launched on IO and never awaited, so page handling does not
                // wait for it.
                lifecycleScope.launch(Dispatchers.IO) { api.track(serviceId, path) }
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                binding.progressBar.progress = newProgress
                // The bar stays visible below 100 and hides once the page reports full progress.
                binding.progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
        // The content length parameter is unused, and the file name is guessed from the URL, the
        // Content-Disposition header and the MIME type.
        web.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // The WebView's cookies for that URL and its user agent are stored with the task, so
            // the download carries the page's session. The tests check that both are saved.
            AppDownloadManager.get(this).enqueue(url, fileName, mimeType,
                CookieManager.getInstance().getCookie(url), userAgent)
            Toast.makeText(this, "已加入下载：$fileName", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Replaces the entries of the first drawer section with one item per service from the server.
     * A failed fetch returns early and leaves the section as it was.
     */
    private suspend fun loadServices() {
        val services = runCatching { withContext(Dispatchers.IO) { api.getServices() } }
            .getOrElse { return }
        // The first section of the drawer menu is the services one.
        val section = binding.navView.menu.getItem(0).subMenu ?: return
        section.clear()
        // Each item captures its own JSON object. Through optString and optLong, a missing name or
        // url reads as an empty string and a missing id reads as 0.
        for (i in 0 until services.length()) {
            val s = services.getJSONObject(i)
            section.add(s.optString("name")).setOnMenuItemClickListener {
                binding.drawerLayout.closeDrawers()
                open(s.optLong("id"), s.optString("url"))
                // Returning true marks the click as handled by this listener.
                true
            }
        }
    }

    /**
     * currentServiceId must be set before loadUrl so that the coming onPageFinished tags the page
     * with this service.
     */
    private fun open(serviceId: Long?, url: String) {
        currentServiceId = serviceId
        binding.webView.loadUrl(url)
    }

    private fun showAdminItem() {
        binding.navView.menu.findItem(R.id.nav_admin_web)?.isVisible = api.isAdmin
    }

    private fun onNavItem(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_admin_web -> open(null, api.baseUrl.trimEnd('/') + "/admin")
            R.id.nav_downloads -> startActivity(Intent(this, DownloadsActivity::class.java))
            R.id.nav_about -> showAbout()
            R.id.nav_share -> {
                val share = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, binding.webView.url ?: api.baseUrl)
                startActivity(Intent.createChooser(share, getString(R.string.menu_share)))
            }
            R.id.nav_logout -> {
                api.logout()
                startActivity(Intent(this, LoginActivity::class.java))
                // finish closes this screen, so Back from the login screen cannot return to the
                // signed-out portal.
                finish()
            }
            else -> return false
        }
        return true
    }

    private fun showAbout() {
        // Shows the server's about text. If the fetch fails, or the text is blank (ifBlank turns
        // it into null), cachedAbout is shown instead.
        lifecycleScope.launch {
            // The cached text stands in when the server cannot be reached.
            val text = runCatching { withContext(Dispatchers.IO) { api.getAbout() } }
                .getOrNull()?.ifBlank { null } ?: api.cachedAbout
            // The positive button runs a manual update check through the updater attached in
            // onCreate.
            AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.menu_about)
                .setMessage(text)
                .setPositiveButton("检查更新") { _, _ -> updater.checkUpdateManual() }
                .setNegativeButton("关闭", null)
                .show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_main_options, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_reload -> { binding.webView.reload(); true }
            R.id.action_open_in_browser -> {
                // Opens the current page in another app through ACTION_VIEW, or the base URL if
                // nothing has loaded.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(binding.webView.url ?: api.baseUrl)))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps through the WebView history first, and leaves the activity only when there is
        // no history left.
        if (binding.webView.canGoBack()) binding.webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // Releases the activity that onCreate handed to the updater through attach.
        updater.detach()
        super.onDestroy()
    }
}
