/*
 * Shows the app's download tasks, split by the selected tab, and lets the user change where
 * downloads are saved. The download manager's task list and the tab listener both call render,
 * which filters the latest list by status and hands it to the adapter. The toolbar menu picks a
 * document tree, restores the default directory through DownloadStore, or shows the current path.
 * Every directory change calls invalidateOptionsMenu, because the restore item's visibility is
 * read from store.isCustomDir only when the menu is built.
 */
package com.welverex.webapp.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.tabs.TabLayout
import com.welverex.webapp.R
import com.welverex.webapp.data.AppDownloadManager
import com.welverex.webapp.data.DownloadStore
import com.welverex.webapp.data.DownloadTask
import com.welverex.webapp.databinding.ActivityDownloadsBinding

/**
 * 下载列表页：顶部「下载中 / 已完成」Tab + 右上角目录设置图标。
 *
 * 目录设置：📂 图标 → 弹出菜单（选择目录 / 恢复默认 / 当前位置）。
 */
class DownloadsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDownloadsBinding
    private lateinit var dm: AppDownloadManager
    private lateinit var store: DownloadStore
    private lateinit var adapter: DownloadAdapter
    /**
     * render treats any value other than TAB_ACTIVE as the finished tab.
     */
    private var tab: Int = TAB_ACTIVE

    /**
     * Registered as a field so the launcher exists before the activity starts, which the Activity
     * Result API requires; a null uri means the user cancelled the picker.
     */
    private val pickDirLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // The shared flags hold read and write only while setCustomTreeUri runs; the finally block
        // resets them to 0 whether the call succeeds or throws.
        DownloadStore.IntentUtils.currentTakeFlags =
            android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        try {
            store.setCustomTreeUri(uri)
            Toast.makeText(this, "下载位置已更新", Toast.LENGTH_SHORT).show()
            // Rebuilds the menu so the restore-default item's visibility is recomputed from
            // isCustomDir.
            invalidateOptionsMenu()
        } catch (e: Exception) {
            Toast.makeText(this, "设置失败：" + e.message, Toast.LENGTH_LONG).show()
        } finally {
            DownloadStore.IntentUtils.currentTakeFlags = 0
        }
    }

    companion object {
        private const val TAB_ACTIVE = 0
        private const val TAB_DONE = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 内容不延伸到系统栏下方。
        WindowCompat.setDecorFitsSystemWindows(window, true)

        binding = ActivityDownloadsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        dm = AppDownloadManager.get(this)
        store = DownloadStore.get(this)

        adapter = DownloadAdapter(dm)
        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter

        // 首次进入页面提示下载位置
        if (!store.firstTipShown) {
            // The flag is saved before the dialog is shown, so the tip appears only once even if
            // the dialog is never confirmed.
            store.firstTipShown = true
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("下载目录提示")
                .setMessage(
                    "默认将文件存放在手机「下载」文件夹内的 Welverex 子文件夹中，在系统「文件」APP 可直接访问。\n\n" +
                        "当前路径：" + store.humanReadablePath() + "\n\n" +
                        "如需修改位置，点右上角 📂 → 自定义下载目录…",
                )
                .setPositiveButton("知道了", null)
                .show()
        }

        // The listener is attached before the tabs are added, so adding the first tab with
        // selected true fires onTabSelected and runs the first render on the active tab.
        binding.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab falls back to the active tab.
                this@DownloadsActivity.tab = tab?.position ?: TAB_ACTIVE
                render()
            }
            override fun onTabReselected(tab: TabLayout.Tab?) = Unit
            override fun onTabUnselected(tab: TabLayout.Tab?) = Unit
        })
        binding.tabs.addTab(binding.tabs.newTab().setText(R.string.download_tab_active), true)
        binding.tabs.addTab(binding.tabs.newTab().setText(R.string.download_tab_done))

        // The observer is tied to this activity's lifecycle and calls render again on each new
        // task list.
        dm.tasks.observe(this) { render() }
    }

    private fun render() {
        // A null value counts as empty, so the empty hint is shown.
        val all = dm.tasks.value ?: emptyList()
        val list = when (tab) {
            TAB_ACTIVE -> all.filter {
                // Status 3 is kept out of this tab even when isActive accepts it; the finished tab
                // accepts only statuses 3 and 5.
                DownloadTask.isActive(it.status) && it.status != 3
            }
            else -> all.filter {
                it.status == 3 || it.status == 5
            }
        }
        adapter.submitList(list)
        binding.tvEmpty.visibility = if (list.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
    }

    // ---------- 顶部右侧目录菜单 ----------

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.downloads_options, menu)
        // 默认目录时隐藏「恢复默认」菜单（无意义）
        menu.findItem(R.id.action_default_dir)?.isVisible = store.isCustomDir
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_pick_dir -> {
                // If launching the picker throws, for example when no activity can handle it, a
                // toast is shown instead of crashing.
                runCatching { pickDirLauncher.launch(null) }
                    .onFailure { Toast.makeText(this, "无法打开目录选择器", Toast.LENGTH_SHORT).show() }
                true
            }
            R.id.action_default_dir -> {
                store.useDefaultDir()
                Toast.makeText(this, "已恢复默认目录（下载/Welverex）", Toast.LENGTH_SHORT).show()
                // Rebuilds the menu so the restore item is hidden again.
                invalidateOptionsMenu()
                true
            }
            R.id.action_show_path -> {
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("当前下载位置")
                    .setMessage(
                        store.humanReadablePath() +
                            "\n\n默认目录：手机「下载」文件夹内的 Welverex 子文件夹，在系统「文件」APP 可直接访问。\n" +
                            "自定义目录：手动选择后，所有下载文件都会写入该目录。"
                    )
                    .setPositiveButton("知道了", null)
                    .show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
