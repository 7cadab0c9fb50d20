package com.salesforce.security.core.ui

import androidx.appcompat.app.AppCompatActivity

// Join until the security screens come into the build (the next issue): the three screens by name
// only, so the launcher and the activity tracker compile and can start them. Delete this file when
// BiometricActivity.kt, NetworkErrorActivity.kt and PolicyActivity.kt come in.

class BiometricActivity : AppCompatActivity()

class NetworkErrorActivity : AppCompatActivity()

class PolicyActivity : AppCompatActivity()
