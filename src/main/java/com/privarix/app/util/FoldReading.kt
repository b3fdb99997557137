package com.privarix.app.util

import android.content.Context

/** قراءة حالة الطي + مصدرها وتفاصيلها.
 *  المصدر والتفصيل دالتا صيغة لا نصاً جاهزاً: تُصاغان بلغة العرض عند النداء. */
data class FoldReading(
    val state: FoldState,
    /** من أين جاءت القراءة. تُصاغ عند النداء. */
    val source: (Context) -> String,
    /** تفاصيل القراءة. تُصاغ عند النداء. */
    val detail: (Context) -> String,
)
