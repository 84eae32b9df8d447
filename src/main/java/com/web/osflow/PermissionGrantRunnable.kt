package com.web.osflow

import android.util.Log
import android.webkit.PermissionRequest

class PermissionGrantRunnable(private val request: PermissionRequest) : Runnable {
    override fun run() {
        Log.d("TAG", request.origin.toString())
        if (request.origin.toString() == "file:///") {
            Log.d("TAG", "GRANTED")
            request.grant(request.resources)
        } else {
            Log.d("TAG", "DENIED")
            request.deny()
        }
    }
}
