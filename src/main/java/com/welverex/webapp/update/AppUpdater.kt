/*
 * Checks a remote version manifest against the installed version code, offers an update dialog,
 * downloads the APK through the shared download manager and hands it to the system installer. A
 * process-wide singleton holds the attached Activity, and every dialog and toast depends on it
 * being present. attach must run before a check so the installed version fields hold real values
 * rather than zero. Control runs from checkUpdateAsync or checkUpdateManual through performCheck
 * and fetchVersionInfo, then showUpdateDialog, startDownload, observeDownload and install, which
 * can verify a SHA-256 before launchInstaller. The manifest base that answered is remembered so
 * relative APK paths resolve against the same host.
 */
package com.welverex.webapp.update

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.URLUtil
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import com.welverex.webapp.R
import com.welverex.webapp.data.AppDownloadManager
import com.welverex.webapp.data.DownloadStore
import com.welverex.webapp.data.DownloadTask
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 应用内更新控制器。
 *
 * - 从下载站拉取 version.json 获取最新版本信息
 * - 与本机安装包的 versionCode 对比
 * - 弹出对话框让用户选择更新或取消
 * - 通过 AppDownloadManager 下载 APK，完成后唤起安装 Intent
 */
class AppUpdater private constructor(private val app: Application) : LifecycleObserver {

    /**
     * The preference file and key persist a user-chosen download base; DEFAULT_DL_URL is returned
     * when nothing is stored.
     */
    companion object {
        private const val TAG = "AppUpdater"
        private const val PREFS = "welverex_updater"
        private const val KEY_DL_URL = "dl_base_url"
        private const val DEFAULT_DL_URL = "https://dl.updates.example"
        // 备用下载站
        private const val FALLBACK_PAGES_URL = "https://dl-mirror.example"

        /**
         * Volatile plus the double-checked lock in get makes concurrent callers share one
         * instance, built from the application context rather than an Activity.
         */
        @Volatile private var instance: AppUpdater? = null

        fun get(context: Context): AppUpdater {
            return instance ?: synchronized(this) {
                instance ?: AppUpdater(context.applicationContext as Application).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Values parsed from the manifest; an empty sha256 means the package is not verified, and a
     * sizeBytes of 0 means the size label is omitted.
     */
    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val packageName: String,
        val apkUrl: String,
        val minVersionCode: Int,
        val forceUpdate: Boolean,
        val releaseNotes: String,
        val releaseAt: String,
        val sha256: String,
        val sizeBytes: Long,
    )

    /**
     * SupervisorJob keeps one failed check or hash job from cancelling its sibling coroutines;
     * network work in performCheck starts on IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Cleared by detach; every UI path returns early or skips its toast when this is null, so
     * results arriving with no attached Activity are dropped silently.
     */
    private var currentActivity: Activity? = null
    /**
     * Stays zero until attach runs, and then any manifest with a positive versionCode counts as
     * newer.
     */
    private var currentVersionCode: Int = 0
    private var currentVersionName: String = ""
    private var pendingDownloadId: Long? = null
    private var dialog: AlertDialog? = null
    // 程序启动期间只自动检查一次
    private var ignoreUntilNextBoot = false

    // 本次成功拉到版本清单的 base URL，下载 APK 时沿用同一域名
    private var lastWorkingBase: String? = null

    /** 下载站地址，可自定义；拉取失败时回退到备用站 */
    var dlBaseUrl: String
        get() {
            // Read from preferences on every access, so a value set through the setter takes
            // effect on the next fetch.
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return prefs.getString(KEY_DL_URL, DEFAULT_DL_URL) ?: DEFAULT_DL_URL
        }
        set(v) {
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_DL_URL, v.trimEnd('/')).apply()
        }

    private val dm: AppDownloadManager
        get() = AppDownloadManager.get(app)

    /** 宿主 Activity 挂到 Updater，用于弹 Dialog / Toast */
    fun attach(activity: Activity) {
        currentActivity = activity
        // 取一次真实 versionCode
        try {
            val pi = app.packageManager.getPackageInfo(app.packageName, 0)
            // longVersionCode exists from API 28; toInt keeps only the low 32 bits, which drops
            // the versionCodeMajor half.
            currentVersionCode = if (Build.VERSION.SDK_INT >= 28)
                pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
            currentVersionName = pi.versionName ?: "1.0"
        } catch (e: Exception) {
            // 取不到时使用默认值
            currentVersionCode = 1
            currentVersionName = "1.0"
        }
    }

    /**
     * Repeated calls are no-ops; dismissing the dialog first keeps it from outliving the
     * Activity's window.
     */
    fun detach() {
        if (currentActivity != null) {
            dialog?.dismiss()
            dialog = null
            currentActivity = null
        }
    }

    /**
     * 主动检查更新；若有新版本则弹出对话框。
     * 每次启动只执行一次，失败只记日志。
     */
    fun checkUpdateAsync() {
        // The flag is set before the launch, so a second call in the same process returns at once
        // even if the first check fails.
        if (ignoreUntilNextBoot) return
        ignoreUntilNextBoot = true
        scope.launch {
            runCatching { performCheck() }
                .onFailure { Log.w(TAG, "checkUpdate failed: ${it.message}") }
        }
    }

    /**
     * 用户手动点"检查更新"：强制走完网络请求，成功/失败都给 Toast 反馈。
     * 与启动时自动检查不同：这里不受 ignoreUntilNextBoot 限制，也不会静默 catch。
     */
    fun checkUpdateManual() {
        // Failures surface as a toast here; the "already up to date" feedback comes from
        // performCheck through manualTrigger.
        scope.launch {
            runCatching { performCheck(manualTrigger = true) }
                .onFailure { e ->
                    val act = currentActivity ?: return@onFailure
                    act.runOnUiThread {
                        Toast.makeText(
                            act,
                            e.message ?: "",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
        }
    }

    private suspend fun performCheck(manualTrigger: Boolean = false) {
        val info = fetchVersionInfo()
        // Only a strictly greater versionCode opens the dialog; an equal code counts as up to
        // date.
        val hasNewer = info.versionCode > currentVersionCode
        // Forced when the manifest says so, or when the installed code is below a positive
        // minimum, e.g. min 5 with installed 3 forces; a min of 0 disables the floor.
        val isForced = info.forceUpdate || (info.minVersionCode > 0 && currentVersionCode < info.minVersionCode)
        val showNoUpdate = manualTrigger && !hasNewer
        // Dialogs and toasts must be created on the main thread, hence the switch.
        withContext(Dispatchers.Main) {
            if (hasNewer) {
                showUpdateDialog(info, forced = isForced)
            } else if (showNoUpdate) {
                val act = currentActivity ?: return@withContext
                Toast.makeText(
                    act,
                    "已是最新版本 (v${currentVersionName}, code=${currentVersionCode})",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    /** 从多个下载站轮询拉取 version.json，首选自定义下载站，失败回退备用站 */
    private suspend fun fetchVersionInfo(): UpdateInfo = withContext(Dispatchers.IO) {
        // The custom base comes first and the fallback second; the fallback is dropped when it
        // equals the custom base, and distinct removes any remaining duplicate.
        val bases = listOfNotNull(
            dlBaseUrl.takeIf { it.isNotBlank() },
            FALLBACK_PAGES_URL.takeIf { it.isNotBlank() && it != dlBaseUrl },
        ).distinct()
        var lastError: Throwable? = null
        for (base in bases) {
            val r = runCatching {
                // The timestamp query parameter makes each request URL unique, so caches cannot
                // serve a stale manifest.
                val url = "${base.trimEnd('/')}/version.json?_=${System.currentTimeMillis()}"
                val req = Request.Builder().url(url).get().build()
                client.newCall(req).execute().use { resp ->
                    if (resp.code !in 200..299) error("${resp.code}")
                    val body = resp.body?.string() ?: ""
                    if (body.isBlank()) error("")
                    // Recorded before JSON parsing, so a base that returns unparsable text is
                    // still remembered even though the loop goes on to the next base.
                    lastWorkingBase = base.trimEnd('/')
                    body
                }
            }.mapCatching { JSONObject(it) }
            // The first base that yields a parsable JSON object wins; missing fields take opt
            // defaults such as 0, false and an empty string.
            if (r.isSuccess) {
                val json = r.getOrThrow()
                val info = UpdateInfo(
                    versionCode  = json.optInt("version_code", 0),
                    versionName  = json.optString("version_name"),
                    packageName  = json.optString("package_name"),
                    apkUrl       = json.optString("apk_url"),
                    minVersionCode = json.optInt("min_version_code", 0),
                    forceUpdate  = json.optBoolean("force_update", false),
                    releaseNotes = runCatching {
                        // Chinese notes are preferred; English notes are used when the Chinese
                        // field is absent or blank.
                        json.optString("release_notes_cn").ifBlank { json.optString("release_notes_en", "") }
                    }.getOrDefault(""),
                    releaseAt    = json.optString("release_at_utc"),
                    sha256       = json.optString("sha256"),
                    sizeBytes    = json.optLong("size_bytes", 0),
                )
                return@withContext info
            }
            lastError = r.exceptionOrNull()
        }
        // When every base failed, the last error is rethrown, so callers see the most recent
        // failure message.
        throw lastError ?: RuntimeException("所有下载站均不可用")
    }

    private fun showUpdateDialog(info: UpdateInfo, forced: Boolean) {
        val act = currentActivity ?: return
        // Showing a dialog on a finishing or destroyed Activity would fail with a bad window
        // token.
        if (act.isFinishing || act.isDestroyed) return
        // Any earlier prompt is dismissed, so only one update dialog is visible at a time.
        dialog?.dismiss()

        val sizeDesc = if (info.sizeBytes > 0)
            // Converts bytes to mebibytes, e.g. 15728640 bytes gives "15.0 MB".
            String.format("%.1f MB", info.sizeBytes / 1_048_576.0) else ""
        val sb = StringBuilder()
        sb.append("${currentVersionName} (code ${currentVersionCode})\n")
        sb.append("${info.versionName} (code ${info.versionCode}) $sizeDesc\n\n")
        // At most twelve non-blank note lines are shown, each one trimmed.
        val lines = info.releaseNotes.split('\n').filter { it.isNotBlank() }.take(12)
        for (ln in lines) sb.append("${ln.trim()}\n")
        if (lines.isEmpty()) sb.append("（暂无更新说明）\n")
        if (forced) sb.append("\n⚠ 此版本为强制更新，必须升级后才能继续使用。")

        val builder = AlertDialog.Builder(act)
            .setTitle(act.getString(R.string.update_title))
            .setMessage(sb.toString())
            .setCancelable(!forced)
            .setPositiveButton(act.getString(R.string.update_action_update)) { _, _ ->
                startDownload(info)
            }
        // Optional updates get a plain cancel button; forced ones get quit instead, which finishes
        // the task affinity and kills the process, and setCancelable above blocks back and outside
        // touches.
        if (!forced) {
            builder.setNegativeButton(act.getString(R.string.update_action_cancel), null)
        } else {
            builder.setNegativeButton(act.getString(R.string.update_action_quit)) { _, _ ->
                act.finishAffinity()                 // 强制更新时点"退出"
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
        dialog = builder.show()
    }

    private fun startDownload(info: UpdateInfo) {
        val act = currentActivity ?: return
        // 优先沿用拉到 version.json 的 base
        val base = lastWorkingBase?.trimEnd('/') ?: dlBaseUrl.trimEnd('/')
        val absolute = runCatching {
            if (URLUtil.isNetworkUrl(info.apkUrl)) info.apkUrl
            else base + if (info.apkUrl.startsWith("/")) info.apkUrl else "/${info.apkUrl}"
        }.getOrElse { info.apkUrl }

        // 命名：按版本号生成文件名
        val fileName = "Welverex-${info.versionName}.apk"

        Toast.makeText(act, "开始下载更新包 $fileName", Toast.LENGTH_LONG).show()

        // 同名同 URL 的已完成任务存在时直接安装（状态 3 为已完成）
        val existing = dm.tasks.value?.firstOrNull {
            it.status == 3 && it.fileName == fileName && it.url == absolute
        }
        if (existing != null) {
            install(existing, info); return
        }

        // 走下载管理器
        val id = AppDownloadManager.get(app).enqueue(absolute, fileName, "application/vnd.android.package-archive", null, null)
        pendingDownloadId = id
        observeDownload(id, info)
    }

    /** 监听这一下载任务完成后弹安装 Intent */
    private fun observeDownload(id: Long, info: UpdateInfo) {
        // No second observer is registered while the previous launch coroutine is still active.
        if (observeJob?.isActive == true) return
        observeJob = scope.launch(Dispatchers.Main) {
            val tasks = dm.tasks
            var lastToastMs = 0L
            // observeForever needs no LifecycleOwner, so the observer stays registered until it
            // removes itself on completion or failure.
            tasks.observeForever(object : Observer<List<DownloadTask>> { override fun onChanged(list: List<DownloadTask>) {
                val task = list.firstOrNull { it.id == id } ?: return
                // 状态：3 已完成，4 失败，其余为下载中。完成或失败后不再监听，免得每次列表变动重复安装或提示
                when (task.status) {
                    3 -> { tasks.removeObserver(this); install(task, info) }
                    4 -> {
                        tasks.removeObserver(this)
                        val act = currentActivity ?: return
                        Toast.makeText(act, "更新包下载失败：${task.errorMessage ?: ""}", Toast.LENGTH_LONG).show()
                        // Cleared only on failure; a completed download leaves the id in place.
                        pendingDownloadId = null
                    }
                    else -> {
                        // 下载中 —— 每 2 秒最多提示一次
                        val now = System.currentTimeMillis()
                        // Progress toasts appear at most once every two seconds and are skipped
                        // while the total size is unknown.
                        if (now - lastToastMs > 2000L && task.totalBytes > 0) {
                            currentActivity?.let {
                                val pct = task.progress
                                Toast.makeText(it,
                                    "更新下载中：${pct}% ${AppDownloadManager.formatSpeed(task.speed)}",
                                    Toast.LENGTH_SHORT).show()
                            }
                            lastToastMs = now
                        }
                    }
                }
            } })
        }
    }

    private var observeJob: Job? = null

    private fun install(task: DownloadTask, info: UpdateInfo) {
        val ctx = currentActivity ?: return
        val ref = task.storageRef
        // DownloadStore supplies a URI when it can; otherwise only "file:" storage references are
        // handled here, and anything else aborts with a toast.
        val uri = DownloadStore.get(ctx).openableUri(ctx, task)
            ?: run {
                // 兜底：file: 形式的存储引用
                if (ref.startsWith("file:")) {
                    val f = File(ref.removePrefix("file:"))
                    if (!f.exists()) { Toast.makeText(ctx, "安装包文件不存在", Toast.LENGTH_LONG).show(); return }
                    // 先尝试 FileProvider，失败再用 file://
                    val fp = ctx.packageName + ".fileprovider"
                    runCatching { FileProvider.getUriForFile(ctx, fp, f) }.getOrNull()
                        ?: Uri.fromFile(f)
                } else {
                    Toast.makeText(ctx, "无法访问安装包", Toast.LENGTH_LONG).show(); return
                }
            }
        // The hash of the version this package was downloaded for, not of a later check.
        val expectedSha256 = info.sha256.trim()
        // With an expected hash, the file is hashed off the main thread and the installer starts
        // only on a case-insensitive match; any read error counts as a mismatch.
        if (expectedSha256.isNotEmpty()) {
            scope.launch {
                val matches = runCatching { sha256Matches(ctx, uri, expectedSha256) }.getOrDefault(false)
                withContext(Dispatchers.Main) {
                    if (matches) {
                        launchInstaller(ctx, uri)
                    } else {
                        Toast.makeText(ctx, "安装包校验失败", Toast.LENGTH_LONG).show()
                    }
                }
            }
            // Returning here keeps the unverified path below from also launching the installer.
            return
        }
        // With no hash in the manifest, the package goes to the installer unverified.
        launchInstaller(ctx, uri)
    }

    private fun sha256Matches(ctx: Context, uri: Uri, expected: String): Boolean {
        val md = MessageDigest.getInstance("SHA-256")
        // Streams the file in 64 KiB chunks so a large APK is never held whole in memory; a null
        // stream yields false.
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        } ?: return false
        // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
        val actual = md.digest().joinToString("") { "%02x".format(it) }
        return actual.equals(expected, ignoreCase = true)
    }

    private fun launchInstaller(ctx: Context, uri: Uri) {
        runCatching {
            // Read permission lets the installer open a content URI, and NEW_TASK allows starting
            // from a non-Activity context.
            val install = Intent(Intent.ACTION_INSTALL_PACKAGE)
            install.setDataAndType(uri, "application/vnd.android.package-archive")
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
            install.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, ctx.packageName)
            // Failures such as no Activity handling the intent are caught and shown as a toast.
            ctx.startActivity(install)
        }.onFailure {
            Toast.makeText(ctx, "无法启动安装界面：${it.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Runs only when this object is registered on a lifecycle; cancelChildren stops running checks
     * and hash jobs but leaves the scope usable for later launches.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        dialog?.dismiss()
        dialog = null
        runCatching { scope.coroutineContext.cancelChildren() }
    }
}
