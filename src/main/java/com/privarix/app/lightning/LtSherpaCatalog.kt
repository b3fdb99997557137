/*
 * Holds a fixed catalogue of the downloads the Lightning voice needs: the sherpa-onnx AAR, the
 * per-ABI native library read out of it, the shared espeak-ng-data files and two Piper voice
 * models. Each download is described by a size and a SHA-256 hex digest. F describes a file
 * fetched straight from a URL. Lib describes an entry to be pulled out of the AAR zip rather than
 * fetched on its own. Model groups the F files of one voice. Callers choose entries through lib
 * and model, and format byte counts for display with mb.
 */
package com.privarix.app.lightning

import java.util.Locale

/**
 * Download catalogue for the Lightning voice: the sherpa-onnx release AAR, the per-ABI native
 * library inside it, the espeak-ng-data phonemizer set and the Piper voice models, each with
 * its size and SHA-256 digest.
 */
object LtSherpaCatalog {

    /**
     * The sherpa-onnx release AAR. Each ABI's native library is read out of its
     * `jni/<abi>/` entry.
     */
    const val VERSION = "1.13.8"
    /**
     * The URL is built from VERSION at compile time, which is allowed because VERSION is itself a
     * const. Changing VERSION moves the URL, but AAR_SIZE, AAR_SHA256 and the LIBS entries are
     * separate literals that still describe the old release until they are updated to match.
     */
    const val AAR_URL =
        "https://github.com/k2-fsa/sherpa-onnx/releases/download/v$VERSION/" +
            "sherpa-onnx-static-link-onnxruntime-$VERSION.aar"
    /**
     * The byte length of the whole AAR. DownloadLibProgress reports its running total against this
     * value, so it should equal the real file length for progress to reach 100%.
     */
    const val AAR_SIZE = 38_691_998L
    /**
     * The lowercase hex digest of the complete AAR file, not of any single library entry inside
     * it.
     */
    const val AAR_SHA256 = "b22c3fc1b6a45666d28892bb2f7694beeb77a8362d7ebd77c1a5431ec9435471"

    /** A file to fetch: its source URL, the final relative path, size and digest. */
    data class F(val url: String, val path: String, val size: Long, val sha256: String)

    /** The prebuilt sherpa-onnx native library for one ABI, as a path inside the AAR zip. */
    data class Lib(val abi: String, val entry: String, val size: Long, val sha256: String)

    /** One Piper VITS voice with its files (model + tokens). */
    data class Model(
        val id: String,
        val lang: String,                 // "ar" | "en"
        val name: String,
        val onnx: String,                 // install-relative ONNX path
        val files: List<F>,
    ) {
        /**
         * Computed again on each read as the sum of the file sizes. For ar_kareem that is
         * 63,201,421 + 954 = 63,202,375 bytes. Shared espeak-ng-data files are not counted here.
         */
        val size: Long get() = files.sumOf { it.size }
    }

    // ---- per-ABI native runtime (libsherpa-onnx-jni.so), from the AAR ----------------------

    val LIBS = listOf(
        Lib("arm64-v8a", "jni/arm64-v8a/libsherpa-onnx-jni.so", 24_169_352L,
            "b4a53d915c19cb6d09b1cdc9a8084be54419b647aab9097ffdfb46f30c3c4dd8"),
        Lib("armeabi-v7a", "jni/armeabi-v7a/libsherpa-onnx-jni.so", 16_437_284L,
            "2c0350f9c23dda60318c0d195fcc02d505f05cdbfba89492a4468d2c4276be28"),
        Lib("x86_64", "jni/x86_64/libsherpa-onnx-jni.so", 27_359_872L,
            "968e24f61d1e4dae0d5e7860aded42fee45b0f804e1c5a42dfa49186864cefc4"),
    )

    // ---- the Piper espeak-ng-data phonemizer set --------------------------------------------
    // Fetched from the ar voice's repo.

    val ESPEAK_DATA = listOf(
        F(
            "https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/phontab",
            "espeak-ng-data/phontab", 55_796L,
            "886f3fa402cb0ba73d483aa8ad000af47a6b7cc06293c75a97913fba68a530f6"),
        F(
            "https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/phonindex",
            "espeak-ng-data/phonindex", 39_074L,
            "3ca7b8fa3b42624e4b0f152707e7a39245fce569aa99ea47c055d9e622fcf0c4"),
        F(
            "https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/phondata",
            "espeak-ng-data/phondata", 550_424L,
            "4e0288957874029a8c3c9f41a8f517ad4bf18127046decbdd4b9d1d6807ce3a3"),
        F(
            "https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/phondata-manifest",
            "espeak-ng-data/phondata-manifest", 21_821L,
            "7b387af0702c7cf0b61f0bead68feded0bd8e1620729b0b252e76acbc30d3813"),
        F(
            "https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/intonations",
            "espeak-ng-data/intonations", 2_040L,
            "3f8af65fd3eda9759a10f021d61361c120871f463515229c925995c7f90918cc"),
        F(
            "https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/ar_dict",
            "espeak-ng-data/ar_dict", 478_165L,
            "72316426e797777fe4df9420935a3b6a79b37d7e3f3948537ba71cd7b21b2541"),
        F(
            "https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/en_dict",
            "espeak-ng-data/en_dict", 166_944L,
            "71bd330ba8a2e3e8076e631508208ef49449d6147c17b7bd2b4b1e1468292e35"),
        F(
            "https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/lang/sem/ar",
            "espeak-ng-data/lang/sem/ar", 50L,
            "43f418f8140e5a7bd7096963da20ccba9247f6be1fcdb08cb53dd7967dd72eee"),
        F(
            "https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/lang/gmw/en",
            "espeak-ng-data/lang/gmw/en", 140L,
            "4605d5330801de3641c6e366d15f129ea1f5ffbce8722642aba01ace07ab9c83"),
        F(
            "https://huggingface.co/csukuangfj/vits-piper-ar_JO-kareem-medium/resolve/main/espeak-ng-data/lang/gmw/en-US",
            "espeak-ng-data/lang/gmw/en-US", 257L,
            "41534c2a22df5dd4f1052ff9e1a33a3ea7bff5a26b5c02bdad5ba8ddb7524704"),
    )

    /**
     * The Arabic voice name is used as both the repository suffix in the URLs and the ONNX file
     * name, so the two stay in step. The espeak-ng-data URLs spell this repository out in full
     * instead of using the constant.
     */
    private const val AR_DIR = "ar_JO-kareem-medium"
    /**
     * The English counterpart of AR_DIR, used in the same two places.
     */
    private const val EN_DIR = "en_US-lessac-medium"

    /**
     * The id values are what model() matches on, so each id should be unique; if two were the
     * same, the later entry could never be returned.
     */
    val MODELS = listOf(
        Model(
            id = "ar_kareem", lang = "ar", name = "Kareem (ar_JO, Piper medium)",
            onnx = "$AR_DIR.onnx",
            files = listOf(
                F(
                    "https://huggingface.co/csukuangfj/vits-piper-$AR_DIR/resolve/main/$AR_DIR.onnx",
                    "$AR_DIR.onnx", 63_201_421L,
                    "f942091e1fdb7221b289256cc2238295b5472d326029532f79bb84836380fe53"),
                F(
                    "https://huggingface.co/csukuangfj/vits-piper-$AR_DIR/resolve/main/tokens.txt",
                    "tokens.txt", 954L,
                    "620e1aecf1a68fea3ba5850d137b0138fa2037c9b372dad13b95a2a215d0849a"),
            ),
        ),
        Model(
            id = "en_lessac", lang = "en", name = "Lessac (en_US, Piper medium)",
            onnx = "$EN_DIR.onnx",
            files = listOf(
                F(
                    "https://huggingface.co/csukuangfj/vits-piper-$EN_DIR/resolve/main/$EN_DIR.onnx",
                    "$EN_DIR.onnx", 63_201_425L,
                    "ea793a648ce0370665f99fbf891eae3b3a973565c72b08534bb5b2c04e8f2332"),
                F(
                    "https://huggingface.co/csukuangfj/vits-piper-$EN_DIR/resolve/main/tokens.txt",
                    "tokens.txt", 921L,
                    "87c8ef66eae5473ed0cc0366b3964c736ca6c5f676c979522ea31234e47430b9"),
            ),
        ),
    )

    /** The Lib for the first ABI in [abis] that has one, or null. */
    fun lib(abis: List<String>): Lib? =
        abis.firstNotNullOfOrNull { a -> LIBS.firstOrNull { it.abi == a } }

    /**
     * Returns the first Model whose id equals the argument. It returns null for an unknown id, and
     * also for a null id, because every catalogued id is a non-null string.
     */
    fun model(id: String?): Model? = MODELS.firstOrNull { it.id == id }

    /**
     * Divides by 1,048,576, so the result is in binary megabytes, rounded to one decimal.
     * Locale.US keeps the decimal point as '.' on every device. For example, 63,202,375 bytes
     * gives "60.3" and AAR_SIZE gives "36.9".
     */
    fun mb(bytes: Long): String =
        "%.1f".format(Locale.US, bytes / (1024.0 * 1024.0))
}
