/*
 * Forwards an SDK's initialization report to networkInitSuccess.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

suspend fun PbAdModel.reportSdkInitialized(sdkName: String) {
    networkInitSuccess(sdkName)
}
