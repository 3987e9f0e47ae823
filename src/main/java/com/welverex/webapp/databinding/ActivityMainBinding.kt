/*
 * Inflates the main layout and holds the drawer, toolbar, progress bar, refresh layout, WebView
 * and navigation view that MainActivity drives. The private constructor leaves inflate as the only
 * way to build one.
 */
package com.welverex.webapp.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.welverex.webapp.R
import com.welverex.webapp.ui.SmartSwipeRefreshLayout

/** View binding for `activity_main`. */
class ActivityMainBinding private constructor(
    val root: View,
    val drawerLayout: DrawerLayout,
    val toolbar: Toolbar,
    val progressBar: ProgressBar,
    val swipeRefresh: SmartSwipeRefreshLayout,
    val webView: WebView,
    val navView: NavigationView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // Inflated without a parent; MainActivity passes root to setContentView, and every
            // field is found under root by id.
            val root = inflater.inflate(R.layout.activity_main, null, false)
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.drawer_layout),
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.progress_bar),
                root.findViewById(R.id.swipe_refresh),
                root.findViewById(R.id.web_view),
                root.findViewById(R.id.nav_view),
            )
        }
    }
}
