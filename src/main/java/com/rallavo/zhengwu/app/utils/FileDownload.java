/*
 * Downloads a URL into a given file on OkHttp's threads and reports either the file or the
 * IOException through Result. viewIntent builds the ACTION_VIEW intent that lets another app read
 * such a file through this app's FileProvider.
 */
package com.rallavo.zhengwu.app.utils;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads a file off the main thread, and opens a downloaded file in another app.
 */
public class FileDownload {

    public interface Result {
        /** Called on an OkHttp thread. */
        void onDone(File file);

        /** Called on an OkHttp thread. */
        void onFailed(IOException e);
    }

    /**
     * One client is shared by all downloads, so they use the same connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void download(String url, final File file, final Result result) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                result.onFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The response and the file sink both close when the block ends. The sink opens,
                // and so creates or empties the file, before the status is checked.
                try (Response r = response; BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    sink.writeAll(r.body().source());
                } catch (IOException e) {
                    // Removes the partial or empty file, so a failed download leaves nothing
                    // behind.
                    file.delete();
                    result.onFailed(e);
                    return;
                }
                // This call sits outside the try, so onDone runs only after the sink has flushed
                // and closed.
                result.onDone(file);
            }
        });
    }

    /**
     * ACTION_VIEW of the file through the app's FileProvider, with a read grant.
     */
    public static Intent viewIntent(Context context, File file, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file must lie under a path the provider is configured to share, or getUriForFile
        // throws.
        intent.setDataAndType(FileProvider.getUriForFile(context, "com.shwuye.android.app2.provider", file), type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
