/*
 * Records an uncaught exception in a private file named "BugReport", together with the cached user
 * name, the cached ID and the time of the crash, and then passes the exception on to the earlier
 * default handler. On a later launch, showPreviousReport looks for that file and asks the user
 * whether to send it. Sending reads the file into a mail body, attaches a cache copy of it, and
 * deletes the original; declining only deletes it. The static context set by the constructor has
 * to be assigned before uncaughtException runs, because that method uses it to locate the file.
 */
package app.translate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.ixvetor.MyInterpretAssist.R;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    /**
     * This is read once when the class initializes, which happens before any instance can be
     * installed, so it holds whatever handler was the default before this one; uncaughtException
     * forwards to it as its last step.
     */
    private final static Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * This is static, so the most recently constructed reporter's context is the one
     * uncaughtException writes through.
     */
    private static Context context;

    // コンストラクタ
    public CrashReporter(Context c) {
        context = c;
    }

    // 不具合報告があれば送信する
    static public void showPreviousReport(final Activity activity) {

        // The name matches the file that uncaughtException writes, inside the app's private files
        // directory.
        final File file = activity.getFileStreamPath("BugReport");

        // ファイルがなければ何もしない
        if (!file.exists()) {
            return;
        }

        // ダイアログの表示
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setMessage("前回実行時に予期しないエラーが発生しました。開発元にエラーログを送信しますか？");
        dlg.setPositiveButton("送信する", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 問題報告のメール送信
                sendReport(activity, file);
            }
        });
        dlg.setNegativeButton("送信しない", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 問題報告ファイルの消去
                file.delete();
            }
        });
        // If the dialog is dismissed without either button, the file stays and the prompt appears
        // again on the next call.
        dlg.show();
    }

    // 問題報告のメール送信
    static private void sendReport(Activity activity, File file) {

        StringBuilder bugReport = new StringBuilder();

        // A read failure is only printed; the mail still goes out with whatever lines were read
        // before it, possibly an empty body.
        try {

            // テキストデータの取得
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                // Every line, including the last, gets "\n", because readLine strips the line
                // ends.
                bugReport.append(line + "\n");
            }
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // 通常のメール送信処理
        Intent intent = new Intent();
        // SENDTO with a mailto URI restricts the chooser to apps that handle mail addresses.
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@app-vendor.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT,
                "【" + activity.getString(R.string.app_name) + "】ErrorReport");  //メール表題
        intent.putExtra(Intent.EXTRA_TEXT, bugReport.toString());
        try {
            // The report is copied into the app's cache and attached through a content URI that
            // only the mail app is granted. If the copy fails, the mail goes out without an
            // attachment.
            File reportCopy = new File(activity.getCacheDir(), "ErrorReport.txt");
            AppUtils.copyFile( file, reportCopy );
            Uri report = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", reportCopy);
            intent.putExtra(Intent.EXTRA_STREAM, report);
            // The URI is also placed in the clip data so that the read-permission flag below
            // covers it for the receiving app.
            intent.setClipData(ClipData.newRawUri("", report));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch( Exception e ) {
            e.printStackTrace();
        }
        // The report is deleted as soon as the mail app is launched, not once the mail is sent;
        // only the cache copy remains for the attachment. If no app handles the intent,
        // startActivity throws and the deletion is skipped.
        activity.startActivity(intent);

        // ファイルの消去
        file.delete();
    }

    // 強制終了されるまでのイベントに対処する同期メソッド
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        Calendar cal = Calendar.getInstance();
        // Seconds and milliseconds are printed with no separator, so 7 s 42 ms appears as "07042".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ssSSS");
        String user_id = AppUtils.getCachedValue();
        String user_name = AppUtils.getCachedExtra();
        PrintWriter pw = null;

        try {

            // スタックトレースのデータをユーザ名とIDをつけてファイル出力
            File file = context.getFileStreamPath("BugReport");
            // FileOutputStream truncates an existing file, so only the most recent crash is kept.
            pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file), "UTF-8")));
            pw.println("【ユーザー名】" + user_name);
            pw.println("【ログインID】" + user_id);
            pw.println("【発生日時】" + sdf.format(cal.getTime()));
            // This writes the throwable's full trace, including its causes, after the three header
            // lines.
            ex.printStackTrace(pw);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            // Closing flushes the BufferedWriter; without it the report could stay in the buffer
            // when the process ends. Forwarding to the default handler afterwards lets the normal
            // crash handling run.
            if (pw != null) {
                pw.close();
            }
        }

        // システム標準で用意されている終了処理
        defaultHandler.uncaughtException(thread, ex);
    }
}
