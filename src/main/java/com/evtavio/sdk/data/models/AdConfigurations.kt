package com.evtavio.sdk.data.models

import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.evtavio.sdk.enums.BannerSize

/** The banner's size and the container that shows it. */
data class BannerConfiguration(val bannerSize: BannerSize, val container: ViewGroup)

/** The countdown's text and bar. */
data class CountdownConfiguration(val timer: TextView, val progressBar: ProgressBar)

/** The close image and the report button of an ad. */
data class ReportAdConfiguration(val close: ImageView, val report: Button)

/** The views that a skippable ad with a banner plays in. */
data class SkippableBannerAdConfiguration(
    val bannerConfiguration: BannerConfiguration,
    val countdownConfiguration: CountdownConfiguration,
    val reportAdConfiguration: ReportAdConfiguration,
    val skip: TextView,
)

/** The moment of the game at which an ad plays. */
data class Moment(val name: String, val data: Any?)
