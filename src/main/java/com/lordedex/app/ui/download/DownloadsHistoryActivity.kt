package com.lordedex.app.ui.download

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.tv.ui.DownloadFragment

/** Downloads on a phone: hosts the same DownloadFragment as the TV shell. */
class DownloadsHistoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, DownloadFragment(), "DOWNLOAD_FRAGMENT")
                .commit()
        }
    }
}
