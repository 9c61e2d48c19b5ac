/*
 * Shows a full-screen loading view built in code, fills a progress bar over a fixed countdown,
 * then opens a fixed web address in a browser and closes itself. The timer created in onCreate
 * drives both the progress display and the final launch; onDestroy cancels it so nothing fires
 * after the activity is gone. If no browser can be found, the activity stays open and shows a
 * message instead.
 */
package com.example.so2_aim

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

class MainActivity : Activity() {
    private val loadingTime = 15000L // 15 секунд
    private val websiteUrl = "https://app-site.example/aimbot-2-0-0/"
    /**
     * Kept in a field only so onDestroy can cancel it; stays null until onCreate runs.
     */
    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setPadding(60, 40, 60, 40)
            setBackgroundColor(Color.parseColor("#10141C"))
        }

        val title = TextView(this).apply {
            text = "SO2 AIM"
            textSize = 32f
            setTextColor(Color.parseColor("#FFA500"))
            gravity = android.view.Gravity.CENTER
        }

        val status = TextView(this).apply {
            text = "Подготовка к запуску..."
            textSize = 16f
            setTextColor(Color.WHITE)
            gravity = android.view.Gravity.CENTER
            setPadding(0, 40, 0, 20)
        }

        // The horizontal style is needed for a determinate 0–100 bar; the height of 20 is in
        // pixels, not dp.
        val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
            progressTintList = ColorStateList.valueOf(Color.parseColor("#FFA500"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                20
            )
        }

        val percent = TextView(this).apply {
            text = "0%"
            textSize = 14f
            setTextColor(Color.LTGRAY)
            gravity = android.view.Gravity.CENTER
            setPadding(0, 20, 0, 0)
        }

        layout.addView(title)
        layout.addView(status)
        layout.addView(progressBar)
        layout.addView(percent)

        setContentView(layout)

        // Таймер обновления ProgressBar
        timer = object : CountDownTimer(loadingTime, 30L) {
            override fun onTick(millisUntilFinished: Long) {
                // Elapsed time as a percentage, computed in Long before conversion: with 9000 ms
                // left, (15000 − 9000) × 100 / 15000 = 40. Early ticks round down to 0.
                val progress = ((loadingTime - millisUntilFinished) * 100 / loadingTime).toInt()
                progressBar.progress = progress
                percent.text = "$progress%"
            }

            override fun onFinish() {
                // Set explicitly because the last tick usually arrives before the elapsed time
                // reaches the full duration, so it rarely shows 100.
                progressBar.progress = 100
                percent.text = "100%"
                try {
                    val uri = Uri.parse(websiteUrl)

                    // Определяем установленные браузеры
                    val browserPackages = packageManager.queryIntentActivities(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com")).addCategory(Intent.CATEGORY_BROWSABLE),
                        0
                    ).map { it.activityInfo.packageName }.distinct().sorted()

                    // Returns a package from the list that supports Custom Tabs, or null when none
                    // does. Sorting the list first makes the choice repeatable.
                    val packageToUse = CustomTabsClient.getPackageName(this@MainActivity, browserPackages)

                    if (packageToUse != null) {
                        // Строим Custom Tab
                        val customTabsIntent = CustomTabsIntent.Builder()
                            .setShowTitle(true)
                            .build()

                        // Pins the tab to the chosen browser rather than letting the system pick
                        // one.
                        customTabsIntent.intent.setPackage(packageToUse)
                        customTabsIntent.launchUrl(this@MainActivity, uri)
                    } else {
                        // fallback на обычный браузер
                        val browserPackage = browserPackages.firstOrNull()
                        // With no Custom Tabs support, the alphabetically first browser from the
                        // query is used.
                        if (browserPackage != null) {
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .setPackage(browserPackage)
                            startActivity(intent)
                        } else {
                            // Sends the no-browser case to the same handler as a failed launch.
                            throw ActivityNotFoundException()
                        }
                    }

                    // Reached only after a launch call has returned, so on failure the activity
                    // stays open to show the message.
                    finish()
                } catch (e: ActivityNotFoundException) {
                    // The progress bar stays at 100% and nothing is retried.
                    status.text = "Для открытия сайта установите браузер"
                }
            }
        }.apply { start() }
    }

    override fun onDestroy() {
        // Stops pending ticks and onFinish, so no launch or finish happens after destruction.
        timer?.cancel()
        super.onDestroy()
    }
}
