// Stand-in for MediaPipe's LlmInference (com.google.mediapipe:tasks-genai), which no registry here
// serves. It holds only the members GemmaServer calls. Loading reads the model file, so an
// unreadable file fails the load as the real engine does; there is no model behind it: the answer
// is the given text cut to maxTokens words, tagged with the model file's name.
package com.google.mediapipe.tasks.genai.llminference

import android.content.Context
import java.io.File

class LlmInference private constructor(private val options: LlmInferenceOptions) : AutoCloseable {

    fun generateResponse(inputText: String): String {
        val words = inputText.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return "[${File(options.modelPath).name}] " + words.take(options.maxTokens).joinToString(" ")
    }

    override fun close() {}

    class LlmInferenceOptions private constructor(
        val modelPath: String,
        val maxTokens: Int,
        val maxTopK: Int,
    ) {
        class Builder {
            private var modelPath = ""
            private var maxTokens = 512
            private var maxTopK = 40

            fun setModelPath(path: String) = apply { modelPath = path }
            fun setMaxTokens(n: Int) = apply { maxTokens = n }
            fun setMaxTopK(k: Int) = apply { maxTopK = k }
            fun build() = LlmInferenceOptions(modelPath, maxTokens, maxTopK)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: LlmInferenceOptions): LlmInference {
            val file = File(options.modelPath)
            // Reading the first bytes is the load: a missing or unreadable file throws here.
            file.inputStream().use { it.read(ByteArray(16)) }
            return LlmInference(options)
        }
    }
}
