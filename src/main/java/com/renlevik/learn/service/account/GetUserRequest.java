package com.renlevik.learn.service.account;

import java.io.Serializable;

/**
 * Payload built by GetUserRestRequest. The with-method sets the field on this same instance and
 * returns it.
 */
public class GetUserRequest implements Serializable {
	public static final long serialVersionUID = 1L;

	private String tokenId;
	public String getTokenId() {
		return tokenId;
	}
	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}
	public GetUserRequest withTokenId(String tokenId) {
		this.tokenId = tokenId;
		return this;
	}
}
