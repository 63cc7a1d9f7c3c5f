/*
 * Downloads the PDF at the url extra to show.pdf in the cache folder, then starts a viewer for it
 * through FileDownload.viewIntent and finishes. A failed download shows a toast and finishes
 * instead.
 */
package com.rallavo.zhengwu.app;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rallavo.zhengwu.app.utils.FileDownload;

import java.io.File;
import java.io.IOException;

/**
 * Downloads the PDF at "url" into the cache, hands it to the device's PDF viewer and closes.
 */
public class ShowPdfActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_pdf);
        // The same file name is used every time, so each download overwrites the one before.
        FileDownload.download(getIntent().getStringExtra("url"), new File(getCacheDir(), "show.pdf"), new FileDownload.Result() {
            @Override
            public void onDone(final File file) {
                // FileDownload calls back on an OkHttp thread, so starting the viewer and
                // finishing are moved to the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(FileDownload.viewIntent(ShowPdfActivity.this, file, "application/pdf"));
                        finish();
                    }
                });
            }

            @Override
            public void onFailed(IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ShowPdfActivity.this, "PDF下载失败", Toast.LENGTH_LONG).show();
                        // An HTTP error status also lands here, because FileDownload turns it into
                        // an IOException.
                        finish();
                    }
                });
            }
        });
    }
}
