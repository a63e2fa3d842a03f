// Stand-in for ML Kit's Latin recogniser options (com.google.mlkit:text-recognition): the one
// option set the app asks for.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
