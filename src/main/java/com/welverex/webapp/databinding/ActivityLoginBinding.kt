/*
 * Inflates the login layout and keeps its e-mail and password fields, the sign-in button and the
 * registration link as typed fields. Only inflate can build one.
 */
package com.welverex.webapp.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.welverex.webapp.R

/** View binding for `activity_login`. */
class ActivityLoginBinding private constructor(
    val root: View,
    val etEmail: EditText,
    val etPassword: EditText,
    val btnLogin: Button,
    val tvRegister: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityLoginBinding {
            // Inflated without a parent, so the caller adds root, and each field is found under
            // root by its id.
            val root = inflater.inflate(R.layout.activity_login, null, false)
            return ActivityLoginBinding(
                root,
                root.findViewById(R.id.et_email),
                root.findViewById(R.id.et_password),
                root.findViewById(R.id.btn_login),
                root.findViewById(R.id.tv_register),
            )
        }
    }
}
