/*
 * Shows a login form whose button checks that both fields are filled and that
 * PasswordUtils.isInternalEmail accepts the email, then runs api.login on the IO dispatcher inside
 * lifecycleScope and opens MainActivity on success. If the client already reports a logged-in
 * state, onCreate goes straight to MainActivity and attaches no listeners. setLoading locks the
 * button for the request, and the finally block restores it whether login returned or threw.
 */
package com.welverex.webapp.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.welverex.webapp.MainActivity
import com.welverex.webapp.databinding.ActivityLoginBinding
import com.welverex.webapp.network.ApiClient
import com.welverex.webapp.network.ApiException
import com.welverex.webapp.util.PasswordUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var api: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The client must be assigned here, before isLoggedIn is read and before any click can
        // reach api.login.
        api = ApiClient.get(this)

        if (api.isLoggedIn) {
            startActivity(Intent(this, MainActivity::class.java))
            // The return keeps the listeners below from being attached to an activity that is
            // already finishing.
            finish(); return
        }

        binding.btnLogin.setOnClickListener {
            val email = binding.etEmail.text.toString().trim()
            val pwd   = binding.etPassword.text.toString()

            if (email.isEmpty() || pwd.isEmpty()) { toast("请填写邮箱和密码"); return@setOnClickListener }
            if (!PasswordUtils.isInternalEmail(email)) { toast("仅支持 @corp.example 内部邮箱"); return@setOnClickListener }

            // Disabling the button stops further taps from starting a second login while one is
            // running.
            setLoading(true)
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { api.login(email, pwd) }
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    finish()
                } catch (e: ApiException) {
                    toast(e.message)
                } catch (e: Exception) {
                    toast("网络错误：${e.message}")
                } finally {
                    setLoading(false)
                }
            }
        }

        binding.tvRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }

    private fun setLoading(b: Boolean) {
        binding.btnLogin.isEnabled    = !b
        binding.btnLogin.text         = if (b) "登录中…" else "登 录"
    }

    private fun toast(msg: String?) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
