package com.lorvero.lorvero.ui.profile

import androidx.compose.runtime.MutableState
import com.lorvero.lorvero.Graph
import org.json.JSONObject

private suspend fun revokeDevice(
    device: SecurityApi.Device,
    onLoggedOut: () -> Unit,
    devices: MutableState<List<SecurityApi.Device>>
) {
    // Any failure is swallowed, so a failed revoke leaves the device list unchanged.
    runCatching {
        val body = JSONObject().put("action", "revoke_device").put("device_id", device.deviceId)
        val res = SecurityApi.post(body)
        if (res.optBoolean("success")) {
            // Revoking this device logs out instead of filtering the list.
            if (device.isCurrent) { Graph.auth.logout(); onLoggedOut() }
            else devices.value = devices.value.filter { it.deviceId != device.deviceId }
        }
    }
}
