/*
 * Shows each DownloadTask as a row with coloured status text, a progress bar and text, speed and
 * error badges, and two action buttons. The integer status picks the colour, the progress mode,
 * whether the badges show and which button pair appears, so these branches must agree on the codes
 * 0 to 5. Buttons call straight into the AppDownloadManager passed in. onAction runs only after
 * opening a completed file. Rows are diffed by id and then by equality.
 */
package com.welverex.webapp.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.welverex.webapp.R
import com.welverex.webapp.data.AppDownloadManager
import com.welverex.webapp.data.DownloadTask
import com.welverex.webapp.databinding.ItemDownloadBinding

/**
 * onAction defaults to a no-op, so callers that don't care about opened files can leave it out.
 */
class DownloadAdapter(
    private val dm: AppDownloadManager,
    private val onAction: (DownloadTask) -> Unit = {}
) : ListAdapter<DownloadTask, DownloadAdapter.VH>(DIFF) {

    class VH(val binding: ItemDownloadBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemDownloadBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        val ctx: Context = holder.itemView.context
        val b = holder.binding

        b.tvFileName.text = item.fileName
        b.tvStatus.text = AppDownloadManager.statusText(ctx, item.status)
        b.tvStatus.setTextColor(
            ctx.resources.getColor(
                when (item.status) {
                    // Any status outside 1 to 5, including pending 0, falls to nav_item_default.
                    // For example, status 4 gives holo_red_dark.
                    2 -> android.R.color.holo_orange_dark   // paused
                    3 -> android.R.color.holo_green_dark    // completed
                    4 -> android.R.color.holo_red_dark      // failed
                    5 -> android.R.color.darker_gray        // cancelled
                    1 -> R.color.primary                    // downloading
                    else -> R.color.nav_item_default
                }, null
            )
        )

        // ── Progress bar ──────────────────────────────────────────────────────
        // Indeterminate saat sedang mengunduh tapi ukuran total belum diketahui.
        val indeterminate = item.status == 1 && item.totalBytes <= 0
        // Indeterminate only when status is 1 and totalBytes is 0 or less. Paused, failed or
        // unknown-size non-downloading rows still show a determinate bar.
        holder.binding.progress.isIndeterminate = indeterminate
        // Reads the flag back so setProgress is skipped while indeterminate. For example, status 1
        // with totalBytes 0 leaves the bar spinning and the progress value unchanged.
        if (!holder.binding.progress.isIndeterminate) {
            holder.binding.progress.setProgress(item.progress, true)
        }

        // ── Progress text: "12.3 MB / 45.6 MB  ·  27%" ───────────────────────
        b.tvProgress.text = buildString {
            append(AppDownloadManager.formatSize(item.downloadedBytes))
            // Without a known total the text becomes just the downloaded size followed by the
            // percentage, with no " / total" part.
            if (item.totalBytes > 0) append(" / ${AppDownloadManager.formatSize(item.totalBytes)}")
            append("  ·  ${item.progress}%")
        }
        // Set to an empty string, not left alone, so a reused row does not keep the previous
        // task's total.
        b.tvSizeTotal.text = if (item.totalBytes > 0)
            AppDownloadManager.formatSize(item.totalBytes) else ""

        // ── Speed badge ───────────────────────────────────────────────────────
        b.tvSpeed.isVisible = (item.status == 1
                && item.speed > 0)
        // Text is set even when the badge is hidden, which keeps the view in step with the current
        // item.
        b.tvSpeed.text = AppDownloadManager.formatSpeed(item.speed)

        // ── Error badge — hanya tampil saat FAILED dan pesan tidak kosong
        val errMsg = item.errorMessage
        // Both branches set visibility because holders are recycled. A row that showed an error
        // must hide it when rebound to a non-failed task.
        if (!errMsg.isNullOrBlank() && item.status == 4) {
            b.tvError.isVisible = true
            b.tvError.text = item.errorMessage
        } else {
            b.tvError.isVisible = false
        }

        // ── Action buttons ────────────────────────────────────────────────────
        data class Actions(
            val primary: String,
            val secondary: String,
            val primaryAction: () -> Unit,
            val secondaryAction: () -> Unit
        )

        // Each branch builds labels and lambdas that capture this bind's item and ctx, so clicks
        // act on the task shown at bind time.
        val actions = when (item.status) {
            1 -> Actions(   // downloading
                primary = ctx.getString(R.string.download_action_pause),
                secondary = ctx.getString(R.string.download_action_cancel),
                primaryAction = { dm.pause(item.id) },
                secondaryAction = { dm.cancel(item.id) }
            )
            2 -> Actions(   // paused
                primary = ctx.getString(R.string.download_action_resume),
                secondary = ctx.getString(R.string.download_action_cancel),
                primaryAction = { dm.resume(item.id) },
                secondaryAction = { dm.cancel(item.id) }
            )
            3 -> Actions(   // completed
                primary = ctx.getString(R.string.download_action_open),
                secondary = ctx.getString(R.string.download_action_delete),
                primaryAction = { dm.openFile(ctx, item); onAction(item) },
                secondaryAction = { dm.delete(item.id) }
            )
            /**
             * The primary lambda is empty and the button is disabled below, so the label only
             * displays the pending state.
             */
            0 -> Actions(   // pending
                primary = ctx.getString(R.string.download_status_pending),
                secondary = ctx.getString(R.string.download_action_cancel),
                primaryAction = {},
                secondaryAction = { dm.cancel(item.id) }
            )
            4 -> Actions(   // failed
                primary = ctx.getString(R.string.download_action_retry),
                secondary = ctx.getString(R.string.download_action_delete),
                primaryAction = { dm.retry(item.id) },
                secondaryAction = { dm.delete(item.id) }
            )
            /**
             * Unlike the failed branch, the primary action calls resume and the secondary action
             * passes false to delete.
             */
            5 -> Actions(   // cancelled
                primary = ctx.getString(R.string.download_action_retry),
                secondary = ctx.getString(R.string.download_action_delete),
                primaryAction = { dm.resume(item.id) },
                secondaryAction = { dm.delete(item.id, false) }
            )
            else -> Actions("-", "-", {}, {})
        }

        b.btnPrimary.text = actions.primary
        // Only status 0 disables the primary button. Unknown statuses keep it enabled with a no-op
        // action.
        b.btnPrimary.isEnabled = item.status != 0
        b.btnSecondary.text = actions.secondary
        // Listeners are replaced on every bind, so a recycled row never fires lambdas captured for
        // an earlier item.
        b.btnPrimary.setOnClickListener { actions.primaryAction() }
        b.btnSecondary.setOnClickListener { actions.secondaryAction() }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<DownloadTask>() {
            override fun areItemsTheSame(a: DownloadTask, b: DownloadTask) = a.id == b.id
            // Any field that compares unequal, such as progress going from 27 to 28, makes
            // DiffUtil rebind that row.
            override fun areContentsTheSame(a: DownloadTask, b: DownloadTask) = a == b
        }
    }
}
