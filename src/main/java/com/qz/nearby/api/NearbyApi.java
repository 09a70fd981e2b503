/*
 * Supplies the Scribe OAuth 2.0 settings for a host set at runtime, using one URL for both
 * authorization and token retrieval. setHost must be given a non-empty host before any URL is
 * asked for, or getAuthorizeUrl throws IllegalStateException. Tokens are requested with POST and
 * read from a JSON reply, and getBasicBase64 supplies the client credentials for the Basic
 * Authorization header.
 */
package com.qz.nearby.api;

import android.text.TextUtils;
import android.util.Base64;

import org.scribe.builder.api.DefaultApi20;
import org.scribe.extractors.AccessTokenExtractor;
import org.scribe.extractors.JsonTokenExtractor;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Verb;

/**
 * 服务器OAuth认证的类，目前授权与得到Token为同一个步骤。
 */
public class NearbyApi extends DefaultApi20 {
	private String mHost;
	
	public void setHost(String host) {
		mHost = host;
	}

	/**
	 * 因为现在授权与得到token为同一个步骤，所以条授权的链接地址与getAccessTokenEndpoint重复。
	 */
	public String getAuthorizeUrl() {
		if(TextUtils.isEmpty(mHost)) {
			throw new IllegalStateException("host is null");
		}
		return  "http://"+mHost+"/oauth/token";
	}

	/**
	 * 获取Token的方法
	 */
	@Override
	public Verb getAccessTokenVerb() {
		return Verb.POST;
	}
	
	/**
	 * 从返回的结果中提取可用的内容
	 */
	@Override
	public AccessTokenExtractor getAccessTokenExtractor() {
		return new JsonTokenExtractor();
	}

	/**
	 * 得到Token的链接
	 */
	@Override
	public String getAccessTokenEndpoint() {
		return getAuthorizeUrl();
	}

	/**
	 * 授权的链接
	 */
	@Override
	public String getAuthorizationUrl(OAuthConfig config) {
		return getAuthorizeUrl();
	}

	/** 客户端的密钥 */
	private static final String CLIENT = "YOUR_CLIENT_ID";
	private static final String SECRET = "YOUR_CLIENT_SECRET";

	/**
	 * 由客户端密钥生成的base64值，在获取Token的时候需要放在请求Header里面的Authorization字段。
	 */
	public String getBasicBase64() {
		String basic = CLIENT + ":" + SECRET;
		// NO_WRAP keeps the encoded credentials on one line with no trailing newline, so the value
		// fits in a header.
		return Base64.encodeToString(basic.getBytes(), Base64.NO_WRAP);
	}
}
