/*
 * Builds one Retrofit client whose OkHttp stack pins certificates and adds Basic auth and
 * User-Agent headers to each network request, then offers two asynchronous calls through the
 * AcquireToken interface. Both call methods reuse the retrofit field set in the constructor and
 * hand their results to the caller's Callback.
 */
package com.drarevel.blinkup.retrofit;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class ImpOkHttpClient {

    private final Retrofit retrofit;

    public ImpOkHttpClient(String apiUrl, String apiKey) {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .certificatePinner(createCertificatePinner());

        try {
            // The key is the username with an empty password, so a key "abc" is encoded from
            // "abc:". NO_WRAP keeps the Base64 on one line, which a header value needs.
            final String authLineFull = "Basic " + Base64.encodeToString((apiKey + ":").getBytes("UTF-8"), Base64.NO_WRAP);

            // A network interceptor sees each request as it goes onto the wire, so redirects and
            // retries also carry these headers.
            okHttpClientBuilder.addNetworkInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    return chain.proceed(chain.request().newBuilder()
                            .addHeader("Authorization", authLineFull)
                            .addHeader("User-Agent", System.getProperty("http.agent") + " v6.3.2")
                            .build());
                }
            });
        } catch(UnsupportedEncodingException e) {
            // Without an encodable key no headers are added
        }

        // Retrofit rejects a malformed apiUrl here, and a base URL that has a path must end in a
        // slash.
        retrofit = new Retrofit.Builder()
                .baseUrl(apiUrl)
                .client(okHttpClientBuilder.build())
                .addConverterFactory(MoshiConverterFactory.create())
                .build();

    }

    public void acquireSetupToken(String planId, Callback<Token> callback) {
        // A fresh proxy is created on each call, but all of them share the same OkHttp client and
        // its pinning.
        AcquireToken acquireToken = retrofit.create(AcquireToken.class);
        AcquireToken.AcquireTokenRequest request = new AcquireToken.AcquireTokenRequest();
        request.plan_id = planId;
        Call<Token> call = acquireToken.acquire(request);
        call.enqueue(callback);
    }

    public void getTokenStatus(String tokenId, Callback<ResponseBody> callback) {
        AcquireToken acquireToken = retrofit.create(AcquireToken.class);
        Call<ResponseBody> call = acquireToken.status(tokenId);
        call.enqueue(callback);
    }

    /**
     * Each pin is added for both hosts, so a connection to either one succeeds only if its
     * certificate chain holds a public key whose hash matches a listed pin.
     */
    public static CertificatePinner createCertificatePinner() {
        String pins[] = new String[]{"sha256/h6801m+z8v3zbgkRHpq6L29Esgfzhj89C1SyUCOQmqU=",
                "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=",
                "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=",
                "sha256/f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=",
                "sha256/NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k=",
                "sha256/9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U=",
                "sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I="};

        CertificatePinner.Builder builder = new CertificatePinner.Builder();
        for (String pin : pins) {
            builder.add("api.vendor.example", pin);
            builder.add("api2.vendor.example", pin);
        }

        return builder.build();
    }
}
