package com.welverex.webapp.data

import android.app.Application
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welverex.webapp.R
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 进程级下载管理器：负责流式下载、暂停/断点续传/取消、并发调度、`LiveData` 任务快照、
 * 持久化（[DownloadDbHelper]）与 [DownloadStore] 的文件协作。
 *
 * 使用 [get] 获取单例；UI 通过 [tasks] 观察列表，通过 `enqueue` / `pause` / `resume` / `cancel` 等操作控制。
 *
 * 状态值：0 等待、1 下载中、2 已暂停、3 已完成、4 失败、5 已取消。
 *
 * @param app Application，用于 DB 与 [DownloadStore]
 */
class AppDownloadManager private constructor(private val app: Application) {

    private val db = DownloadDbHelper(app)
    private val store = DownloadStore.get(app)

    /**
     * The read timeout bounds each read, not the whole stream, so a slow stream goes on while a
     * stalled one fails after 30 s and frees its slot. The write timeout of 0 means no limit.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val semaphore = Semaphore(MAX_CONCURRENT)

    // Each update reads the list, changes one task and posts it. Reads see the latest posted list,
    // so a post that the main thread has not delivered yet is not lost.
    private val _tasks = object : MutableLiveData<List<DownloadTask>>() {
        @Volatile private var latest: List<DownloadTask>? = null
        override fun postValue(value: List<DownloadTask>?) { latest = value; super.postValue(value) }
        override fun getValue(): List<DownloadTask>? = latest ?: super.getValue()
    }
    val tasks: LiveData<List<DownloadTask>> = _tasks

    private val runningJobs = ConcurrentHashMap<Long, Job>()
    private val cancelRequests = ConcurrentHashMap.newKeySet<Long>()
    private val pauseRequests = ConcurrentHashMap.newKeySet<Long>()

    init {
        // 启动时恢复：把卡在下载中（1）的任务归位为等待（0）
        val list = db.all().map {
            // Tasks left in status 1 by a previous process are reset to waiting, and every waiting
            // task is started again.
            if (it.status == 1) it.copy(status = 0) else it
        }
        list.forEach { db.update(it) }
        _tasks.postValue(list)
        list.filter { it.status == 0 }.forEach { start(it) }
    }

    /**
     * 将 URL 入队为新下载任务，并立即尝试开始执行。
     * @return 新任务 [DownloadTask.id]
     */
    fun enqueue(
        url: String,
        fileName: String,
        mimeType: String? = null,
        cookie: String? = null,
        userAgent: String? = null
    ): Long {
        val target = store.createTarget(fileName, mimeType)
        val displayPath = buildDisplayPath(fileName)
        val now = System.currentTimeMillis()
        var task = DownloadTask(
            id = 0L,
            url = url,
            fileName = fileName,
            displayPath = displayPath,
            storageRef = target.storageRef,
            mimeType = mimeType,
            totalBytes = -1L,
            downloadedBytes = 0L,
            status = 0,
            speed = 0L,
            errorMessage = null,
            cookie = cookie,
            userAgent = userAgent,
            createdAt = now,
            finishedAt = null
        )
        val id = db.insert(task)
        task = task.copy(id = id)
        snapshot(task) { list -> plus(list, task) }
        start(task)
        return id
    }

    private fun buildDisplayPath(fileName: String): String {
        // The default marker is stripped so that only the folder path is shown.
        val base = store.humanReadablePath().replace("（默认）", "").trim()
        return "$base/$fileName"
    }

    /** 暂停：取消当前 IO Job，并在下载循环中检测到后标记为已暂停（依赖 Range 续传）。 */
    fun pause(id: Long) {
        // This only sets a flag. Cancelling the job does not break the blocking read, and the loop
        // notices the flag at its next chunk. The flag stays set until the loop consumes it or
        // resume clears it.
        pauseRequests.add(id)
        runningJobs[id]?.cancel()
    }

    /**
     * 恢复任务：已取消则清空临时数据重新下载；已暂停/失败则在已有 Range 基础上继续。
     */
    fun resume(id: Long) {
        val task = taskById(id) ?: return
        // Stale pause or cancel flags are cleared so the new run is not stopped at once.
        cancelRequests.remove(id)
        pauseRequests.remove(id)
        when (task.status) {
            2, // 已暂停
            4, // 失败
            5 -> { // 已取消
                // A cancelled task had its file deleted, so it gets a new storage target and
                // restarts from byte 0. Paused and failed tasks keep their file and resume with a
                // Range request.
                val resumed = if (task.status == 5) {
                    // 重新下载：替换引用
                    val target = store.createTarget(task.fileName, task.mimeType)
                    task.copy(
                        storageRef = target.storageRef,
                        displayPath = buildDisplayPath(task.fileName),
                        totalBytes = -1L,
                        downloadedBytes = 0L,
                        status = 0,
                        errorMessage = null
                    )
                } else task.copy(
                    status = 0,
                    errorMessage = null
                )
                db.update(resumed)
                snapshot(resumed) { list -> replace(list, resumed) }
                start(resumed)
            }
            else -> { /* ignore */ }
        }
    }

    /**
     * 请求取消任务：中断当前 Job，并在下载循环中检测到后删除未完成文件、标记为已取消。
     */
    fun cancel(id: Long) {
        cancelRequests.add(id)
        // With no running job (a paused task) nothing would notice the flag, so it is marked here.
        runningJobs[id]?.cancel() ?: taskById(id)?.let { cancelRequests.remove(id); markCanceled(it) }
    }

    /** 重试 = 恢复（复用 [resume] 逻辑）。 */
    fun retry(id: Long) = resume(id)

    /**
     * 删除任务记录；[deleteFile] 为 true 时同时删除磁盘上的对应文件。
     */
    fun delete(id: Long, deleteFile: Boolean = true) {
        // Marking the task cancelled first makes a running loop stop and delete its partial file.
        cancelRequests.add(id)
        runningJobs[id]?.cancel()
        val task = taskById(id) ?: return
        if (deleteFile) store.delete(task.storageRef)
        db.delete(id)
        snapshot(task) { list -> minus(list, id) }
    }

    /**
     * 用外部应用打开已完成文件。
     */
    fun openFile(context: Context, task: DownloadTask) {
        if (task.status != 3) return
        val uri = store.openableUri(context, task) ?: run {
            Toast.makeText(context, "文件已删除或不可访问", Toast.LENGTH_SHORT).show()
            return
        }
        val mime = task.mimeType ?: guessMime(task.fileName) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // A direct launch is tried first, then a chooser, then a toast if neither starts.
        runCatching { context.startActivity(intent) }.onFailure {
            runCatching {
                context.startActivity(Intent.createChooser(intent, "打开方式").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure {
                Toast.makeText(context, "没有可打开此文件的应用", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ---------- core download loop ----------
    private fun start(task: DownloadTask) {
        val id = task.id
        val job = scope.launch {
            // acquire is outside the try, so release in finally only follows a successful acquire.
            // At most MAX_CONCURRENT loops run at once; the rest wait here. A task paused or
            // cancelled while it waits never reaches the loop, so it is marked here.
            try {
                semaphore.acquire()
            } catch (e: CancellationException) {
                val waiting = taskById(id) ?: task
                if (cancelRequests.remove(id)) markCanceled(waiting) else if (pauseRequests.remove(id)) markPaused(waiting)
                throw e
            }
            try {
                downloadLoop(task)
            } catch (e: Throwable) {
                val latest = taskById(id) ?: task
                // 任何异常一律兜底为失败（4）
                val msg = e.message?.take(200) ?: "下载失败"
                val failed = latest.copy(
                    status = 4,
                    speed = 0L,
                    errorMessage = msg
                )
                db.update(failed)
                snapshot(failed) { list -> replace(list, failed) }
            } finally {
                runningJobs.remove(id)
                semaphore.release()
            }
        }
        runningJobs[id] = job
        // This also clears the entry when the job is cancelled before its body runs, where the
        // finally block never executes.
        job.invokeOnCompletion { runningJobs.remove(id) }
    }

    /**
     * 单次下载循环：构造 Range 请求、校验 2xx 响应、流式写入并定期写库与刷新 LiveData。
     *
     * 磁盘文件大小才是真正的已下载字节数。
     */
    private suspend fun downloadLoop(task: DownloadTask) {
        // Disk size is the source of truth for progress. The stored downloadedBytes is overwritten
        // with it, and the Range offset comes from it.
        var current = taskById(task.id) ?: task
        val existing = store.currentSize(current.storageRef)

        // 文件已存在且完整 → 直接视作已下载完成，无需再发请求
        if (existing > 0 && store.existsAndCompleted(current.storageRef, current.totalBytes)) {
            markFinished(current.copy(downloadedBytes = existing))
            return
        }
        // 同步 downloadedBytes（文件实际大小才是真正的已下载字节数）
        if (current.downloadedBytes != existing) {
            current = current.copy(downloadedBytes = existing)
        }

        // 是否在循环开始时被请求取消/暂停
        if (cancelRequests.remove(current.id)) { markCanceled(current); return }
        if (pauseRequests.remove(current.id)) { markPaused(current); return }

        val reqBuilder = Request.Builder().url(current.url)
        current.userAgent?.let { reqBuilder.header("User-Agent", it) }
        current.cookie?.let { reqBuilder.header("Cookie", it) }
        // 续传：用 Range 让服务器跳过已写入的字节
        var startPos = existing
        // The range is open-ended, for example "bytes=1000-", asking for everything from that
        // offset.
        if (startPos > 0) reqBuilder.header("Range", "bytes=$startPos-")

        val resp: Response = okHttpClient.newCall(reqBuilder.build()).execute()
        if (resp.code !in 200..299) {
            resp.close()
            val failed = current.copy(
                status = 4,
                errorMessage = "服务器响应 ${resp.code}"
            )
            db.update(failed)
            snapshot(failed) { list -> replace(list, failed) }
            return
        }
        // A server that ignores Range answers 200 with the whole file, which is written from byte 0.
        if (resp.code != 206) startPos = 0L
        val body = resp.body ?: run {
            val failed = current.copy(
                status = 4,
                errorMessage = "无响应体"
            )
            db.update(failed)
            snapshot(failed) { list -> replace(list, failed) }
            return
        }

        // 续传时 Content-Length 为剩余字节数，加上已有字节估算总大小
        val contentLength = body.contentLength()
        // On resume, Content-Length counts only the remaining bytes. For example, startPos 1000
        // with contentLength 4000 gives a total of 5000. With no length and no known total, the
        // result is -1, shown as "-".
        val totalEstimate: Long = when {
            startPos == 0L -> contentLength   // 全新下载
            contentLength >= 0 -> contentLength + startPos
            else -> if (current.totalBytes > 0) current.totalBytes else -1L
        }

        // 标记为下载中（含估算 totalBytes）
        val running = current.copy(
            status = 1,
            totalBytes = totalEstimate
        )
        db.update(running)
        snapshot(running) { list -> replace(list, running) }

        // 写入：startPos>0 → 追加；否则覆盖写入
        val saveAppend = startPos > 0
        try {
            store.openOutputStream(running.storageRef, saveAppend).use { os ->
                body.byteStream().use { ins ->
                    var bytesOnDisk = startPos
                    var lastTime = System.currentTimeMillis()
                    var windowStart = bytesOnDisk
                    val buf = ByteArray(BUF_SIZE)
                    while (true) {
                        val read = ins.read(buf)
                        if (read <= 0) break
                        os.write(buf, 0, read)
                        bytesOnDisk += read
                        // 检查是否被请求取消/暂停
                        if (cancelRequests.contains(running.id) || pauseRequests.contains(running.id)) {
                            runCatching { ins.close() }
                            os.flush()
                            // 从磁盘取真实大小
                            val safePos = store.currentSize(running.storageRef)
                            val stopped = running.copy(downloadedBytes = safePos, speed = 0L)
                            db.update(stopped)
                            snapshot(stopped) { list -> replace(list, stopped) }
                            // Cancel is tested before pause. If both flags are set, the file is
                            // deleted instead of kept for resuming.
                            if (cancelRequests.remove(running.id)) { markCanceled(stopped); return }
                            if (pauseRequests.remove(running.id)) { markPaused(stopped); return }
                        }
                        // 节流：每 512KB 或每 300ms 写一次进度
                        val now = System.currentTimeMillis()
                        val elapsed = now - lastTime
                        val delta = bytesOnDisk - windowStart
                        // Progress is saved every 512 KB or every 300 ms, whichever comes first.
                        // With 8192-byte reads, 64 full reads reach 512 KB.
                        if (delta >= 512 * 1024 || elapsed >= 300) {
                            // Speed is bytes per second over the window. For example, 524288 bytes
                            // in 250 ms gives 2097152 B/s. elapsed of 0 gives 0.
                            val newSpeed = if (elapsed > 0)
                                (delta * 1000 / elapsed) else 0L
                            val updated = running.copy(
                                downloadedBytes = store.currentSize(running.storageRef),
                                speed = newSpeed
                            )
                            db.update(updated)
                            snapshot(updated) { list -> replace(list, updated) }
                            windowStart = bytesOnDisk
                            lastTime = now
                        }
                    }
                }
                os.flush()
                // 下载完成：定稿文件
                val finalSize = store.currentSize(running.storageRef)
                markFinished(running.copy(
                    downloadedBytes = finalSize,
                    totalBytes = if (totalEstimate > 0) totalEstimate else finalSize
                ))
            }
        } finally {
            body.close()
            resp.close()
        }
    }

    private fun markFinished(t: DownloadTask) {
        store.finalizeTask(t.storageRef)
        val s = t.copy(status = 3, speed = 0L, errorMessage = null, finishedAt = System.currentTimeMillis())
        db.update(s)
        snapshot(s) { list -> replace(list, s) }
    }

    private fun markPaused(t: DownloadTask) {
        val s = t.copy(status = 2, speed = 0L)
        db.update(s)
        snapshot(s) { list -> replace(list, s) }
    }

    private fun markCanceled(t: DownloadTask) {
        // A completed file is kept on cancel; only unfinished data is deleted.
        if (t.status != 3) store.delete(t.storageRef)
        val s = t.copy(downloadedBytes = 0L, status = 5, speed = 0L)
        db.update(s)
        snapshot(s) { list -> replace(list, s) }
    }

    // Read, change and post happen under one lock, so two loops cannot post over each other.
    @Synchronized
    private fun snapshot(task: DownloadTask, op: (MutableList<DownloadTask>) -> Unit) {
        val list = (_tasks.value ?: emptyList()).toMutableList()
        op(list)
        _tasks.postValue(list.sortedByDescending { it.createdAt })
    }
    /**
     * Any entry with the same id is removed first, so a task appears at most once. Order is then
     * restored by sorting on createdAt, newest first. replace changes only a task still listed, so
     * a loop that ends after its task was deleted does not bring it back.
     */
    private fun plus(list: MutableList<DownloadTask>, t: DownloadTask) { list.removeAll { it.id == t.id }; list.add(0, t) }
    private fun replace(list: MutableList<DownloadTask>, t: DownloadTask) { if (list.any { it.id == t.id }) plus(list, t) }
    private fun minus(list: MutableList<DownloadTask>, id: Long) { list.removeAll { it.id == id } }

    /**
     * The in-memory list is checked before the database.
     */
    private fun taskById(id: Long): DownloadTask? =
        _tasks.value?.firstOrNull { it.id == id } ?: db.findById(id)

    private fun guessMime(name: String): String? =
        android.webkit.MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(android.webkit.MimeTypeMap.getFileExtensionFromUrl(name) ?: "")

    fun destroy() {
        runCatching { scope.cancel() }
    }

    companion object {
        private const val MAX_CONCURRENT = 2
        private const val BUF_SIZE = 8192

        @Volatile private var instance: AppDownloadManager? = null

        /** 获取单例；首次调用时由 [context] 的 Application 初始化。 */
        fun get(context: Context): AppDownloadManager =
            instance ?: synchronized(this) {
                // The application context is kept, so the singleton never holds an Activity.
                instance ?: AppDownloadManager(context.applicationContext as Application).also { instance = it }
            }

        /**
         * 将字节数格式化为如 `1.2MB` 的可读字符串。
         */
        @JvmStatic
        fun formatSize(bytes: Long): String {
            // Negative values, such as an unknown total of -1, show as "-". For example, 1536
            // gives "1.5KB".
            if (bytes < 0) return "-"
            val kb = 1024.0
            val mb = kb * 1024
            val gb = mb * 1024
            return when {
                bytes < kb -> "${bytes.toInt()}B"
                bytes < mb -> String.format("%.1fKB", bytes / kb)
                bytes < gb -> String.format("%.1fMB", bytes / mb)
                else -> String.format("%.2fGB", bytes / gb)
            }
        }

        @JvmStatic
        fun formatSpeed(bps: Long): String = formatSize(bps) + "/s"

        /**
         * 根据状态值返回本地化展示文案。
         */
        @JvmStatic
        fun statusText(context: Context, status: Int): String {
            return context.getString(
                when (status) {
                    0 -> R.string.download_status_pending
                    1 -> R.string.download_status_running
                    2 -> R.string.download_status_paused
                    3 -> R.string.download_status_completed
                    4 -> R.string.download_status_failed
                    5 -> R.string.download_status_canceled
                    else -> R.string.download_status_pending
                }
            )
        }
    }
}
