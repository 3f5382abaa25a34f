/*
 * Plain bean for one ocsInstance: its address, user name and password strings. CheckFileUtilTest
 * expects the loader to drop the space after a comma in the address, so "h1:11211, h2:11211" is
 * stored as "h1:11211,h2:11211".
 */
package com.ls.pf.base.impl.cache.dcache.impl.redis.redi;

/**
 * One ocsInstance of the cache config.
 */
public class OcsConfigObj {
	private String address;
	private String userName;
	private String passWord;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}
}
