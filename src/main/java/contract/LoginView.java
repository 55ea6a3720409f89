/*
 * Callbacks that a login screen implements. LoginApi calls only onDnsResponse, onLoginResponse,
 * onLoginResult and onConnectionFailed, always on the main thread. onDnsResponse and
 * onLoginResponse may receive null for a non-2xx answer.
 */
package contract;

import com.evririx.pegasusiptvbox.model.SbpCombinedResponse.ClientBaseDnsRequest;
import com.evririx.pegasusiptvbox.model.callback.LoginCallback;

import java.util.ArrayList;

/**
 * What a screen that logs in is told by the servers.
 */
public interface LoginView {

    void onPortalMessage(String message);

    void onPortalListReceived(ArrayList<String> portalUrls, String selectedPortal);

    void onServerListReceived(ArrayList<String> portalList, String apiKey);

    void hideProgressDialog();

    void showError(String error);

    void showStatus(String status);

    void onConnectionFailed();

    void onLoginResponse(LoginCallback loginCallback, String tag);

    void onDnsResponse(ClientBaseDnsRequest clientBaseDnsRequest);

    /**
     * servers is the list given to validateLoginWithServers, passed back unchanged.
     */
    void onLoginResult(LoginCallback loginCallback, String tag, ArrayList<String> servers);
}
