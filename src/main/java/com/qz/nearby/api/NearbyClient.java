package com.qz.nearby.api;

import android.text.TextUtils;

import com.qz.nearby.api.request.RequestBuilder;
import com.qz.nearby.api.types.Comments;
import com.qz.nearby.api.types.Pubsub;
import com.qz.nearby.api.types.Tag;
import com.qz.nearby.api.types.User;
import com.qz.nearby.api.types.VersionInfo;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.scribe.model.Token;

/**
 * NearbyClient提供了所有调用Nearby信息的API。该类所有的操作都是同步的。
 * <pre>
 * 1：调用basicAuth方法进行登录并设置Token
 * 2：或者调用setToken方法直接设置Token
 * </pre>
 */
public class NearbyClient {
	public static final String TAG = "NearbyApi";
	public static final boolean DEBUG = false;
	private RequestBuilder requestBuilder = new RequestBuilder(this);
	
	public NearbyClient() {
		
	}
	
	/** 
	 * Constructor to initialize the class with the required OAuth 2.0 client keys.
   *
   * @param consumerKey the public consumer key supplied to you when signing up for this
   *                   server.
   * @param consumerSecret the secret consumer key supplied to you when signing up for
   *                    this server.*/
	public NearbyClient(String consumerKey, String consumerSecret) {
		this();
		requestBuilder.setConsumer(consumerKey, consumerSecret);
	}

	/** 
	 * Constructor to initialize the class with the required OAuth 2.0 client keys.
   *
   * @param consumerKey the public consumer key supplied to you when signing up for this
   *                   server.
	 * @param consumerSecret the secret consumer key supplied to you when signing up for
	 *                    this server.
   * @param token  oauth auth token.
   * @param tokenSecret  oauth auth token secret.
   */
	public NearbyClient(String consumerKey, String consumerSecret, String token,
			String tokenSecret) {
		this(consumerKey, consumerSecret);
		setToken(token, tokenSecret);
	}

	/** 
	 * set user authorized token.
	 * 
   * @param token  oauth auth token.
   * @param tokenSecret  oauth auth token secret.
   */
	public void setToken(String token, String tokenSecret) {
	  requestBuilder.setToken(token, tokenSecret);
	}
	
	 /** 
	 * set user authorized token.
	 * 
   * @param auth  oauth auth token.
   */
	public void setToken(Token auth) {
		requestBuilder.setToken(auth);
	}
	
	/** login with username and password.
	 * 
	 * @param username username
	 * @param password password
	 * @return the access token.
	 */
	public Token basicAuth(String username, String password) {
		Token result = requestBuilder.postBasicAuth(username, password);
		setToken(result);
		return result;
	}
	
	/** 登出
	 * 
	 */
	public int logout() {
		return requestBuilder.logout().getCode();
	}
	
	public Pubsub demoPubsub() {
		return requestBuilder.demo("/data_pubsub").getPubsub();
	}
	
	public Comments demoComments() {
		return requestBuilder.demo("/data_comment").getComment();
	}
	
	public User demoProfile() {
		return requestBuilder.demo("/data_profile").getUser();
	}
	
	/**
	 * 设置连接服务器地址
	 */
	public boolean setHost(String host) {
		if(TextUtils.isEmpty(host)) {
			return false;
		} else {
			requestBuilder.setHostname(host);
			return true;
		}
	}
	
	/** 得到个人的活动
	 * 
	 * @param param 参数
	 * @return 活动列表
	 */
	public List<Pubsub> getMyPubsub(Map<String, ?> param) {
		return requestBuilder.get("/me/pubsubs", param).getPubsubs();
	}
	
	public List<Pubsub> getUserPubsub(long userServerId, Map<String, ?> param) {
		return requestBuilder.get("/pubsub/"+userServerId+"/pubsubs", param).getPubsubs();
		
	}

	/** 根据标签得到索引
	 * 
	 * @param param 参数
	 * @return 索引得到的活动
	 */
	public List<Pubsub> pubsubByTag(Map<String, ?> param) {
		return requestBuilder.get("/tag/pubsubs", param).getPubsubs();
	}
	
	/** 得到所有公开的活动
	 * 
	 * @param param 参数
	 * @return 公开的活动列表
	 */
	public List<Pubsub> pubsub(Map<String, ?> param) {
		return requestBuilder.get("/pubsub", param).getPubsubs();
	}
	
	/** 得到所有公开的活动
	 * 
	 * @return 公开的活动列表
	 */
	public List<Pubsub> pubsub() {
		return pubsub(null);
	}

	/**
	 * 根据id得到活动
	 * @param pubsubServerId 活动的id
	 * @return 返回活动
	 */
	public Pubsub pubsub(long pubsubServerId) {
		return requestBuilder.get("/pubsub/" + pubsubServerId, new HashMap<String, String>()).getPubsub();
	}

	/** 得到热门活动
	 * 
	 * @param localScope 当地的Scope
	 * @return 热门活动列表
	 */
	public List<Pubsub> hotPubsub(String localScope) {
		if (TextUtils.isEmpty(localScope)) {
			return null;
		}
		Map<String, String> param = new HashMap<String, String>();
		param.put("scope", localScope);
		return requestBuilder.get("/hot/pubsubs", param).getPubsubs();
	}
	
	/** 得到热门Tag
	 * 
	 * @param localScope 当地的Scope
	 * @return 热门Tag列表
	 */
	public List<Tag> hotTags(String localScope) {
		if (TextUtils.isEmpty(localScope)) {
			return null;
		}
		Map<String, String> param = new HashMap<String, String>();
		param.put("type", String.valueOf(1));
		param.put("scope", localScope);
		return requestBuilder.get("/hot/tags", param).getTags();
	}
	
	/** 搜索tag
	 * 
	 * @param tagName tag的名字
	 * @return tag的列表
	 */
	public List<Tag> searchTags(String tagName, String localScope) {
		if (TextUtils.isEmpty(localScope)) {
			return null;
		}
		Map<String, String> param = new HashMap<String, String>();
		param.put("category", "tag");
		param.put("name", tagName);
		param.put("scope", localScope);
		return requestBuilder.get("/search", param).getTags();
	}

	/**
	 * 根据条件获取评论
	 */
	public List<Comments> comments(Map<String, ?> params) {
		return requestBuilder.get("/comment", params).getComments();
	}
	
	public long postComments(String commentsJson) {
		return requestBuilder.post("/comment", commentsJson).getId();
	}
	
	public User user(Map<String, ?> params) {
		return requestBuilder.get("/profile", params).getUser();
	}
	
	public int postUser(String userJson) {
		return requestBuilder.post("/profile", userJson).getCode();
	}
	
	public long postPubsub(String pubsubJson) {
		return requestBuilder.post("/pubsub", pubsubJson).getId();
	}
	
	public int likePubsub(long pubsubId, String action) {
		String pubsubLike = "/pubsub/" + pubsubId + "/like";
		String jsonData = String.format("{\"action\":\"%s\"}", action);
		return requestBuilder.post(pubsubLike, jsonData).getCode();
	}
	
	public int unlikePubsub(long pubsubId, String action) {
		String pubsubLike = "/pubsub/" + pubsubId + "/unlike";
		String jsonData = String.format("{\"action\":\"%s\"}", action);
		return requestBuilder.post(pubsubLike, jsonData).getCode();
	}
	
	public int likeComment(long commentId, String action) {
		String commentLike = "/comment/" + commentId + "/like";
		String jsonData = String.format("{\"action\":\"%s\"}", action);
		return requestBuilder.post(commentLike, jsonData).getCode();
	}
	
	public int unlikeComment(long commentId, String action) {
		String commentLike = "/comment/" + commentId + "/unlike";
		String jsonData = String.format("{\"action\":\"%s\"}", action);
		return requestBuilder.post(commentLike, jsonData).getCode();
	}
	
	/**
	 * 收藏夹
	 */
	public List<Pubsub> favorites(Map<String, ?> param) {
		return requestBuilder.get("/me/favorites", param).getPubsubs();
	}
	
	public int favorite(long pubsubId) {
		String favorite = "/pubsub/" + pubsubId + "/favorite";
		return requestBuilder.post(favorite, new HashMap<String, String>()).getCode();
	}
	
	public int unfavorite(long pubsubId) {
		String unfavorite = "/pubsub/" + pubsubId + "/unfavorite";
		return requestBuilder.post(unfavorite, new HashMap<String, String>()).getCode();
	}
	
	public int postAvator(String imgURL) {
		return requestBuilder.post("/profile/avatar", imgURL).getCode();
	}
	
	public int postCover(String imgURL) {
		return requestBuilder.post("/profile/cover", imgURL).getCode();
	}
	
	public int postFeedback(String json) {
		return requestBuilder.post("/feedback", json).getCode();
	}
	
	/**
	 * 检测新版本
	 */
	public VersionInfo checkVersion() {
		Map<String, String> param = new HashMap<>();
		param.put("device", "android");
		return requestBuilder.getWithoutToken("/client/version", param).getVersionInfo();
	}
	
	/**
	 * 修改密码
	 */
	public int changePassword(String json) {
		String api = "/password/change";
		return requestBuilder.post(api, json).getCode();
	}
	
	/**
	 * 提交crash信息
	 */
	public int crashReport(String json) {
		return requestBuilder.postWithoutToken("/client/crash", json, null).getCode();
	}
	
	/**
	 * 获取注冊信息数据，如果数据正常返回，返回的数据在StringArray里，index0 是token,index1是cookie</br>
	 * 如果没有返回数据，则返回null</br>
	 * @return String数组
	 */
	public String[] registerInit() {
		return cookieInit("/register");
	}
	
	/**
	 *  
	 * @param step 步骤，1或2
	 * @return 步骤错误时返回-1
	 */
	public int register(int step, String registerJson, String cookie) {
		String api = "/register";
		if (step == 1) {
			api += "?step=1";
		} else if (step == 2) {
			api += "?step=2";
		} else {
			// step error, return.
			return -1;
		}
		return requestBuilder.postWithoutToken(api, registerJson, cookie).getCode();
	}
	
	public int postResendSms(String cookie) {
		String api = "/sms/resend";
		String registerInit = "";
		return requestBuilder.postWithoutToken(api, registerInit, cookie).getCode();
	}
	
	/**
	 * 判断该用户是否存在
	 * @param phonenumber
	 * @return 如果为true表存在
	 */
	public boolean checkAccountExist(String phonenumber) {
		Map<String, String> params = new HashMap<>();
		params.put("regName", phonenumber);
		List<String> results = requestBuilder.rawGet("/checkDuplicateName", params);
		if (results.get(0).contains("true")) {
			return true;
		}
		return false;
	}
	
	/**
	 * 获取验证码图片，refresh为true时刷新验证码
	 */
	public InputStream getCaptcha(String key, boolean refresh) {
		String api = "/captcha";
		if (refresh) {
			api += "/refresh";
		}
		Map<String, String> params = new HashMap<>();
		params.put("key", key);
		return requestBuilder.getImage(api, params);
	}
	
	public String[] findPasswordInit() {
		return cookieInit("/password/forget");
	}
	
	public int findPassword(int step, String registerJson, String cookie) {
		String api = "/password/forget";
		if (step == 1) {
			api += "?step=1";
		} else if (step == 2) {
			api += "?step=2";
		} else {
			// step error, return.
			return -1;
		}
		return requestBuilder.postWithoutToken(api, registerJson, cookie).getCode();
	}
	
	
	
	private String[] cookieInit(String address) {
		List<String> ret = requestBuilder.rawGet(address, null);
		String[] results = new String[ret.size()];
		for (int i = 0; i < ret.size(); i++) {
			if (i == 0) {
				String temp = ret.get(i);
				temp = temp.split(":")[1];
				temp = temp.substring(1, temp.lastIndexOf("\""));
				results[0] = temp;
			} else if (i == 1) {
				String temp = ret.get(1);
				temp = temp.substring(0, temp.indexOf(";"));
				results[1] = temp;
			}
		}
		
		if (results != null && results.length != 2) {
			results = null;
		}
		return results;
	}
	
	/**
	 * 新任务
	 */
	public List<Pubsub> newTasks(Map<String, ?> params) {
		return requestBuilder.get("/me/newtask", params).getPubsubs();
	}
	
	/**
	 * 正在进行的任务
	 */
	public List<Pubsub> undergoingTasks(Map<String, ?> params) {
		return requestBuilder.get("/me/performedtask", params).getPubsubs();
	}
	
	/**
	 * 完结的任务
	 */
	public List<Pubsub> finishTasks(Map<String, ?> params) {
		return requestBuilder.get("/me/completedtask", params).getPubsubs();
	}
	
	/**
	 * 得到指定的活动中的人物
	 * @param pubsubId 活动的id
	 * @param presence 该用户在活动中角色
	 */
	public List<User> pubsubPeople(long pubsubId, int presence) {
		String api = "/pubsub/" + pubsubId + "/user";
		Map<String, Object> params = new HashMap<>();
		params.put("presence", presence);
		return requestBuilder.get(api, params).getUsers();
	}
	
	/**
	 * 简单的参与任务
	 * @param pubsubId 任务的id
	 */
	public int takeTask(long pubsubId) {
		String api = "/pubsub/" + pubsubId + "/take";
		return requestBuilder.post(api, new HashMap<String, String>()).getCode();
	}
	
	public int assignTask(long pubsubId, long accountId) {
		String api = "/pubsub/" + pubsubId + "/assign/" + accountId;
		return requestBuilder.post(api, new HashMap<String, String>()).getCode();
	}
	
	public int closeTask(long pubsubId) {
		String api = "/me/closetask/" + pubsubId;
		return requestBuilder.post(api, new HashMap<String, String>()).getCode();
	}
	
	public int cancelTask(long pubsubId) {
		String api = "/me/canceltask/" + pubsubId;
		return requestBuilder.post(api, new HashMap<String, String>()).getCode();
	}
}
