/*
 * Lets a logged-in user edit the nickname and email of the account returned by
 * BiometricSupport.getAccount(). onCreate fills both fields and wires the submit button, which
 * validates the input and, when it passes, calls saveProfile. saveProfile shows the loading layout
 * and sends the update through ProfileUpdater with a SaveCallback. When the response code is 200,
 * the callback writes the new values into the account, stores them through AccountStore, and
 * finishes with RESULT_OK. Any other outcome restores the form and shows a toast. The three
 * nullable view fields are shared by showLoading and hideLoading.
 */
package com.calsara.wiu.user.ui.settings

import ab.ProfileResponse
import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.calsara.wiu.R
import com.calsara.wiu.RedApplication
import fb.ProfileUpdater
import nc.AccountStore
import nc.BiometricSupport
import pc.Account
import tc.BaseActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.regex.Pattern

class AccountSettingsActivity : BaseActivity() {
    private var textLayout: View? = null
    private var loadingLayout: View? = null
    private var submitButton: View? = null

    /**
     * Holds the values that were sent, so they are applied to the account and store only after the
     * server reports success.
     */
    class SaveCallback(
        private val account: Account,
        private val nickname: String,
        private val email: String,
        private val activity: AccountSettingsActivity
    ) : Callback<ProfileResponse> {

        override fun onResponse(call: Call<ProfileResponse>, response: Response<ProfileResponse>) {
            try {
                // A null body gives code 0 and takes the failure path, the same as any code other
                // than 200.
                val code = response.body()?.code ?: 0

                if (code == 200) {
                    // Update account
                    account.profile?.nickname = nickname
                    account.credentials.email = email

                    // Save settings to account
                    val accountStore = AccountStore()
                    accountStore.save(account.credentials, nickname)

                    activity.hideLoading()
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                } else {
                    onFailure(call, null)
                }
            } catch (e: Exception) {
                // Exceptions from updating or saving also end in onFailure, so the loading layout
                // never stays visible. The throwable is passed as null, which onFailure accepts.
                onFailure(call, null)
            }
        }

        override fun onFailure(call: Call<ProfileResponse>, t: Throwable?) {
            activity.hideLoading()
            Toast.makeText(activity, "No se pudo guardar, intente mas tarde", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showLoading() {
        // Turning off clicks stops a second submit while a request is still pending. hideLoading
        // turns them back on for both outcomes.
        submitButton?.isClickable = false
        loadingLayout?.visibility = View.VISIBLE
        textLayout?.visibility = View.GONE
    }

    private fun hideLoading() {
        submitButton?.isClickable = true
        loadingLayout?.visibility = View.GONE
        textLayout?.visibility = View.VISIBLE
    }

    private fun saveProfile(email: String, nickname: String) {
        RedApplication.log("event_my_account_edit_save")

        val updater = ProfileUpdater()
        val account = BiometricSupport.getAccount()

        showLoading()
        // showLoading runs before update, so the form is hidden before any callback can call
        // hideLoading.
        updater.update(account, nickname, email, SaveCallback(account, nickname, email, this))
    }

    override fun getScreenTitle(): String {
        return "Editar Perfil"
    }

    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_user_settings)

        if (!BiometricSupport.isLoggedIn())
            finish()

        // Get account
        val account = BiometricSupport.getAccount()

        // Get views
        val nicknameEditText = findViewById<EditText>(R.id.user_nickname_edit_text)
        val emailEditText = findViewById<EditText>(R.id.user_email_edit_text)

        // Assign initial text to the views
        nicknameEditText.setText(account.nickname)
        emailEditText.setText(account.credentials.email)

        submitButton = findViewById(R.id.submit_button)
        textLayout = findViewById(R.id.text_layout)
        loadingLayout = findViewById(R.id.loading_layout)

        // Set button on click, verify data and save if it's valid.
        submitButton?.setOnClickListener {
            val nickname = nicknameEditText.text.toString()
            val email = emailEditText.text.toString()

            val emailValid = Pattern.matches("^[\\w-.]+@([\\w-]+.)+[\\w-]{2,4}", email.trim())

            // Only the first failing check shows a toast. Example: a 31-character nickname is
            // rejected, a 30-character one passes, and the email limit allows up to 50 characters.
            if (nickname.isEmpty()) {
                Toast.makeText(this, "Debes ingresar un nickname", Toast.LENGTH_SHORT).show()
            } else if (nickname.length > 30) {
                Toast.makeText(this, "Ingresa un nick con menos de 30 caracteres", Toast.LENGTH_SHORT).show()
            } else if (email.length > 50) {
                Toast.makeText(this, "Ingresa un email con menos de 50 caracteres", Toast.LENGTH_SHORT).show()
            } else if (email.isEmpty()) {
                Toast.makeText(this, "Debes ingresar una dirección de email", Toast.LENGTH_SHORT).show()
            } else if (!emailValid) {
                Toast.makeText(this, "Email ingresado no es válido", Toast.LENGTH_SHORT).show()
            } else {
                saveProfile(email, nickname)
            }
        }
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // Together these show the up arrow. Returning true lets the menu be displayed.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        return true
    }
}
