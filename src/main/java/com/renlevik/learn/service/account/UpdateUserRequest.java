package com.renlevik.learn.service.account;

import java.io.Serializable;

/**
 * Payload built by UpdateUserRestRequest: the user fields to change and the token. With-methods
 * mutate this instance and return it.
 */
public class UpdateUserRequest implements Serializable {
	public static final long serialVersionUID = 1L;

	private User user;
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public UpdateUserRequest withUser(User user) {
		this.user = user;
		return this;
	}

	private String tokenId;
	public String getTokenId() {
		return tokenId;
	}
	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}
	public UpdateUserRequest withTokenId(String tokenId) {
		this.tokenId = tokenId;
		return this;
	}
}
