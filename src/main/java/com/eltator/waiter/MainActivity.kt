package com.eltator.waiter

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        val preferences = getSharedPreferences("versa_waiter", MODE_PRIVATE)
        val language = preferences.getString("language", "")
        // Skips the call when the stored tag already matches, because changing application locales
        // recreates the activity. A missing or blank tag leaves locales untouched.
        if (!language.isNullOrBlank() &&
            AppCompatDelegate.getApplicationLocales().toLanguageTags() != language
        ) {
            AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(language)
            )
        }
        // The locale is applied before super.onCreate so this first pass already uses it.
        super.onCreate(savedInstanceState)
        setContent { VersaWaiterApp() }
    }
}
