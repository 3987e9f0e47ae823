/*
 * Holds one download task as stored in a row, plus a percentage helper and a test for statuses
 * still in play. progress multiplies in Long before dividing, so 5 of 10 bytes gives 50, and a
 * total of 0 or -1 gives 0.
 */
package com.welverex.webapp.data

/**
 * 一条下载任务（[DownloadDbHelper] 中的一行）。
 *
 * 状态值：0 等待、1 下载中、2 已暂停、3 已完成、4 失败、5 已取消。
 */
data class DownloadTask(
    val id: Long,
    val url: String,
    val fileName: String,
    val displayPath: String,
    val storageRef: String,
    val mimeType: String?,
    val totalBytes: Long,
    val downloadedBytes: Long,
    val status: Int,
    val speed: Long,
    val errorMessage: String?,
    val cookie: String?,
    val userAgent: String?,
    val createdAt: Long,
    val finishedAt: Long?,
) {
    /** Percent done; 0 while the total is unknown. */
    val progress: Int
        get() = if (totalBytes > 0) (downloadedBytes * 100 / totalBytes).toInt() else 0

    /**
     * isActive is false only for completed (3) and cancelled (5).
     */
    companion object {
        /** Waiting, running, paused or failed: the task is not finished with. */
        fun isActive(status: Int): Boolean = status == 0 || status == 1 || status == 2 || status == 4
    }
}
