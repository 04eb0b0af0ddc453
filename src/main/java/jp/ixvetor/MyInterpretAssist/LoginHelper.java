/*
 * Performs a login by starting LoginRequestTask and blocking the calling thread until the task
 * publishes a non-empty LoginResult.status, checking once per second. Only the status "success"
 * counts as logged in.
 */
package jp.ixvetor.MyInterpretAssist;

import android.content.Context;
import android.net.Uri;

public class LoginHelper {//ログイン用
    private boolean loggedIn = false;//ログインしていればtrue、なければfalse
    private String appKey = "APP_KEY_PLACEHOLDER";// アプリ鍵
    private String appName = "SAMPLEAPP";//アプリ名
    private String userRole = "デモユーザー";

    //ログイン時利用
    public boolean login(Context context, String kbnCode, String userId, String password) {
        Uri.Builder uriBuilder = new Uri.Builder();
        LoginRequestTask loginRequestTask = new LoginRequestTask(kbnCode, userId, password);//ログインapiの実行
        loginRequestTask.execute(uriBuilder);
        //API送信結果が入るまで待つ
        while (!(LoginResult.status != null && LoginResult.status.length() >= 1)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
        boolean status = "success".equals(LoginResult.status) ? true : false;//成功ならtrue、それ以外はfalse
        loggedIn = status;
        //状態を初期化する
        LoginResult.status = "";
        return loggedIn;//trueかfalse
    }
}
