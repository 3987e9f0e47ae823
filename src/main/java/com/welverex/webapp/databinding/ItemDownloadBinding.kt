/*
 * Inflates one download row and keeps its name, status, progress, size, speed and error views plus
 * two action buttons. Unlike the screen bindings, inflate takes a parent, so a list adapter can
 * build rows that fit the list.
 */
package com.welverex.webapp.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.welverex.webapp.R

/** View binding for `item_download`. */
class ItemDownloadBinding private constructor(
    val root: View,
    val tvFileName: TextView,
    val tvStatus: TextView,
    val progress: ProgressBar,
    val tvProgress: TextView,
    val tvSizeTotal: TextView,
    val tvSpeed: TextView,
    val tvError: TextView,
    val btnPrimary: Button,
    val btnSecondary: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemDownloadBinding {
            // The parent supplies layout params for the row. When attachToParent is false, adding
            // the row is left to the list.
            val root = inflater.inflate(R.layout.item_download, parent, attachToParent)
            return ItemDownloadBinding(
                root,
                root.findViewById(R.id.tv_file_name),
                root.findViewById(R.id.tv_status),
                root.findViewById(R.id.progress),
                root.findViewById(R.id.tv_progress),
                root.findViewById(R.id.tv_size_total),
                root.findViewById(R.id.tv_speed),
                root.findViewById(R.id.tv_error),
                root.findViewById(R.id.btn_primary),
                root.findViewById(R.id.btn_secondary),
            )
        }
    }
}
