package org.dortador.project

import com.valriza.db.User_profile

import org.dortador.project.db.TeddRepositories

/** Loads the user profile. */
internal suspend fun getUserProfileSuspend(repos: TeddRepositories): User_profile? = repos.userProfile.get()
