/*
 * Wraps OkHttp for calls that return JSON, parsed with fastjson. One shared client has 20 second
 * timeouts, no retry on connection failure, and an interceptor that can redirect every request.
 * post and the GET helpers send the token from LoginHistoryService on that client; the GET helpers
 * retry failed attempts with sleeps. postAsForm sends a multipart form on a fresh default client.
 * checkResult is a separate step that rejects a parsed reply whose resultCode is not 200.
 */
package com.obvavel.deerprinter.util;

import com.alibaba.fastjson.JSONObject;
import com.obvavel.deerprinter.model.LoginHistory;
import com.obvavel.deerprinter.service.LoginHistoryService;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtil {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpClient client;

    static {
        client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                // Sends each request to the scheme, host and port of system property deerprinter.server, if set
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // The property is read on every request, so a change takes effect on the
                        // next call. A value that HttpUrl.parse rejects leaves the request
                        // unchanged, and only scheme, host and port are replaced; the path and
                        // query stay as they were.
                        String server = System.getProperty("deerprinter.server");
                        HttpUrl to = server == null ? null : HttpUrl.parse(server);
                        return chain.proceed(to == null ? request : request.newBuilder()
                                .url(request.url().newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build()).build());
                    }
                })
                .build();
    }

    public static OkHttpClient getClient() {
        return client;
    }


    /**
     * Null values are left out and other values are sent through toString. The client is built
     * here without the shared interceptor or timeouts, so the server property does not apply and
     * no token header is sent.
     */
    public static JSONObject postAsForm(String url, JSONObject param) throws Exception {
        OkHttpClient client = new OkHttpClient().newBuilder().build();
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> entry : param.getInnerMap().entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            builder.addFormDataPart(entry.getKey(), entry.getValue().toString());
        }
        MultipartBody body = builder.build();
        Request request = new Request.Builder()
                .url(url)
                .method("POST", body)
                .build();
        Response response = client.newCall(request).execute();
        // Any status other than 200, including other 2xx codes, closes the response and throws; a
        // 200 body is read fully before the response is closed.
        if (response.code() != 200) {
            response.close();
            throw new Exception("网络错误");
        }
        JSONObject json = JSONObject.parseObject(response.body().string());
        response.close();
        return json;
    }

    public static JSONObject post(String url, JSONObject json) throws Exception {
        RequestBody body = RequestBody.create(JSON, json.toString());

        // With no stored login the token header is sent as an empty string.
        LoginHistory loginInfo = LoginHistoryService.getLoginInfo();
        Request request = new Request.Builder()
                .addHeader("token", loginInfo == null ? "" : loginInfo.getToken())
                .url(url)
                .post(body)
                .build();
        Response response = client.newCall(request).execute();
        if (response.code() != 200) {
            response.close();
            throw new Exception("网络错误");
        }
        JSONObject jsonObject = JSONObject.parseObject(response.body().string());
        response.close();
        return jsonObject;
    }

    /**
     * Makes at most maxCount attempts and sleeps 1 second after each failure, the last one
     * included, so maxCount 3 waits 3 seconds before rethrowing the last error. A maxCount of 0 or
     * less never matches the count, so it keeps retrying until an attempt succeeds.
     */
    public static JSONObject get(String url, int maxCount) throws Exception {
        int count = 0;
        while (true) {
            count++;
            try {
                return getProc(url);
            } catch (Exception e) {
                Thread.sleep(1000);
                if (count == maxCount) {
                    throw e;
                }
            }
        }
    }

    public static JSONObject get(String url) throws Exception {
        int count = 0;
        while (true) {
            count++;
            try {
                return getProc(url);
            } catch (Exception e) {
                // The delay grows with the attempt number: 1, 2, 3, 4, 5 seconds, 15 seconds in
                // all before the fifth failure is rethrown.
                Thread.sleep(count * 1000);
                if (count == 5) {
                    throw e;
                }
            }
        }
    }

    /**
     * One attempt, with no retry, made on the shared client and carrying the current token.
     */
    private static JSONObject getProc(String url) throws Exception {
        LoginHistory loginInfo = LoginHistoryService.getLoginInfo();
        Request request = new Request.Builder()
                .addHeader("token", loginInfo == null ? "" : loginInfo.getToken())
                .url(url)
                .build();
        Response response = client.newCall(request).execute();
        if (response.code() != 200) {
            response.close();
            throw new Exception("网络错误");
        }
        JSONObject jsonObject = JSONObject.parseObject(response.body().string());
        response.close();
        return jsonObject;
    }

    public static void checkResult(JSONObject jsonObject) throws Exception {
        // Comparing from Integer.valueOf(200) also treats a missing resultCode as a failure
        // instead of throwing on null; a missing resultMsg is reported as 未知.
        if (!Integer.valueOf(200).equals(jsonObject.getInteger("resultCode"))) {
            String resultMsg = jsonObject.getString("resultMsg");
            throw new Exception("网络错误:" + (resultMsg == null ? "未知" : resultMsg));
        }
    }
}
