package com.qz.nearby.api.request;

import android.text.TextUtils;

import com.google.gson.JsonParser;
import com.qz.nearby.api.NearbyApi;
import com.qz.nearby.api.NearbyClient;
import com.qz.nearby.api.exceptions.NearbyException;
import com.qz.nearby.api.responses.ResponseWrapper;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds and sends the HTTP requests of {@link NearbyClient} to http://{hostname}{path}.
 * Requests "with token" carry the user's OAuth 2.0 access token (signed by scribe, as the
 * access_token query parameter). A JSON answer is handed back in a {@link ResponseWrapper};
 * an answer with an HTTP error status throws {@link NearbyException}, and a failed connection
 * throws scribe's OAuthConnectionException.
 */
public class RequestBuilder {
    private final NearbyClient mClient;
    private final NearbyApi mApi = new NearbyApi();
    private OAuthService mService;
    private Token mToken;
    private String mHostname;

    public RequestBuilder(NearbyClient client) {
        mClient = client;
    }

    public void setConsumer(String key, String secret) {
        mService = new ServiceBuilder().provider(mApi).apiKey(key).apiSecret(secret).build();
    }

    /** An empty token clears it. */
    public void setToken(String token, String secret) {
        setToken(TextUtils.isEmpty(token) ? null : new Token(token, secret));
    }

    /** null clears the token. */
    public void setToken(Token token) {
        mToken = token;
    }

    /** host[:port], without scheme (the OAuth endpoint is built the same way by NearbyApi). */
    public void setHostname(String hostname) {
        mHostname = hostname;
        mApi.setHost(hostname);
    }

    /**
     * OAuth 2.0 password grant at NearbyApi's token endpoint, the client authenticated with HTTP
     * Basic. Returns the access token of the answer.
     */
    public Token postBasicAuth(String username, String password) {
        OAuthRequest request = new OAuthRequest(mApi.getAccessTokenVerb(),
                mApi.getAccessTokenEndpoint());
        request.setCharset("UTF-8");
        request.addHeader("Authorization", "Basic " + mApi.getBasicBase64());
        request.addBodyParameter("grant_type", "password");
        request.addBodyParameter("username", username);
        request.addBodyParameter("password", password);
        Response response = send(request);
        return mApi.getAccessTokenExtractor().extract(response.getBody());
    }

    public ResponseWrapper logout() {
        OAuthRequest request = request(Verb.POST, "/oauth/logout", null);
        sign(request);
        return wrap(send(request));
    }

    public ResponseWrapper demo(String path) {
        return getWithoutToken(path, null);
    }

    public ResponseWrapper get(String path, Map<String, ?> params) {
        OAuthRequest request = request(Verb.GET, path, params);
        sign(request);
        return wrap(send(request));
    }

    public ResponseWrapper getWithoutToken(String path, Map<String, ?> params) {
        return wrap(send(request(Verb.GET, path, params)));
    }

    /** Posts the JSON text as the body. */
    public ResponseWrapper post(String path, String json) {
        OAuthRequest request = jsonPost(path, json);
        sign(request);
        return wrap(send(request));
    }

    /** Posts the parameters as a form. */
    public ResponseWrapper post(String path, Map<String, String> params) {
        OAuthRequest request = request(Verb.POST, path, null);
        for (Map.Entry<String, String> param : params.entrySet()) {
            request.addBodyParameter(param.getKey(), param.getValue());
        }
        sign(request);
        return wrap(send(request));
    }

    /** Posts the JSON text with the session cookie (if any) instead of the token. */
    public ResponseWrapper postWithoutToken(String path, String json, String cookie) {
        OAuthRequest request = jsonPost(path, json);
        if (!TextUtils.isEmpty(cookie)) {
            request.addHeader("Cookie", cookie);
        }
        return wrap(send(request));
    }

    /**
     * GET without token. Returns the body, then the Set-Cookie header when the answer has one.
     */
    public List<String> rawGet(String path, Map<String, ?> params) {
        Response response = send(request(Verb.GET, path, params));
        List<String> result = new ArrayList<String>();
        result.add(response.getBody());
        for (Map.Entry<String, String> header : response.getHeaders().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                result.add(header.getValue());
                break;
            }
        }
        return result;
    }

    /** GET without token; the stream of the image bytes. */
    public InputStream getImage(String path, Map<String, ?> params) {
        return send(request(Verb.GET, path, params)).getStream();
    }

    private OAuthRequest request(Verb verb, String path, Map<String, ?> params) {
        OAuthRequest request = new OAuthRequest(verb, "http://" + mHostname + path);
        request.setCharset("UTF-8");
        if (params != null) {
            for (Map.Entry<String, ?> param : params.entrySet()) {
                request.addQuerystringParameter(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        return request;
    }

    private OAuthRequest jsonPost(String path, String json) {
        OAuthRequest request = request(Verb.POST, path, null);
        request.addHeader("Content-Type", "application/json; charset=UTF-8");
        request.addPayload(json);
        return request;
    }

    private void sign(OAuthRequest request) {
        if (mToken != null) {
            mService.signRequest(mToken, request);
        }
    }

    private static Response send(OAuthRequest request) {
        Response response = request.send();
        if (!response.isSuccessful()) {
            throw new NearbyException(response);
        }
        return response;
    }

    private ResponseWrapper wrap(Response response) {
        ResponseWrapper wrapper = new ResponseWrapper();
        wrapper.setResponse(JsonParser.parseString(response.getBody()));
        wrapper.setClient(mClient);
        return wrapper;
    }
}
