package com.drarevel.blinkup.retrofit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The set-up token API: a token is acquired for a plan, then its status is polled until the
 * device that was set up with it has joined.
 */
public interface AcquireToken {

    @POST("setup_tokens")
    Call<Token> acquire(@Body AcquireTokenRequest request);

    @GET("setup_tokens/{id}")
    Call<ResponseBody> status(@Path("id") String tokenId);

    class AcquireTokenRequest {
        public String plan_id;
    }
}
