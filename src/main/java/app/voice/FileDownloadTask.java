/*
 * Downloads one or more files on a background thread into the callback's storage directory. Each
 * file is fetched only when the server reports a change since the local copy was last modified.
 * Each argument is either a full http or https URL or, when the callback has a data id, a file
 * name joined to AppUtils.dataUrl and that id. A 200 reply overwrites the local file, a 404
 * deletes it, and other replies leave it alone. When the task ends, the callback receives the path
 * of the last entry handled.
 */
package app.voice;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import app.translate.AppUtils;

public class FileDownloadTask extends AsyncTask<String, Void, String> {

    // クラス変数

    private DownloadCallback listener;
    /**
     * Written for each entry on the background thread and read on the main thread in
     * onPostExecute, so it holds the last entry's path, or null if none was reached.
     */
    private String outputPath;

    public FileDownloadTask(DownloadCallback listener) {
        this.listener = listener;
    }

    /**
     * バックグラウンドで音声ファイルのダウンロードを行う。
     */
    @Override
    protected String doInBackground(String... urls) {
        // 音声ファイルのダウンロードを行う
        HttpURLConnection http = null;

        try {
            for (int i = 0; i < urls.length; ++i) {
                if (urls[i].startsWith("https:")) {
                    URL url = new URL(urls[i]);

                    http = (HttpsURLConnection) url.openConnection();

                    outputPath = listener.getStorageDir() + "/" + urls[i].substring(urls[i].lastIndexOf("/"));
                } else if (urls[i].startsWith("http:")) {
                    URL url = new URL(urls[i]);

                    http = (HttpURLConnection) url.openConnection();

                    outputPath = listener.getStorageDir() + "/" + urls[i].substring(urls[i].lastIndexOf("/"));
                } else if (listener.getDataId() != null) {
                    // An id such as "12-003" with file "a.mp3" gives dataUrl + "12/003/a.mp3". An
                    // id with no dash, or with a dash at index 0, gives the id followed by
                    // "/001/".
                    URL url;

                    // REST API形式のURLに変換する
                    if (listener.getDataId().indexOf("-") > 0) {
                        String[] split = listener.getDataId().split("-");
                        url = new URL(AppUtils.dataUrl + split[0] + "/" + split[1] + "/" + urls[i]);
                    } else {
                        url = new URL(AppUtils.dataUrl + listener.getDataId() + "/001/" + urls[i]);
                    }

                    http = (HttpsURLConnection) url.openConnection();

                    outputPath = listener.getStorageDir() + "/" + urls[i];
                } else {
                    // A bare name with no data id ends the whole batch, and later entries are not
                    // fetched.
                    return null;
                }

                // ローカルファイルの更新日時以降に変更がある場合のみ取得する
                http.setIfModifiedSince(new File(outputPath).lastModified());
                // A missing local file has a modification time of 0, so the request asks for the
                // file as if it had never been fetched.
                http.connect();

                int statusCode = http.getResponseCode();

                // A 304 Not Modified reply matches neither branch, so the local file is kept.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream input = http.getInputStream();

                    DataInputStream in = new DataInputStream(input);
                    FileOutputStream output = new FileOutputStream(outputPath);
                    DataOutputStream out = new DataOutputStream(output);

                    try {
                        // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                        byte[] content = new byte[4096];
                        int count;
                        while ((count = in.read(content)) != -1) {
                            out.write(content, 0, count);
                        }
                    } catch (IOException e) {
                        // A partial copy is removed, so the next If-Modified-Since asks for the
                        // whole file again.
                        output.close();
                        new File(outputPath).delete();
                        throw e;
                    } finally {
                        // リソースの開放を行う
                        in.close();
                        output.close();
                        input.close();
                    }
                } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // ファイルが存在しない。ダウンロードできるファイルがなければ、ローカルにあるファイルを削除する。

                    File outFile = new File(outputPath);

                    if (outFile.exists()) {
                        outFile.delete();
                    }
                }
                http.disconnect();
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

    /**
     * ダウンロード後、保存先のパスをリスナーに通知する。
     */
    protected void onPostExecute(String result) {
        // The result string is unused; the listener receives outputPath, which is null if no entry
        // got as far as computing a path.
        listener.onFileReady(outputPath);
    }

    /**
     * ダウンロード用のコールバックを定義する。
     */
    public interface DownloadCallback {

        /**
         * When this is null, plain file names cannot be turned into URLs.
         */
        String getDataId();

        String getStorageDir();

        void onFileReady(String outputPath);
    }
}
