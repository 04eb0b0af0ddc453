/*
 * Posts the kbn, id and pw form fields to AppUtils.signInUrl over HTTPS in the background and
 * parses the JSON reply. The outcome is published through static fields (LoginResult.status, code
 * and message, plus the four intro texts) that LoginHelper polls. On success with a "key", the
 * decoded key, user id, session key and password are stored through AppUtils, and the intro texts
 * are filled from msg_ja, msg_en, msg_zh and msg_ko. A non-200 reply or any exception sets status
 * to "error".
 */
package jp.ixvetor.MyInterpretAssist;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.translate.AppUtils;

public class LoginRequestTask extends AsyncTask<Uri.Builder, Void, String> {

    final String logTag = "AsyncHttpRequest";
    final int timeoutMs = 10000;

    // パラメータ
    private String kbnCode;
    private String sessionKey;
    private String password;
    private String userId;

    public LoginRequestTask(String kbnCode, String userId, String password) {
        this.kbnCode = kbnCode;
        this.userId = userId;
        this.password = password;
    }
    // バックグランド処理
    @Override
    protected String doInBackground(Uri.Builder... params) {
        //リセット
        IntroTextJa.introTextJa = "";
        IntroTextEn.introTextEn = "";
        IntroTextZh.introTextZh = "";
        IntroText.intro = "";
        LoginResult.code = "";
        LoginResult.message = "";
//HttpUrlConnectionオブジェクトの作成とメソッドの指定
        HttpsURLConnection urlConnection = null;
//レスポンスの取得
        int status;
        try {
            URL url = new URL(AppUtils.signInUrl);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            // timeoutMs bounds the connect phase and each wait for the answer.
            urlConnection.setConnectTimeout(timeoutMs);
            urlConnection.setReadTimeout(timeoutMs);
            urlConnection.setDoInput(true);//レスポンスボディの受信を許可する
            urlConnection.setDoOutput(true);//リクエストボディの送信を許可する
            urlConnection.setUseCaches(false);
            // String.valueOf turns a null parameter into the text "null"; each value is
            // URL-encoded as UTF-8 form data, so the body is plain ASCII.
            String postData = new String("kbn=" + URLEncoder.encode(String.valueOf(kbnCode), "utf-8")
                    + "&id=" + URLEncoder.encode(String.valueOf(userId), "utf-8")
                    + "&pw=" + URLEncoder.encode(String.valueOf(password), "utf-8"));
            PrintWriter writer = new PrintWriter(urlConnection.getOutputStream());
            writer.print(postData);
            // Closing the writer flushes the body before the response is requested.
            writer.close();
            // Sends the request and waits for the reply, within the read timeout.
            status = urlConnection.getResponseCode();
            // Only 200 is parsed; any other code, including other 2xx codes, goes to the
            // connection-error branch.
            if (status == 200) {
                //JSONデータ取得
                StringBuffer sb = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                // readLine drops line breaks, which JSON parsing does not need.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                final JSONObject json = new JSONObject(sb.toString());
                // getString throws JSONException when a field is missing. The catch below then
                // overwrites status with "error", even after a "success" was read, for example
                // when msg_ja is absent.
                LoginResult.status = json.getString("status");
                if ("success".equals(LoginResult.status)) {// 成功
                    if (json.has("key")) {
                        String key = json.getString("key"); // keyを保存
                        // The key arrives URL-encoded and is stored decoded.
                        key = URLDecoder.decode (key, "utf-8");
                        AppUtils.saveKey(key);
                        AppUtils.setCachedValue(userId);
                        AppUtils.saveSessionKey(sessionKey);//まだ空のはず。
                        AppUtils.savePassword(password);

                        IntroTextJa.introTextJa = json.getString("msg_ja"); //紹介文多言語対応
                        IntroTextEn.introTextEn = json.getString("msg_en");//紹介文多言語対応
                        IntroTextZh.introTextZh = json.getString("msg_zh");//紹介文多言語対応
                        IntroText.intro =json.getString("msg_ko");//紹介文多言語対応

                        LoginResult.code = "";
                        LoginResult.message = "";


                    } else {
                        // A success without a key leaves the intro texts empty while status stays
                        // "success".
                        IntroTextJa.introTextJa = "";
                        IntroTextEn.introTextEn = "";
                        IntroTextZh.introTextZh = "";
                        IntroText.intro = "";
                        LoginResult.code = "";
                        LoginResult.message = "";
                    }
                } else {//status is not success
                    // On a non-success status the stored key, cached value and session key are
                    // cleared before the server's code and msg are read.
                    AppUtils.saveKey(null);
                    AppUtils.setCachedValue(null);
                    AppUtils.saveSessionKey(null);
                    IntroTextJa.introTextJa = "";
                    IntroTextEn.introTextEn = "";
                    IntroTextZh.introTextZh = "";
                    IntroText.intro = "";
                    if ("ins".equals(kbnCode)) {// 新規登録
                        LoginResult.code = json.getString("code");
                        LoginResult.message = json.getString("msg");
                    } else {// ログイン
                        LoginResult.code = json.getString("code");
                        LoginResult.message = json.getString("msg");
                    }
                }
            }else{//サーバーとの接続NG
                // code stays at the empty value set during the reset.
                LoginResult.message = "認証サーバーに接続できませんでした。";
                LoginResult.status = "error";
            }

        } catch (IOException e) {
            e.printStackTrace ();
            AppUtils.debugLog(logTag,"IOException Error : " + e.getMessage());
            LoginResult.status = "error";

        } catch (JSONException e) {
            e.printStackTrace ();
            AppUtils.debugLog(logTag,"JsonException Error : " + e.getMessage());
            LoginResult.status = "error";

        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.debugLog(logTag,"exception Error : " + e.getMessage());
            LoginResult.status = "error";

        }finally {
            // Runs on every path, including after an exception, to release the connection.
            if(urlConnection != null){
                urlConnection.disconnect();
            }
        }
        // ステータスを返す
        return  LoginResult.status;
    }

    @Override
    protected void onPostExecute(String calledBack) {
    }
}
