package com.braneza.ecmobile.protocol.ri;

/** One post of a discussion. */
public class USERDISSCUS {
	public String headerimgurl;
	public String user_name;
	public String add_time;
	public String content;
}
