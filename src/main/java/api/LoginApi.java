/*
 * Sends two kinds of Retrofit request and reports each answer to a LoginView: a DNS list request
 * to the panel at AppConfig.portalUrl, and an account login to a server URL kept in shared
 * preferences. Every call is enqueued, so the methods return at once. The callback executor posts
 * to the main Looper, so each LoginView method runs on the main thread. requestDnsList reads
 * SessionHolder.requestCode when it is called, and both login methods read the stored server URL
 * when they are called, so both values must be in place before the call.
 */
package api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evririx.pegasusiptvbox.model.SbpCombinedResponse.ClientBaseDnsRequest;
import com.evririx.pegasusiptvbox.model.callback.LoginCallback;

import config.AppConfig;
import contract.LoginView;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;
import session.SessionHolder;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The calls of the login screens to the panel and to the IPTV servers.
 */
public class LoginApi {

    interface Service {
        /**
         * Resolved against AppConfig.portalUrl, which must end in a slash for Retrofit to accept
         * it as the base URL.
         */
        @GET("dns")
        Call<ClientBaseDnsRequest> requestDnsList(@Query("code") String requestCode, @Query("date") String date, @Query("hash") String hash);

        /**
         * An absolute URL passed here replaces the base URL, and a relative one is resolved
         * against the base.
         */
        @GET
        Call<LoginCallback> validateLogin(@Url String url, @Query("username") String username, @Query("password") String password);
    }

    private final Context context;
    private final LoginView loginView;
    private final Service service;

    public LoginApi(Context context, LoginView loginView) {
        this.context = context;
        this.loginView = loginView;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Built once per instance, so a later change to AppConfig.portalUrl only affects LoginApi
        // objects made after it.
        service = new Retrofit.Builder()
                .baseUrl(AppConfig.portalUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(Service.class);
    }

    public void requestDnsList(String date, String hash) {
        service.requestDnsList(SessionHolder.requestCode, date, hash).enqueue(new Callback<ClientBaseDnsRequest>() {
            @Override
            public void onResponse(Call<ClientBaseDnsRequest> call, Response<ClientBaseDnsRequest> response) {
                // For a non-2xx status the body is null, and that null goes to the view as it is;
                // only network or conversion errors reach onFailure.
                loginView.onDnsResponse(response.body());
            }

            @Override
            public void onFailure(Call<ClientBaseDnsRequest> call, Throwable t) {
                loginView.onConnectionFailed();
            }
        });
    }

    public void validateLogin(String username, String password) {
        loginCall(username, password).enqueue(new Callback<LoginCallback>() {
            @Override
            public void onResponse(Call<LoginCallback> call, Response<LoginCallback> response) {
                loginView.onLoginResponse(response.body(), "validateLogin");
            }

            @Override
            public void onFailure(Call<LoginCallback> call, Throwable t) {
                loginView.onConnectionFailed();
            }
        });
    }

    // An unreachable server answers with an empty LoginCallback, so that the next one is tried
    public void validateLoginWithServers(String username, String password, ArrayList<String> servers) throws IOException {
        loginCall(username, password).enqueue(new Callback<LoginCallback>() {
            @Override
            public void onResponse(Call<LoginCallback> call, Response<LoginCallback> response) {
                LoginCallback body = response.body();
                // A null body, as from a non-2xx status, is treated like no answer at all, and
                // servers goes back unchanged.
                loginView.onLoginResult(body != null ? body : new LoginCallback(), "validateLogin", servers);
            }

            @Override
            public void onFailure(Call<LoginCallback> call, Throwable t) {
                loginView.onLoginResult(new LoginCallback(), "validateLogin", servers);
            }
        });
    }

    // The account request to the server that the screen stored last
    private Call<LoginCallback> loginCall(String username, String password) {
        String serverUrl = context.getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE).getString(AppConfig.serverUrlKey, "");
        return service.validateLogin(serverUrl + "/player_api.php", username, password);
    }
}
