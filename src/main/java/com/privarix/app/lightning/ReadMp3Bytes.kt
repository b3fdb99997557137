/*
 * Reads all remaining bytes of the stream into one in-memory array.
 */
package com.privarix.app.lightning

import java.io.InputStream

suspend fun readMp3Bytes(input: InputStream): ByteArray = input.readBytes()
