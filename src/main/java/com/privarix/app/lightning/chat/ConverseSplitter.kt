package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtLat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel

/** Queues each piece of the answer for the speaker as it arrives. */
internal class ConverseSplitter(private val q: Channel<String>, private val spoken: Ref.IntRef) : (String) -> Unit {
  /**
   * first_sentence is marked only while nothing is queued or spoken yet; a failed trySend drops
   * the piece.
   */
  override fun invoke(piece: String) { if (q.isEmpty && spoken.element == 0) LtLat.mark("first_sentence"); q.trySend(piece) }
}
