package com.privarix.app.util

/** تطبيق مثبّت: الاسم الظاهر واسم الحزمة. */
data class InstalledApp(val label: String, val packageName: String)
