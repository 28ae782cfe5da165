/*
 * Shows a fullscreen layout, then immediately hands off to WelcomActivity with a domain string in
 * the FASTEST_DOMAIN extra. onCreate calls dispatch, which may save that domain to private
 * preferences before starting the next screen and closing this one.
 */
package com.tb.topbetgaming.welcome

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.tb.topbetgaming.R

class DispatchActivity : AppCompatActivity() {

    var values: MutableMap<Any?, Any?> = mutableMapOf()

    private fun dispatch(fastestDomain: String) {
        // Only a domain other than the built-in default is remembered
        if (fastestDomain != "http://www.game-portal.example/#/register?invitationCode=INVITATION_CODE") {
            // The file name is the package name plus a string resource, so code reading
            // "fastestDomain" back must build the name the same way.
            val sharedPref = getSharedPreferences(packageName + getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            sharedPref.edit {
                putString("fastestDomain", fastestDomain)
            }
        }

        val intent = Intent(this, WelcomActivity::class.java)
        intent.putExtra("FASTEST_DOMAIN", fastestDomain)
        startActivity(intent)
        // Zero animations make the switch look instant, and finish keeps Back from returning here.
        overridePendingTransition(0, 0)
        finish()

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        actionBar?.hide()
        setContentView(R.layout.activity_dispatch)

        val defaultDomain=  "http://www.game-portal.example/#/register?invitationCode=INVITATION_CODE"

        dispatch(defaultDomain)


    }

}
