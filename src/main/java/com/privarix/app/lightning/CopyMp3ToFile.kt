/*
 * Copies the input into the file, overwriting it, and returns the number of bytes copied.
 */
package com.privarix.app.lightning

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

suspend fun copyMp3ToFile(file: File, input: InputStream): Long {
    return FileOutputStream(file).use { input.copyTo(it) }
}
