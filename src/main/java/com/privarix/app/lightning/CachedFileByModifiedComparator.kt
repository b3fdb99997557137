package com.privarix.app.lightning

import java.io.File

/** Orders cached files by last-modified time, oldest first. */
internal class CachedFileByModifiedComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(a.lastModified(), b.lastModified())
}
