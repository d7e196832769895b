// Stand-in for the CloudTips SDK (ru.cloudtips.sdk): its tip payment UI is not rebuilt here, so starting it
// opens nothing.
package ru.cloudtips.sdk

import androidx.appcompat.app.AppCompatActivity

class TipsData(phone: String?, userName: String?, partner: String?)

class TipsConfiguration(data: TipsData, testMode: Boolean)

class CloudTipsSDK private constructor() {
    fun start(configuration: TipsConfiguration, activity: AppCompatActivity, requestCode: Int) {}

    companion object {
        @JvmStatic
        val instance = CloudTipsSDK()
    }
}
