/*
 * Runs HTTP requests on new background threads and reports what comes back to a caller's Android
 * Handler as Messages. Query strings and form bodies are built from a string map through encode.
 * GET and POST replies are read in full and parsed as a JSON envelope with code, msg and data
 * fields, and the request URL, compared against Api constants, picks the message code and the
 * shape of the payload. getImage decodes its reply into a Bitmap, uploadFile sends one file as
 * multipart/form-data, and downloadFile hands its work to DownLoadThread. No state is shared
 * between calls: each call opens its own connection, and results reach the caller only through
 * handler messages, after the call has returned.
 */
package com.mitatec.sdk.task;

import com.mitatec.sdk.net.Api;
import com.mitatec.sdk.net.ApiReturnCode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.mitatec.sdk.bean.UserBean;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder of static helpers only; it has no fields, so concurrent calls share nothing except the
 * Handler each caller passes in.
 */
public class HttpUtils {

    /**
     * Fetches an image with GET on a new thread. If the status is 200, it sends
     * GET_NETWORK_IMAGE_SUCCESS with the decoded Bitmap as obj. An empty or null apiUrl is
     * answered at once, on the calling thread, with MSG_LOGIN_URL_ERROR, and no thread is started.
     * Any other status or any exception sends nothing to the handler.
     */
    public static void getImage(final Map<String, String> param, final String apiUrl, final Handler handler) {
        // TextUtils.isEmpty covers both null and "", so the later apiUrl.contains call never sees
        // null.
        if (TextUtils.isEmpty(apiUrl)) {
            handler.sendEmptyMessage(ApiReturnCode.MSG_LOGIN_URL_ERROR);
            return;
        }
        // Built on the calling thread and captured as final by the runnable, so later changes to
        // param do not affect the request.
        final StringBuilder sb = new StringBuilder(apiUrl);
        if (param != null && !param.isEmpty()) {
            // If apiUrl already has a query string, the pairs are joined to it with "&" instead of
            // starting a second "?". Pairs follow the map's iteration order, which a HashMap does
            // not fix. Values are form-encoded in UTF-8.
            if (apiUrl.contains("?")) {
                sb.append("&");
            } else {
                sb.append("?");
            }

            for (Map.Entry<String, String> kv : param.entrySet()) {
                sb.append(kv.getKey()).append("=").append(encode(kv.getValue())).append("&");
            }
            sb.delete(sb.length() - 1, sb.length());
        }
        // Each call starts its own unpooled thread, and the method returns before the request is
        // even sent.
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(sb.toString());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // The connect and read limits are five seconds each. A timeout surfaces as an
                    // IOException, which is caught below.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setDoInput(true);
                    connection.setDefaultUseCaches(false);
                    connection.setRequestMethod("GET");
                    connection.connect();

                    // A status other than 200 skips the whole block, and the handler gets no
                    // message.
                    if (connection.getResponseCode() == 200) {
                        Message msg = handler.obtainMessage();
                        // BitmapFactory.decodeStream returns null when the bytes are not a
                        // decodable image, so obj can be null even though the code reports
                        // success.
                        Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                        msg.what = ApiReturnCode.GET_NETWORK_IMAGE_SUCCESS;
                        msg.obj = bitmap;
                        handler.sendMessage(msg);
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Sends a GET on a new thread and parses the reply envelope. For CUSTOMER_LIST and FCM_API it
     * sends their own success codes with a list or a string. It sends MSG_FAILURE with the
     * server's msg when the envelope code is not 200. An empty apiUrl gets MSG_LOGIN_URL_ERROR at
     * once, a non-200 HTTP status sends nothing, and exceptions are only printed.
     */
    public static void get(final Map<String, String> param, final String apiUrl, final Handler handler) {
        if (TextUtils.isEmpty(apiUrl)) {
            handler.sendEmptyMessage(ApiReturnCode.MSG_LOGIN_URL_ERROR);
            return;
        }
        // The query string is built exactly as in getImage, on the calling thread.
        final StringBuilder sb = new StringBuilder(apiUrl);
        if (param != null && !param.isEmpty()) {
            if (apiUrl.contains("?")) {
                sb.append("&");
            } else {
                sb.append("?");
            }

            for (Map.Entry<String, String> kv : param.entrySet()) {
                sb.append(kv.getKey()).append("=").append(encode(kv.getValue())).append("&");
            }
            sb.delete(sb.length() - 1, sb.length());
        }
        new Thread(new Runnable() {
            public void run() {
                // Declared outside the try so the finally block can close it whether parsing
                // succeeds or throws.
                InputStream in = null;
                try {
                    URL url = new URL(sb.toString());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setDoInput(true);
                    connection.setDefaultUseCaches(false);
                    connection.setRequestMethod("GET");
                    connection.connect();

                    // HTTP status and envelope code are checked separately. This first check is on
                    // the HTTP status, and anything other than 200 sends no message.
                    if (connection.getResponseCode() == 200) {
                        in = connection.getInputStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] b = new byte[1024];

                        // 取得信息
                        for (int len = in.read(b, 0, 1024); len != -1; len = in
                                .read(b, 0, 1024)) {
                            // The bytes are decoded once at the end, so a multibyte character
                            // split across two 1024-byte reads stays whole.
                            body.write(b, 0, len);
                        }
                        // The whole body is decoded as UTF-8 in one step after all bytes are
                        // collected.
                        String result = body.toString("UTF-8");
                        Log.d("TANG_DEBUG_INFO", "get url:" + sb.toString() + " result:" + result);
                        // The body must be a JSON object with both "code" and "msg". If either is
                        // missing, a JSONException is thrown and only printed, so the handler
                        // hears nothing.
                        JSONObject json = new JSONObject(result);
                        // This is the server's own result code inside the JSON. It is unrelated to
                        // the HTTP status already checked.
                        int code = json.getInt("code");
                        String msg = json.getString("msg");

                        // 发送给主线程
                        Message message = handler.obtainMessage();
                        // 请求成功
                        if (code == 200) {
                            // Routing uses exact equality with the URL the caller passed, before
                            // the query was appended. A caller must pass the Api constant
                            // unchanged for its branch to match.
                            if (apiUrl.equals(Api.CUSTOMER_LIST)) {
                                // "data" must be an array here. If any element lacks one of the
                                // five keys read below, getString throws, and the whole reply is
                                // dropped through the JSONException catch.
                                JSONArray cs = json.getJSONArray("data");
                                int len = cs.length();

                                List<Map<String, String>> csInfo = new ArrayList<Map<String, String>>();
                                for (int i = 0; i < len; ++i) {
                                    JSONObject singleCS = cs.getJSONObject(i);
                                    Map<String, String> map = new HashMap<String, String>();
                                    // Android's org.json getString coerces numbers and booleans to
                                    // their text form, so each map value is a String even when the
                                    // server sends a number.
                                    map.put("iconUrl", singleCS.getString("iconUrl"));
                                    map.put("qq", singleCS.getString("qq"));
                                    map.put("nickname", singleCS.getString("nickname"));
                                    map.put("toolType", singleCS.getString("toolType"));
                                    map.put("badNum", singleCS.getString("badNum"));
                                    // Each element becomes one map in a list kept in the server's
                                    // array order, and that list is sent as obj.
                                    csInfo.add(map);
                                }
                                message.what = ApiReturnCode.GET_CS_DATA_SUCCESS;
                                message.obj = csInfo;
                            } else if (apiUrl.equals(Api.FCM_API)) {
                                String data = json.getString("data");
                                message.what = ApiReturnCode.ST_FCM_SUCCESS;
                                message.obj = data;
                            }
                        } else {
                            // Any envelope code other than 200 maps to MSG_FAILURE, and the
                            // server's msg text is the payload.
                            message.what = ApiReturnCode.MSG_FAILURE;
                            message.obj = msg;
                        }
                        // At most one message is sent per reply, and only after every field has
                        // parsed.
                        handler.sendMessage(message);
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Sends a form-encoded POST on a new thread and turns the reply envelope into one handler
     * message. The success code and the payload shape are picked by which Api constant apiUrl
     * equals. Envelope code 401 gives MSG_NO_AUTH, and other non-200 codes give MSG_FAILURE with
     * msg. Each exception type reports its own code, and a non-200 HTTP status sends nothing.
     */
    public static void post(final Map<String, String> param, final String apiUrl, final Handler handler) {
        if (TextUtils.isEmpty(apiUrl)) {
            handler.sendEmptyMessage(ApiReturnCode.MSG_LOGIN_URL_ERROR);
            return;
        }
        // The empty-URL check above runs before this, so a missing URL is reported synchronously
        // and no thread is created.
        new Thread(new Runnable() {
            public void run() {
                // The body is built on the worker thread from param as it is at that moment, each
                // value form-encoded in UTF-8. A null or empty map posts an empty body.
                StringBuilder paramString = new StringBuilder();
                if (param != null && !param.isEmpty()) {
                    for (Map.Entry<String, String> kv : param.entrySet()) {
                        // Example: {user="a", pwd="b&c"} builds "user=a&pwd=b%26c&", and the
                        // delete below trims the trailing "&". Encoding the values keeps a "&"
                        // inside a value from splitting a pair.
                        paramString.append(kv.getKey()).append("=").append(encode(kv.getValue())).append("&");
                    }
                    paramString.delete(paramString.length() - 1, paramString.length());
                }
                InputStream in = null;
                try {
                    // Unlike get, the URL is used as given; every parameter travels in the body.
                    URL url = new URL(apiUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setDoInput(true);
                    // Required before getOutputStream; without it, writing the body throws.
                    connection.setDoOutput(true);
                    connection.setDefaultUseCaches(false);
                    connection.setRequestMethod("POST");

                    // getOutputStream opens the connection itself, so this method needs no
                    // separate connect call.
                    DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
                    // getBytes() uses the platform default charset. Encoded values are plain ASCII
                    // by then; only the raw keys depend on that charset.
                    outStream.write(paramString.toString().getBytes());
                    outStream.flush();
                    // Closing the stream finishes the request body. Only after that does
                    // getResponseCode wait for the reply.
                    outStream.close();

                    if (connection.getResponseCode() == 200) {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        in = connection.getInputStream();
                        byte[] b = new byte[1024];

                        // 取得信息
                        for (int len = in.read(b, 0, 1024); len != -1; len = in
                                .read(b, 0, 1024)) {
                            body.write(b, 0, len);
                        }
                        String result = body.toString("UTF-8");
                        // Only the URL is logged here. The body and parameters are not logged.
                        Log.d("TANG_DEBUG_INFO", "url:" + apiUrl);
                        JSONObject json = new JSONObject(result);
                        int code = json.getInt("code");
                        String msg = json.getString("msg");

                        // 发送给主线程
                        Message message = handler.obtainMessage();
                        // 请求成功
                        if (code == 200) {
                            // Six sign-in style endpoints share one UserBean parse. A reply to any
                            // of them ends as MSG_LOGIN_SUCCESS with the bean as obj.
                            if (apiUrl.equals(Api.LOGIN_URL)
                                    || apiUrl.equals(Api.TOKEN_LOGIN_URL)
                                    || apiUrl.equals(Api.MOBILE_LOGIN_URL)
                                    || apiUrl.equals(Api.MOBILE_REGISTER_URL)
                                    || apiUrl.equals(Api.TRY_URL)
                                    || apiUrl.equals(Api.BIND_URL)) {
                                // getString coerces a nested object to its JSON text, and the next
                                // line parses it again. So "data" may be either an object or a
                                // string holding JSON.
                                String data = json.getString("data");
                                JSONObject dataJsonObj = new JSONObject(data);
                                UserBean userBean = new UserBean();
                                // All fourteen keys below are required. One missing key throws a
                                // JSONException, and the handler gets MSG_JSON_EXCEPTION instead
                                // of a partly filled bean.
                                userBean.setOpenId(dataJsonObj.getString("openId"));
                                userBean.setUserName(dataJsonObj.getString("userName"));
                                userBean.setNickname(dataJsonObj.getString("nickname"));
                                userBean.setMobile(dataJsonObj.getString("mobile"));
                                userBean.setSessionId(dataJsonObj.getString("sessionId"));
                                userBean.setAccessToken(dataJsonObj.getString("accessToken"));
                                userBean.setRefreshToken(dataJsonObj.getString("refreshToken"));
                                userBean.setRealName(dataJsonObj.getString("realName"));
                                userBean.setCardId(dataJsonObj.getString("cardId"));
                                userBean.setAge(dataJsonObj.getString("age"));
                                userBean.setMyKeFuId(dataJsonObj.getString("myKeFuId"));
                                userBean.setXhFather(dataJsonObj.getString("xhFather"));
                                userBean.setPi(dataJsonObj.getString("pi"));
                                userBean.setAvatar(dataJsonObj.getString("avatar"));
                                message.what = ApiReturnCode.MSG_LOGIN_SUCCESS;
                                message.obj = userBean;
                            } else if (apiUrl.equals(Api.UPLOAD_ROLE_INFO)) {
                                String data = json.getString("data");
                                message.what = ApiReturnCode.UPLOAD_USER_INFO_SUCCESS;
                                message.obj = data;
                            } else if (apiUrl.equals(Api.FIND_PWD_BY_PHONE) || apiUrl.equals(Api.FIND_PWD_BY_CARD)) {
                                String data = json.getString("data");
                                message.what = ApiReturnCode.FIND_PWD_SUCCESS;
                                JSONObject dataObj = new JSONObject(data);
                                Bundle bundle = new Bundle();
                                bundle.putString("st_userId", dataObj.getString("userId"));
                                bundle.putString("st_sessionId", dataObj.getString("sessionId"));
                                message.setData(bundle);
                            } else if (apiUrl.equals(Api.GAME_CHECK_VERSION)) {
                                String data = json.getString("data");
                                message.what = ApiReturnCode.APP_NEED_UPDATE;
                                JSONObject dataObj = new JSONObject(data);
                                Bundle bundle = new Bundle();
                                bundle.putString("update_title", dataObj.getString("title"));
                                bundle.putString("update_contents", dataObj.getString("contents"));
                                bundle.putString("update_url", dataObj.getString("apkDownloadUrl"));
                                // getInt accepts a number or a numeric string. A non-numeric value
                                // throws, and the reply becomes MSG_JSON_EXCEPTION.
                                bundle.putInt("update_is_force", dataObj.getInt("force"));
                                message.setData(bundle);
                            } else if (apiUrl.equals(Api.GET_TANG_COIN_DATA)) {
                                String data = json.getString("data");
                                message.what = ApiReturnCode.GET_TANG_COIN_SUCCESS;
                                JSONObject dataObj = new JSONObject(data);
                                Bundle bundle = new Bundle();
                                bundle.putString("tang_coin", dataObj.getString("tangcoinNum"));
                                bundle.putString("bind_tang_coin", dataObj.getString("btangcoinNum"));
                                message.setData(bundle);
                            } else if (apiUrl.equals(Api.GET_GIFT_DATA)) {
                                JSONArray giftData = json.getJSONArray("data");
                                int len = giftData.length();
                                List<Map<String, String>> giftInfo = new ArrayList<Map<String, String>>();
                                for (int i = 0; i < len; ++i) {
                                    JSONObject singleGiftObj = giftData.getJSONObject(i);
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("content", singleGiftObj.getString("content"));
                                    map.put("name", singleGiftObj.getString("name"));
                                    map.put("usage", singleGiftObj.getString("usage"));
                                    map.put("total", singleGiftObj.getString("total"));
                                    map.put("left", singleGiftObj.getString("left"));
                                    map.put("id", singleGiftObj.getString("id"));
                                    giftInfo.add(map);
                                }
                                message.what = ApiReturnCode.GET_GIFT_DATA_SUCCESS;
                                message.obj = giftInfo;
                            } else if (apiUrl.equals(Api.GET_KAI_FU_DATA)) {
                                JSONObject gameResult = json.getJSONObject("data");
                                JSONArray openedZoneData = gameResult.getJSONArray("open");
                                JSONArray newZoneData = gameResult.getJSONArray("new");
                                // Declared as ArrayList rather than List because
                                // Bundle.putSerializable needs a Serializable type. ArrayList and
                                // HashMap both are.
                                ArrayList<Map<String, String>> openedZoneInfo = new ArrayList<Map<String, String>>();
                                ArrayList<Map<String, String>> newZoneInfo = new ArrayList<Map<String, String>>();
                                for (int i = 0; i < openedZoneData.length(); ++i) {
                                    JSONObject singleOpenedZoneData = openedZoneData.getJSONObject(i);
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("opendate", singleOpenedZoneData.getString("opendate"));
                                    map.put("opentime", singleOpenedZoneData.getString("opentime"));
                                    map.put("id", singleOpenedZoneData.getString("id"));
                                    openedZoneInfo.add(map);
                                }
                                for (int i = 0; i < newZoneData.length(); ++i) {
                                    JSONObject singleNewZoneData = newZoneData.getJSONObject(i);
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("opendate", singleNewZoneData.getString("opendate"));
                                    map.put("opentime", singleNewZoneData.getString("opentime"));
                                    map.put("id", singleNewZoneData.getString("id"));
                                    newZoneInfo.add(map);
                                }
                                message.what = ApiReturnCode.GET_KAI_FU_SUCCESS;
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("opened_zone", openedZoneInfo);
                                bundle.putSerializable("new_zone", newZoneInfo);
                                message.setData(bundle);
                            } else if (apiUrl.equals(Api.GET_GIFT_CODE)) {
                                JSONObject codeData = json.getJSONObject("data");
                                message.what = ApiReturnCode.GET_GIFT_CODE_SUCCESS;
                                Bundle bundle = new Bundle();
                                bundle.putString("gift_code", codeData.getString("card"));
                                bundle.putString("gift_how_to", codeData.getString("note"));
                                message.setData(bundle);
                            } else if (apiUrl.equals(Api.GET_NEWS_DATA)) {
                                JSONArray newsData = json.getJSONArray("data");
                                int len = newsData.length();
                                List<Map<String, String>> newsInfo = new ArrayList<Map<String, String>>();
                                for (int i = 0; i < len; ++i) {
                                    JSONObject singleNewsObj = newsData.getJSONObject(i);
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("title", singleNewsObj.getString("title"));
                                    map.put("time", singleNewsObj.getString("time"));
                                    map.put("id", singleNewsObj.getString("id"));
                                    newsInfo.add(map);
                                }
                                message.what = ApiReturnCode.GET_NEWS_DATA_SUCCESS;
                                message.obj = newsInfo;
                            } else if (apiUrl.equals(Api.GET_ARTICLE_DETAIL)) {
                                String data = json.getString("data");
                                message.what = ApiReturnCode.GET_ARTICLE_SUCCESS;
                                JSONObject dataObj = new JSONObject(data);
                                Bundle bundle = new Bundle();
                                bundle.putString("article_title", dataObj.getString("title"));
                                bundle.putString("article_date", dataObj.getString("addtime"));
                                bundle.putString("article_content", dataObj.getString("content"));
                                message.setData(bundle);
                            } else if (apiUrl.equals(Api.GET_GAME_DATA)) {
                                JSONObject gameResult = json.getJSONObject("data");
                                JSONArray hotGameData = gameResult.getJSONArray("hot");
                                JSONArray newGameData = gameResult.getJSONArray("new");
                                ArrayList<Map<String, String>> hotGameInfo = new ArrayList<Map<String, String>>();
                                ArrayList<Map<String, String>> newGameInfo = new ArrayList<Map<String, String>>();
                                for (int i = 0; i < hotGameData.length(); ++i) {
                                    JSONObject singleHotGameData = hotGameData.getJSONObject(i);
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("name", singleHotGameData.getString("name"));
                                    map.put("icon", singleHotGameData.getString("icon"));
                                    map.put("content", singleHotGameData.getString("content"));
                                    map.put("id", singleHotGameData.getString("game_id"));
                                    map.put("type", singleHotGameData.getString("type"));
                                    map.put("url", singleHotGameData.getString("link_startgame"));
                                    map.put("packageName", singleHotGameData.getString("packageName"));
                                    hotGameInfo.add(map);
                                }
                                for (int i = 0; i < newGameData.length(); ++i) {
                                    JSONObject singleNewGameData = newGameData.getJSONObject(i);
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("name", singleNewGameData.getString("name"));
                                    map.put("icon", singleNewGameData.getString("icon"));
                                    map.put("content", singleNewGameData.getString("content"));
                                    map.put("id", singleNewGameData.getString("game_id"));
                                    map.put("type", singleNewGameData.getString("type"));
                                    map.put("url", singleNewGameData.getString("link_startgame"));
                                    map.put("packageName", singleNewGameData.getString("packageName"));
                                    newGameInfo.add(map);
                                }
                                message.what = ApiReturnCode.GET_GAME_DATA_SUCCESS;
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("new_game", newGameInfo);
                                bundle.putSerializable("hot_game", hotGameInfo);
                                message.setData(bundle);
                            } else if (apiUrl.equals(Api.XH_LIST) || apiUrl.equals(Api.PL_XH)) {
                                JSONObject xhResult = json.getJSONObject("data");
                                JSONArray xhListData = xhResult.getJSONArray("XHListData");
                                String xhFather = xhResult.getString("xh_father");
                                String currentUser = xhResult.getString("currentuser");
                                ArrayList<Map<String, String>> xhInfo = new ArrayList<Map<String, String>>();
                                for (int i = 0; i < xhListData.length(); ++i) {
                                    JSONObject singleXhData = xhListData.getJSONObject(i);
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("username", singleXhData.getString("username"));
                                    // The server's lower-case "userid" and "openid" are stored
                                    // under the camel-case keys userId and openId.
                                    map.put("userId", singleXhData.getString("userid"));
                                    map.put("openId", singleXhData.getString("openid"));
                                    xhInfo.add(map);
                                }
                                message.what = ApiReturnCode.GET_XH_DATA_SUCCESS;
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("st_xh_list_data", xhInfo);
                                bundle.putString("st_xh_father", xhFather);
                                bundle.putString("st_xh_current", currentUser);
                                message.setData(bundle);
                            } else if (apiUrl.equals(Api.CHANGE_ACCOUNT)) {
                                JSONObject dataJsonObj = json.getJSONObject("data");
                                UserBean userBean = new UserBean();
                                userBean.setOpenId(dataJsonObj.getString("openId"));
                                userBean.setUserName(dataJsonObj.getString("userName"));
                                userBean.setNickname(dataJsonObj.getString("nickname"));
                                userBean.setMobile(dataJsonObj.getString("mobile"));
                                userBean.setSessionId(dataJsonObj.getString("sessionId"));
                                userBean.setAccessToken(dataJsonObj.getString("accessToken"));
                                userBean.setRefreshToken(dataJsonObj.getString("refreshToken"));
                                userBean.setRealName(dataJsonObj.getString("realName"));
                                userBean.setCardId(dataJsonObj.getString("cardId"));
                                userBean.setAge(dataJsonObj.getString("age"));
                                userBean.setMyKeFuId(dataJsonObj.getString("myKeFuId"));
                                userBean.setXhFather(dataJsonObj.getString("xhFather"));
                                userBean.setPi(dataJsonObj.getString("pi"));
                                userBean.setAvatar(dataJsonObj.getString("avatar"));
                                message.what = ApiReturnCode.CHANGE_ACCOUNT_SUCCESS;
                                message.obj = userBean;
                            } else if (apiUrl.equals(Api.GET_COUPON_DATA)) {
                                JSONArray couponData = json.getJSONArray("data");
                                int len = couponData.length();
                                List<Map<String, String>> couponInfo = new ArrayList<Map<String, String>>();
                                for (int i = 0; i < len; ++i) {
                                    JSONObject singleCouponData = couponData.getJSONObject(i);
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("iconUrl", singleCouponData.getString("iconUrl"));
                                    map.put("gameid", singleCouponData.getString("gameid"));
                                    map.put("gameName", singleCouponData.getString("gameName"));
                                    map.put("minPay", singleCouponData.getString("minPay"));
                                    map.put("sId", singleCouponData.getString("sId"));
                                    map.put("type", singleCouponData.getString("type"));
                                    map.put("vip", singleCouponData.getString("vip"));
                                    map.put("timeline", singleCouponData.getString("timeline"));
                                    map.put("title", singleCouponData.getString("title"));
                                    map.put("id", singleCouponData.getString("id"));
                                    couponInfo.add(map);
                                }
                                message.what = ApiReturnCode.GET_COUPON_DATA_SUCCESS;
                                message.obj = couponInfo;
                            } else if (apiUrl.equals(Api.GET_COUPON_CODE)) {
                                JSONObject couponData = json.getJSONObject("data");
                                message.what = ApiReturnCode.GET_COUPON_CODE_SUCCESS;
                                Bundle bundle = new Bundle();
                                bundle.putString("st_coupon_code", couponData.getString("code"));
                                bundle.putString("st_coupon_type", couponData.getString("rebateType"));
                                bundle.putString("st_coupon_title", couponData.getString("title"));
                                bundle.putString("st_coupon_expire_time", couponData.getString("expireTime"));
                                bundle.putString("st_coupon_game_name", couponData.getString("gamename"));
                                bundle.putString("st_coupon_vip", couponData.getString("minVip"));
                                bundle.putString("st_coupon_min_pay", couponData.getString("minPay"));
                                bundle.putString("st_coupon_rebate_percent", couponData.getString("rebatePercent"));
                                message.setData(bundle);
                            } else if (apiUrl.equals(Api.BEHAVIOR_REPORT)) {
                                String data = json.getString("data");
                                message.what = ApiReturnCode.FCM_UPLOAD_SUCCESS;
                                message.obj = data;
                            } else {
                                String data = json.getString("data");
                                message.what = ApiReturnCode.MSG_SUCCESS;
                                message.obj = data;
                            }
                        } else if (code == 401) {
                            message.what = ApiReturnCode.MSG_NO_AUTH;
                            message.obj = msg;
                        } else {
                            message.what = ApiReturnCode.MSG_FAILURE;
                            message.obj = msg;
                        }
                        // The message is sent before logging, so the log line comes after delivery
                        // has been queued.
                        handler.sendMessage(message);
                        Log.d("TANG_DEBUG_INFO", "result code: " + code);
                    }

                } catch (MalformedURLException e) {
                    handler.sendEmptyMessage(ApiReturnCode.MSG_MalformedURL_EXCEPTION);
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    handler.sendEmptyMessage(ApiReturnCode.MSG_Protocol_EXCEPTION);
                    e.printStackTrace();
                } catch (IOException e) {
                    handler.sendEmptyMessage(ApiReturnCode.MSG_IO_EXCEPTION);
                    e.printStackTrace();
                } catch (JSONException e) {
                    handler.sendEmptyMessage(ApiReturnCode.MSG_JSON_EXCEPTION);
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Runs uploadFile on a new thread, so the caller returns at once and the outcome reaches the
     * handler later.
     */
    public static void uploadImageFile(final File file, final String apiUrl, final Handler handler) {
        new Thread(new Runnable() {
            public void run() {
                uploadFile(file, apiUrl, handler);
            }
        }).start();
    }

    /**
     * Uploads one file as a single multipart/form-data part and blocks the calling thread until
     * the reply is read; uploadImageFile is its threaded wrapper. A 200 reply sends MSG_SUCCESS
     * with the reply text. Malformed URLs and I/O errors send their own exception codes.
     */
    public static void uploadFile(File file, String apiUrl, Handler handler) {
        HttpURLConnection connection = null;
        try {
            // A random UUID gives a fresh 36-character boundary for each upload. The same value is
            // used in the header and in every delimiter of the body.
            String BOUNDARY = UUID.randomUUID().toString();
            URL url = new URL(apiUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);//允许输入流
            connection.setDoOutput(true);//允许输出流
            connection.setRequestMethod("POST");  //请求方式
            connection.setUseCaches(false);  //不允许使用缓存
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setRequestProperty("Charset", "UTF-8");  //设置编码
            connection.setRequestProperty("Connection", "Keep-Alive");
            // The boundary announced here must match the "--" delimiters written into the body, or
            // the server cannot split the parts.
            connection.setRequestProperty("Content-Type", "multipart/form-data" + ";boundary=" + BOUNDARY);

            // A null file writes no body and sends no message. The finally block still
            // disconnects.
            if (file != null) {
                // 当文件不为空时执行上传
                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                StringBuffer sb = new StringBuffer();
                // Each part opens with "--" plus the boundary. The closing marker below uses the
                // same prefix and adds "--" after it.
                sb.append("--").append(BOUNDARY).append("\r\n");
                // The part's field name is "filename", and the file's own name is inserted as
                // given between quotes.
                sb.append("Content-Disposition:formData;name=\"filename\";filename=\"" + file.getName() + "\"" + "\r\n");

                // 这里配置的Content-type很重要的 ，用于服务器端辨别文件的类型
                sb.append("Content-Type:application/octet-stream;charset=UTF-8")
                        .append("\r\n");
                // The empty line ends the part headers. The raw file bytes start right after it.
                sb.append("\r\n");

                dos.write(sb.toString().getBytes());
                // The file is streamed in 1024-byte chunks, so its size is not limited by memory.
                InputStream is = new FileInputStream(file);
                byte[] bytes = new byte[1024];
                int len = 0;
                while ((len = is.read(bytes)) != -1) {
                    dos.write(bytes, 0, len);
                }
                is.close();
                // This CRLF ends the file data. The closing delimiter must start on its own line.
                dos.write("\r\n".getBytes());

                // Example: with boundary "B" this writes "--B--\r\n", which tells the server no
                // parts follow.
                byte[] endData = ("--" + BOUNDARY + "--\r\n").getBytes();
                dos.write(endData);
                dos.flush();

                // getOutputStream above already connected, and connect() has no effect on an open
                // connection.
                connection.connect();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // getInputStream throws IOException on an error status. So the failure branch
                // below is only reached for non-error codes other than 200, and an error status
                // reaches the handler from the catch.
                InputStream in = connection.getInputStream();
                byte[] b = new byte[1024];

                // 取得信息
                for (int len2 = in.read(b, 0, 1024); len2 != -1; len2 = in
                        .read(b, 0, 1024)) {
                    body.write(b, 0, len2);
                }
                // The reply body goes to the handler as obj: MSG_SUCCESS for 200, MSG_FAILURE
                // otherwise.
                int code = connection.getResponseCode();
                // The reply bytes are decoded as UTF-8 for both the success and failure messages.
                String reply = body.toString("UTF-8");
                if (code == 200) {
                    Log.d("TANG_DEBUG_INFO", "uploadFile: success" + reply);
                    handler.sendMessage(handler.obtainMessage(ApiReturnCode.MSG_SUCCESS, reply));
                } else {
                    Log.d("TANG_DEBUG_INFO", "uploadFile: fail" + reply);
                    handler.sendMessage(handler.obtainMessage(ApiReturnCode.MSG_FAILURE, reply));
                }
            }

        } catch (MalformedURLException e) {
            handler.sendEmptyMessage(ApiReturnCode.MSG_MalformedURL_EXCEPTION);
            e.printStackTrace();
        } catch (IOException e) {
            handler.sendEmptyMessage(ApiReturnCode.MSG_IO_EXCEPTION);
            e.printStackTrace();
        } finally {
            // Disconnecting in finally releases the connection on every path, including a null
            // file and a thrown exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A form or query value, encoded as UTF-8 application/x-www-form-urlencoded; null is sent as "null". */
    public static String encode(String value) {
        try {
            // Example: "a b&c" becomes "a+b%26c" and "é" becomes "%C3%A9". Spaces become "+"
            // rather than "%20", as form encoding requires.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this cannot happen in practice. It is
            // rethrown unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts a DownLoadThread with the file, handler and URL, and returns right away. Note that
     * the handler comes before the URL here, unlike the other methods.
     */
    public static void downloadFile(File f, Handler handler, String apiUrl) {
        new DownLoadThread(f, handler, apiUrl).start();
    }

}
