package org.dortador.project

import com.valriza.db.User_profile

import kotlinx.coroutines.flow.FlowCollector

import org.dortador.project.ui.AppSettings

/** Applies each non-null emitted user profile to the app settings. */
internal class UserProfileCollector(private val appSettings: AppSettings) : FlowCollector<User_profile?> {
    override suspend fun emit(value: User_profile?) {
        // Null emissions are ignored, so the settings keep the last adopted profile.
        if (value != null) appSettings.adoptProfile(value)
    }
}
