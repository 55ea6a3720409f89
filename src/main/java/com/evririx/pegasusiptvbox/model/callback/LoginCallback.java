/*
 * Gson model of the login answer. @SerializedName maps the JSON's snake_case keys onto the fields,
 * and a key missing from the JSON leaves its field at null, or at 0 for auth. An instance made
 * with new LoginCallback() has no userInfo or serverInfo, which LoginApi uses for a server that
 * gave no answer. Numbers such as ports and connection counts arrive as strings.
 */
package com.evririx.pegasusiptvbox.model.callback;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The IPTV server's answer to a login.
 */
public class LoginCallback {

    /**
     * ServerStandIn's answer to wrong credentials, {"user_info":{"auth":0}}, gives a UserInfo with
     * auth 0 and every other field null.
     */
    @SerializedName("user_info")
    private UserInfo userInfo;

    @SerializedName("server_info")
    private ServerInfo serverInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public static class UserInfo {

        /**
         * ServerStandIn sends 1 when username and password match and 0 when they don't.
         */
        private int auth;
        /**
         * Text as the server sends it, such as "Active" or "Expired" from ServerStandIn.
         */
        private String status;
        private String username;
        private String password;
        @SerializedName("exp_date")
        private String expDate;
        @SerializedName("is_trial")
        private String isTrial;
        @SerializedName("active_cons")
        private String activeCons;
        @SerializedName("created_at")
        private String createdAt;
        @SerializedName("max_connections")
        private String maxConnections;
        @SerializedName("allowed_output_formats")
        private List<String> allowedOutputFormats;

        public int getAuth() {
            return auth;
        }

        public String getStatus() {
            return status;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public String getExpDate() {
            return expDate;
        }

        public String getIsTrial() {
            return isTrial;
        }

        public String getActiveCons() {
            return activeCons;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getMaxConnections() {
            return maxConnections;
        }

        public List<String> getAllowedOutputFormats() {
            return allowedOutputFormats;
        }
    }

    public static class ServerInfo {

        private String url;
        /**
         * A string; ServerStandIn sends its own port here, and after a login the test expects
         * "localhost:" plus this port to be stored as the server.
         */
        private String port;
        @SerializedName("https_port")
        private String httpsPort;
        @SerializedName("server_protocol")
        private String serverProtocol;
        @SerializedName("rtmp_port")
        private String rtmpPort;
        private String timezone;

        public String getUrl() {
            return url;
        }

        public String getPort() {
            return port;
        }

        public String getHttpsPort() {
            return httpsPort;
        }

        public String getServerProtocol() {
            return serverProtocol;
        }

        public String getRtmpPort() {
            return rtmpPort;
        }

        public String getTimezone() {
            return timezone;
        }
    }
}
