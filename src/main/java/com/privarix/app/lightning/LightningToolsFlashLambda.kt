package com.privarix.app.lightning

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.google.gson.JsonObject

/** Torch ON / OFF / TOGGLE. TOGGLE, or an unknown torch state, goes through the
 *  TOGGLE_FLASHLIGHT action; otherwise the torch is switched directly on the first
 *  camera that has a flash unit. */
internal class LightningToolsFlashLambda(private val tools: LightningTools, private val state: String) {

    suspend operator fun invoke(): JsonObject {
        val m = tools.mode(state)
        // An unknown torch state can't be compared with the request, so ON and OFF also fall back
        // to the toggle action.
        if (m == "TOGGLE" || tools.torch == null) {
            return tools.run(GestureAction(ActionType.TOGGLE_FLASHLIGHT))
        }
        val want = m == "ON"
        // The torch is already in the requested state, so report that and skip setTorchMode.
        if (tools.torch == want) {
            return Lt.ok(tools.s(R.string.lt_already, tools.s(R.string.lt_n_flash)))
        }
        return try {
            val cm = tools.c.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val id = cm.cameraIdList.firstOrNull {
                // A null FLASH_INFO_AVAILABLE counts as no flash; only the first matching camera
                // is used.
                cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            } ?: return Lt.fail(tools.s(R.string.act_no_flash))
            cm.setTorchMode(id, want)
            Lt.ok(tools.done(if (want) "on" else "off", tools.s(R.string.lt_n_flash)))
        } catch (e: Exception) {
            // The exception message may be null, so the class name is used instead.
            Lt.fail(tools.s(R.string.act_flash_err, e.message ?: e.javaClass.simpleName))
        }
    }
}
