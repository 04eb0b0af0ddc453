/*
 * Shows the media named by the inherited blankCode in a video, image or web view, chosen by file
 * extension, and moves to the next step when speech finishes. onStart picks the view only on a
 * first start. Images and local gifs are fetched with a FileDownloadTask. When a file is ready,
 * onFileReady draws it into the image view as a bitmap or reloads the gif page. A blank name, or
 * "-", hides all three views.
 */
package jp.ixvetor.MyInterpretAssist;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.voice.FileDownloadTask;

public class InterfaceMessengerActivity extends ScenarioInquiryActivity {

    VideoView videoView;
    FrameLayout frameLayout;
    WebView webView;
    ImageView imageView;

    @Override
    public void onFileReady(String fileName) {
        // A null name means there is no file, and nothing changes.
        if (fileName == null) return;
        // A gif shows in the page that onStart loaded before its download had finished.
        else if (fileName.endsWith(".gif")) webView.reload();
        else {
            // Other names are decoded as bitmaps; if the file cannot be opened or decoded, the
            // image view keeps its current content.
            File file = new File(fileName);

            FileInputStream inputStream;
            try {
                inputStream = new FileInputStream(file);
                Bitmap imageBitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                if (imageBitmap != null) {
                    imageView.setImageBitmap(imageBitmap);
                }
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "InterfaceMessengerActivity";

        selfActivity = this;

        setContentView(R.layout.activity_interface_messenger);

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (restarted) return;


        frameLayout = findViewById(R.id.frView);
        videoView = findViewById(R.id.videoView);
        imageView = findViewById(R.id.imageView);
        webView = findViewById(R.id.webView);

        // A new task is made on each first start, and each branch below executes it at most once.
        downloadTask = new FileDownloadTask(this);

        String fileName = blankCode;
        fileName = fileName.trim();

        // "-" means no media, the same as an empty name.
        if (fileName == null || fileName.isEmpty() || fileName.equals("-")) {
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
        } else {
            // Video plays straight from the URI parsed from the name, without the download task.
            if (fileName.endsWith(".mp4")) {
                videoView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                webView.setDrawingCacheEnabled(true);
                webView.setVisibility(View.GONE);

                videoView.setVideoURI(Uri.parse(fileName));
                videoView.start();
            } else if (fileName.endsWith(".jpg") || fileName.endsWith(".bmp") || fileName.endsWith(".png")) {
                // Still images stay hidden in content until onFileReady decodes the downloaded
                // file into the image view.
                videoView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                webView.setDrawingCacheEnabled(true);
                webView.setVisibility(View.GONE);

                downloadTask.execute(fileName);
            } else if (fileName.endsWith(".gif")) {
                videoView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);

                // Names starting with "http" load directly in the web view; any other gif is
                // downloaded into app storage and shown through a small HTML page.
                if (fileName.startsWith("http")) {
                    webView.setDrawingCacheEnabled(true);
                    webView.loadUrl(fileName);
                } else {
                    downloadTask.execute(fileName);
                    webView.setDrawingCacheEnabled(false);
                    webView.getSettings().setAllowFileAccess(true);
                    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    webView.getSettings().setLoadsImagesAutomatically(true);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setUseWideViewPort(false);
                    webView.getSettings().setLoadWithOverviewMode(false);
                    webView.setBackgroundColor(Color.TRANSPARENT);

                    // The image path is the app's files directory plus the name, HTML-escaped
                    // before it goes into the src attribute.
                    String img = "file:///" + getApplicationContext().getFilesDir() + "/" + fileName ;
                    String tagOpen = "<html><body>";
                    String tagClose = "</body></html>";
                    String imgTag = "<center><img style='align:center; border-radius:0%;' src='" + TextUtils.htmlEncode(img) + "'/></center>";
                    String mimeType = "text/html";
                    String encodeUTF = "UTF-8";
                    String webData = tagOpen + imgTag + tagClose;
                    // The HTML is passed as UTF-8 data with no base URL; the img src is an
                    // absolute file URL, so it needs no base.
                    webView.loadDataWithBaseURL(null, webData, mimeType, encodeUTF, "");
                }
            }
        }
    }

    @Override
    public void onSpeechFinished(Intent fromIntent) {
        // The end of speech advances to the next step directly, with no user action.
        goForward();
    }

}
