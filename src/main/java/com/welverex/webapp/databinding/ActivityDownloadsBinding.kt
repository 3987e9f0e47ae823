/*
 * Inflates the downloads screen layout and keeps its toolbar, tab bar, list and empty-state text
 * as typed fields. The constructor is private, so inflate is the only way to build one.
 */
package com.welverex.webapp.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.welverex.webapp.R

/** View binding for `activity_downloads`. */
class ActivityDownloadsBinding private constructor(
    val root: View,
    val toolbar: Toolbar,
    val tabs: TabLayout,
    val recycler: RecyclerView,
    val tvEmpty: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityDownloadsBinding {
            // The layout is inflated without a parent, so root is a standalone tree for the caller
            // to set as content. Every view is looked up under that root.
            val root = inflater.inflate(R.layout.activity_downloads, null, false)
            return ActivityDownloadsBinding(
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.tabs),
                root.findViewById(R.id.recycler),
                root.findViewById(R.id.tv_empty),
            )
        }
    }
}
