/*
 * Shows a block of text under a title taken from the intent, falling back to the app name when
 * none is given. Text in the content extra is shown at once. Otherwise the filePath extra is read
 * on a background task, from assets when it has the asset URL prefix and from the file system if
 * not, and the result is set on the text view afterwards. With neither extra set, the view keeps
 * its layout text.
 */
package com.gardaro.moco.business.common;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import app.host.HostActivity;
import app.task.BackgroundTask;
import app.task.TaskExecutor;

import com.gardaro.moco.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**用于展示文本内容
 *
 */
public class TextDisplayActivity extends HostActivity {

    public String filePath;

    public String content;

    public TextView contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_display);

        contentView = (TextView)findViewById(R.id.text_display_content);

        String title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            title = getResources().getString(R.string.app_name);
        }
        setTitle(title);

        filePath = getIntent().getStringExtra("filePath");
        content = getIntent().getStringExtra("content");

        // content takes precedence, so filePath is ignored whenever both extras are present.
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
        } else if (!TextUtils.isEmpty(filePath)) {
            TaskExecutor.getInstance().executeTask(null, new BackgroundTask<Void, String>() {
                @Override
                public String doInBackground(Void parameter) {
                    InputStream input = null;
                    try {
                        Resources resources = getResources();
                        String prefix = "file:///android_asset/";
                        if (filePath.startsWith(prefix)) {
                            String assetPath = filePath.substring(prefix.length(), filePath.length());
                            AssetManager assetManager = resources.getAssets();
                            input = assetManager.open(assetPath);
                        } else {
                            input = new FileInputStream(filePath);
                        }

                        // readStream closes the stream itself, so no close is needed here.
                        return readStream(input);
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // A missing or unreadable file yields an empty string, which clears the text
                    // view.
                    return "";
                }

                @Override
                public void onPostExecute(String content) {
                    contentView.setText(content);
                }
            });
        }
    }

    public String readStream(InputStream inStream) {
        // No charset is given, so the platform default is used, which is UTF-8 on Android.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
        StringBuilder builder = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // A newline follows every line, the last included, so "a\r\nb" comes back as
                // "a\nb\n"; line endings are normalized.
                builder.append(line).append('\n');
            }
        } catch (IOException e) {
            // A read error ends the loop and the text read so far is still returned.
            e.printStackTrace();
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }
}
