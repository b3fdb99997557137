package com.privarix.app.ai

import com.privarix.app.R

/**
 * Готовые провайдеры с OpenAI-совместимым API и списки их моделей.
 */
object AiPresets {

    enum class Provider(val id: String, val label: Int, val base: String) {
        GEMINI("gemini", R.string.ai2_provider_gemini, "https://generativelanguage.googleapis.com/v1beta/openai"),
        OPENAI("openai", R.string.ai2_provider_openai, "https://api.openai.com/v1"),
        GROQ("groq", R.string.ai2_provider_groq, "https://api.groq.com/openai/v1");
        /**
         * Returns null for a null or unknown id.
         */
        companion object { fun of(id: String?): Provider? = entries.firstOrNull { it.id == id } }
    }

    /** Модель с подписью. id = id для API; tag = строковый ресурс тэга в UI. */
    data class Model(val id: String, val tag: Int)

    // Gemini: первая модель списка — модель по умолчанию.
    val GEMINI_MODELS = listOf(
        Model("gemini-flash-latest", R.string.ai2_tag_recommended),
        Model("gemini-flash-lite-latest", R.string.ai2_tag_fastest),
        Model("gemini-3.5-flash", R.string.ai2_tag_balanced),
        Model("gemini-3.5-flash-lite", R.string.ai2_tag_fast),
        Model("gemini-3.8-flash", R.string.ai2_tag_smart),
        Model("gemini-3.1-flash-lite", R.string.ai2_tag_fast),
        Model("gemini-3-flash-preview", R.string.ai2_tag_preview)
    )

    // OpenAI: первая модель списка — модель по умолчанию.
    val OPENAI_MODELS = listOf(
        Model("gpt-6-luna", R.string.ai2_tag_recommended),
        Model("gpt-6.1-sol", R.string.ai2_tag_balanced),
        Model("gpt-6-astra", R.string.ai2_tag_smart),
        Model("gpt-5.6-terra", R.string.ai2_tag_fast),
        Model("gpt-4.1-mini", R.string.ai2_tag_cheap),
        Model("gpt-4o-mini", R.string.ai2_tag_cheap)
    )

    // Groq: первая модель списка — модель по умолчанию.
    val GROQ_MODELS = listOf(
        Model("openai/gpt-oss-120b", R.string.ai2_tag_recommended),
        Model("openai/gpt-oss-20b", R.string.ai2_tag_fast),
        Model("qwen/qwen3.8-27b", R.string.ai2_tag_fast)
    )

    /**
     * Each list's order matters because defaultModel and chain take their first entries from it.
     */
    fun models(p: Provider): List<Model> = when (p) {
        Provider.GEMINI -> GEMINI_MODELS; Provider.OPENAI -> OPENAI_MODELS; Provider.GROQ -> GROQ_MODELS
    }

    /** default = первая модель провайдера (или пустая строка, если список пуст). */
    fun defaultModel(p: Provider): String = models(p).firstOrNull()?.id ?: ""

    /**
     * Цепочка фолбэка: выбранная модель, затем до двух других моделей провайдера из списка.
     */
    fun chain(p: Provider, chosen: String): List<String> =
        (listOf(chosen) + models(p).map { it.id }.filter { it != chosen }.take(2)).distinct()

    // Не-чат модели: image/live/tts/embed/transcribe/guard и т.п.
    private val notChat = Regex("embed|tts|audio|image|imagen|veo|live|realtime|transcri|whisper|dall-e|moderation|robotics|computer-use|aqa|search|banana|omni|learnlm|gemma-3n|sora|babbage|davinci|codex|translate|antigravity|lyria|veo|orpheus|guard|allam", RegexOption.IGNORE_CASE)

    /** Чат-модели из списка id (id без префикса models/). Отрезаем НЕ-чат, убираем повторы, сортируем. */
    fun chatModels(ids: List<String>): List<String> =
        ids.map { it.removePrefix("models/").trim() }.filter { it.isNotEmpty() && !notChat.containsMatchIn(it) }.distinct().sorted()

    /**
     * Миграция СТАРОГО хранилища (base + model + key) в пресет.
     * Эвристика по base-URL; пустой/OpenAI base без ключа и со старой моделью по умолчанию → Gemini.
     * Неизвестный base → Gemini с моделью по умолчанию.
     */
    fun migrate(oldBase: String?, oldModel: String?, hasKey: Boolean): Pair<Provider, String> {
        val base = oldBase?.trim()?.trimEnd('/').orEmpty()
        val m = oldModel?.trim().orEmpty()
        // An empty model or any "gpt-4…" id counts as an old default rather than a deliberate user
        // choice.
        val looksOldDefault = m.isEmpty() || m.startsWith("gpt-4")
        if (base.isEmpty() || base == Provider.OPENAI.base) {
            // A keyless install that was still on the old default is moved to Gemini with Gemini's
            // default model.
            if (!hasKey && looksOldDefault) return Provider.GEMINI to defaultModel(Provider.GEMINI)
            // OpenAI keeps the stored model even if it isn't in OPENAI_MODELS. Only an empty model
            // falls back to the default.
            return Provider.OPENAI to (m.ifEmpty { defaultModel(Provider.OPENAI) })
        }
        return when {
            // This is a substring match, so any path on this host is treated as Gemini. The stored
            // model survives only if it is listed in GEMINI_MODELS.
            base.contains("generativelanguage.googleapis.com") ->
                Provider.GEMINI to (m.takeIf { it.startsWith("gemini") && GEMINI_MODELS.any { x -> x.id == it } }
                    ?: defaultModel(Provider.GEMINI))
            // A Groq model not listed in GROQ_MODELS is replaced by Groq's default.
            base.contains("api.groq.com") ->
                Provider.GROQ to (m.takeIf { GROQ_MODELS.any { x -> x.id == it } } ?: defaultModel(Provider.GROQ))
            else -> Provider.GEMINI to defaultModel(Provider.GEMINI)
        }
    }
}
