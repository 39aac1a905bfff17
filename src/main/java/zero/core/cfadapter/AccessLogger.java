package zero.core.cfadapter;

import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;

public interface AccessLogger {

	public void init(Object format);

	/**
	 * Takes one request/response exchange plus request version, user id, remote address and byte
	 * count, building into sb.
	 */
	public boolean log(StringBuilder sb, HttpRequestMessage request,
			HttpResponseMessage response, String reqVersion, String userid,
			String remoteAddr, long numBytes);
}
