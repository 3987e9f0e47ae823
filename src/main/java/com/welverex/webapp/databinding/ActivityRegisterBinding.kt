/*
 * Inflates the registration layout and keeps its fields as typed fields: username, e-mail prefix,
 * admin hint, both password fields and the code. It also keeps the send-code and register buttons
 * and the back-to-login link. Only inflate can build one.
 */
package com.welverex.webapp.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.welverex.webapp.R

/** View binding for `activity_register`. */
class ActivityRegisterBinding private constructor(
    val root: View,
    val etUsername: EditText,
    val etEmailPrefix: EditText,
    val tvAdminHint: TextView,
    val etPassword: EditText,
    val etConfirm: EditText,
    val etCode: EditText,
    val btnSendCode: Button,
    val btnRegister: Button,
    val tvBackLogin: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityRegisterBinding {
            // Inflated without a parent, and each field is found under root by its id.
            val root = inflater.inflate(R.layout.activity_register, null, false)
            return ActivityRegisterBinding(
                root,
                root.findViewById(R.id.et_username),
                root.findViewById(R.id.et_email_prefix),
                root.findViewById(R.id.tv_admin_hint),
                root.findViewById(R.id.et_password),
                root.findViewById(R.id.et_confirm),
                root.findViewById(R.id.et_code),
                root.findViewById(R.id.btn_send_code),
                root.findViewById(R.id.btn_register),
                root.findViewById(R.id.tv_back_login),
            )
        }
    }
}
