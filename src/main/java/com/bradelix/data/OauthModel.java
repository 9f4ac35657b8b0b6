/*
 * Bean filled by CysavanApi.auth from the JSON of the auth call: the top level carries the status
 * and token, while Apis holds the endpoint URLs and a nested Auth. Only the string retCode "0"
 * makes CysavanApi store the token in CysavanApi.TOKEN.
 */
package com.bradelix.data;

/**
 * Answer of the auth call: retCode "0" on success, the token, and the API URLs to use.
 */
public class OauthModel {
	private String retCode;
	/**
	 * Copied into CysavanApi.TOKEN on success and signed into every later request.
	 */
	private String token;
	private Apis apis;

	public String getRetCode() {
		return retCode;
	}

	public void setRetCode(String retCode) {
		this.retCode = retCode;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Apis getApis() {
		return apis;
	}

	public void setApis(Apis apis) {
		this.apis = apis;
	}

	/**
	 * Endpoint URLs as plain strings; RecoPackageDownloader posts to keys for target packages. A
	 * key missing from the answer leaves its field null.
	 */
	public static class Apis {
		private String recognizeUrl;
		private String keys;
		private String get_resource_item;
		private String get_resource_list;
		private String instanceList;
		private String instanceDetails;
		private String keepalive;
		private Auth auth;

		public String getRecognizeUrl() {
			return recognizeUrl;
		}

		public void setRecognizeUrl(String recognizeUrl) {
			this.recognizeUrl = recognizeUrl;
		}

		public String getKeys() {
			return keys;
		}

		public void setKeys(String keys) {
			this.keys = keys;
		}

		public String getGet_resource_item() {
			return get_resource_item;
		}

		public void setGet_resource_item(String get_resource_item) {
			this.get_resource_item = get_resource_item;
		}

		public String getGet_resource_list() {
			return get_resource_list;
		}

		public void setGet_resource_list(String get_resource_list) {
			this.get_resource_list = get_resource_list;
		}

		public String getInstanceList() {
			return instanceList;
		}

		public void setInstanceList(String instanceList) {
			this.instanceList = instanceList;
		}

		public String getInstanceDetails() {
			return instanceDetails;
		}

		public void setInstanceDetails(String instanceDetails) {
			this.instanceDetails = instanceDetails;
		}

		public String getKeepalive() {
			return keepalive;
		}

		public void setKeepalive(String keepalive) {
			this.keepalive = keepalive;
		}

		public Auth getAuth() {
			return auth;
		}

		public void setAuth(Auth auth) {
			this.auth = auth;
		}
	}

	/**
	 * expire is kept as text and never parsed here, so this class enforces no expiry.
	 */
	public static class Auth {
		private String expire;

		public String getExpire() {
			return expire;
		}

		public void setExpire(String expire) {
			this.expire = expire;
		}
	}
}
