/*
 * Collects a username, an email prefix on the fixed mail.example domain, a password and a
 * six-character code, then registers the account through ApiClient. Sending a code and registering
 * both check the prefix the same way, build the lowercased address, disable their button, and run
 * the network call on the IO dispatcher inside lifecycleScope, reporting results by toast. A
 * successful send starts a 60-second countdown that holds the send button until it finishes. A
 * successful registration closes the screen.
 */
package com.welverex.webapp.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.welverex.webapp.databinding.ActivityRegisterBinding
import com.welverex.webapp.network.ApiClient
import com.welverex.webapp.network.ApiException
import com.welverex.webapp.util.PasswordUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RegisterActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRegisterBinding
    private lateinit var api: ApiClient
    /**
     * Null until the first successful code send. It is kept so a new countdown or onDestroy can
     * cancel the running one.
     */
    private var countdown: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        api = ApiClient.get(this)

        // 实时显示管理员提示
        binding.etEmailPrefix.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val prefix = s?.toString()?.trim() ?: ""
                val full = "$prefix@mail.example"
                // The hint shows only for a non-empty prefix whose full address
                // PasswordUtils.isAdminEmail accepts. Empty input hides it, even if the bare
                // domain would match.
                binding.tvAdminHint.visibility = if (prefix.isNotEmpty() && PasswordUtils.isAdminEmail(full))
                    View.VISIBLE else View.GONE
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // 发送验证码
        binding.btnSendCode.setOnClickListener {
            val prefix = binding.etEmailPrefix.text.toString().trim()
            if (prefix.isEmpty()) { toast("请输入注册邮箱前缀"); return@setOnClickListener }
            if (!prefix.matches(Regex("^[a-zA-Z0-9._-]+$"))) {
                toast("邮箱前缀仅支持字母、数字、. _ -"); return@setOnClickListener
            }
            val email = "$prefix@mail.example".lowercase()
            // Disabled before the request to block repeat sends. It is enabled again only on
            // failure here, or by the countdown's onFinish after a successful send.
            binding.btnSendCode.isEnabled = false
            lifecycleScope.launch {
                try {
                    // Only the API call runs on IO. The toasts and button changes after it run
                    // back on the main thread.
                    withContext(Dispatchers.IO) { api.sendCode(email, "register") }
                    toast("验证码已发送至 $email")
                    startCountdown()
                } catch (e: ApiException) {
                    toast(e.message); binding.btnSendCode.isEnabled = true
                } catch (e: Exception) {
                    toast("网络错误：${e.message}"); binding.btnSendCode.isEnabled = true
                }
            }
        }

        // 注册
        binding.btnRegister.setOnClickListener {
            val username = binding.etUsername.text.toString().trim()
            val prefix = binding.etEmailPrefix.text.toString().trim()
            val password = binding.etPassword.text.toString()
            val confirm = binding.etConfirm.text.toString()
            val code = binding.etCode.text.toString().trim()

            if (username.isEmpty()) { toast("请输入用户名"); return@setOnClickListener }
            if (username.length > 20) { toast("用户名最多 20 位"); return@setOnClickListener }
            if (prefix.isEmpty()) { toast("请输入注册邮箱前缀"); return@setOnClickListener }
            if (!prefix.matches(Regex("^[a-zA-Z0-9._-]+$"))) {
                toast("邮箱前缀仅支持字母、数字、. _ -"); return@setOnClickListener
            }
            if (password.length < 6) { toast("密码至少 6 位"); return@setOnClickListener }
            if (password != confirm) { toast("两次密码不一致"); return@setOnClickListener }
            // Only the length is checked, so any six characters pass here.
            if (code.length != 6) { toast("请输入 6 位验证码"); return@setOnClickListener }

            // Built the same way as the send-code address, so registration uses the address the
            // code was sent to.
            val email = "$prefix@mail.example".lowercase()
            binding.btnRegister.isEnabled = false
            binding.btnRegister.text = "注册中…"
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { api.register(username, email, password, code) }
                    toast("注册成功，请登录")
                    finish()
                } catch (e: ApiException) {
                    toast(e.message)
                } catch (e: Exception) {
                    toast("网络错误：${e.message}")
                } finally {
                    binding.btnRegister.isEnabled = true
                    binding.btnRegister.text = "注 册"
                }
            }
        }

        binding.tvBackLogin.setOnClickListener { finish() }
    }

    private fun startCountdown() {
        // Cancelling first stops an older timer from still writing the button text.
        countdown?.cancel()
        countdown = object : CountDownTimer(60_000, 1_000) {
            // Integer division truncates, so 59_400 ms left shows "59s".
            override fun onTick(m: Long) { binding.btnSendCode.text = "${m / 1000}s" }
            override fun onFinish() {
                binding.btnSendCode.text = "重新发送"
                binding.btnSendCode.isEnabled = true
            }
        }.start()
    }

    /**
     * Stops ticks from touching the binding after the activity is destroyed.
     */
    override fun onDestroy() { countdown?.cancel(); super.onDestroy() }
    private fun toast(msg: String?) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
