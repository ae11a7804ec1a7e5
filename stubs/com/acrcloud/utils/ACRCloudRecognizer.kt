package com.acrcloud.utils

// SKELETON: compiles only; its issue writes the stand-in
class ACRCloudRecognizer(config: Map<String, Any?>) {
    fun recognizeByFile(filePath: String?, startSeconds: Int): String = "{\"status\":{\"msg\":\"No result\",\"code\":1001}}"
}
