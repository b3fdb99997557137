package com.privarix.app.util

import android.content.Context
import com.privarix.app.R
import com.privarix.app.data.model.GestureAction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque

/**
 * DispatchLog — دفتر مهام صغير في الذاكرة (بلا ترحيل وبلا شبكة): ماذا حصل
 * مؤخراً ولماذا / ماذا لم يعمل وبأي شرط. لا محتوى شاشة بتاتاً — شروط ونتائج فقط.
 */
object DispatchLog {
    private const val MAX = 6

    // تُخزَّن الأسطر دالةَ صيغةٍ لا نصاً ثابتاً، لتُصاغ عند العرض بلغة العرض الحالية.
    private val lines = ArrayDeque<Pair<String, (Context) -> String>>()

    /**
     * A new formatter on every call, because SimpleDateFormat instances are not thread-safe.
     */
    fun now(): String =
        SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())

    /**
     * add() and textAr() share the deque, so both lock this object.
     */
    @Synchronized
    fun add(line: (Context) -> String) {
        // تُختَم بلحظة الإضافة؛ الأحدث أولاً ويُحتفظ بآخر MAX أسطر فقط.
        lines.addFirst(now() to line)
        // At most 6 lines stay; the oldest are dropped from the end.
        while (lines.size > MAX) lines.removeLast()
    }

    /** نص الدفتر، أحدث سطر أولاً، مصاغاً بلغة العرض. */
    @Synchronized
    fun textAr(context: Context): String {
        val c = L10n.ctx(context)
        return if (lines.isEmpty()) c.getString(R.string.log_empty)
        else lines.joinToString("\n") { (ts, msg) ->
            c.getString(R.string.with_time_prefix, ts, msg(c))
        }
    }

    // بنّاءا الأسطر الشائعان (يُصاغان بلغة العرض لاحقاً):
    /** سبب رفض: ما المطلوب ولماذا لم يُستوفَ. */
    fun reasons(failed: List<ConditionCheck>): (Context) -> String = { c ->
        val l = L10n.ctx(c)
        failed.joinToString(l.getString(R.string.list_sep)) {
            // One entry per failed condition, joined by list_sep; an empty list gives "".
            l.getString(R.string.log_reason, it.label(l), it.current(l))
        }
    }

    /** نتيجة تنفيذ: اسم الإجراء. */
    fun actionName(action: GestureAction): (Context) -> String = { c -> action.title(c) }
}
