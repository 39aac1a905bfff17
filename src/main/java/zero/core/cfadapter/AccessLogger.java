package zero.core.cfadapter;

import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;

public interface AccessLogger {

	public void init(Object client);

	/**
	 * Takes one request/response exchange plus remote host, ident and user fields, building into
	 * sb.
	 */
	public boolean log(StringBuilder sb, HttpRequestMessage request,
			HttpResponseMessage response, String remoteHost, String ident_none,
			String user_name, long currentTimeLong);
}
