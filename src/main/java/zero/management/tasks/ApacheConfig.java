/*
 * Builds Apache mod_proxy configuration text from endpoints grouped by context root. Endpoints
 * come either from readFiles, whose regex pulls scheme, host, port and context root out of
 * BalancerMember and ProxyPassReverse lines, or from direct addEndpoint calls; each context root
 * maps to one Cluster holding de-duplicated Endpoints. The balancer flag has to be set before any
 * endpoint is added, because each Cluster copies it when it is created. toString then emits one
 * block per cluster, sorted by context root, either a balancer pool or a single ProxyPass
 * location.
 */
package zero.management.tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zero.core.logging.LogHelper;
import zero.management.resource.MessagesConstants;

/**
 * This class reads BalancerMember and ProxyPassReverse entries from Apache config files
 * and generates mod_proxy configuration, grouped by context root.
 * 
 */
public class ApacheConfig {

	private final static String CLASS_NAME = ApacheConfig.class.getCanonicalName();

	private final static Logger log = Logger.getLogger(CLASS_NAME, MessagesConstants.MESSAGES_NAME);

	private boolean balancer=false;

	static Pattern pattern = Pattern.compile("\\s+(BalancerMember|ProxyPassReverse)\\s+(http://|https://)(\\S+):(\\S+?)/(\\S+)(\\s+(\\S+))?");


	public void readFiles(List<String> files){


		for(String file: files){
			File fl = new File(file);
			BufferedReader br = null;
			try {
				br = new BufferedReader( new FileReader(fl));
				String line=null;
				while ((line = br.readLine()) != null) {
					Matcher matcher = pattern.matcher(line);
					while (matcher.find()){
						// Every pass uses the same group values, so after the first call the
						// repeated endpoints are discarded by Cluster.addEndpoint.
						for(int i=0 ;i< matcher.groupCount();i++){
							// A non-numeric port makes parseLong throw; the catch below logs it
							// and the rest of that file is skipped, while matches already recorded
							// stay in the map.
							addEndpoint(matcher.group(2) , matcher.group(3), Long.parseLong(matcher.group(4)), matcher.group(5));
						}
					}
				}

			} catch (Exception e) {
				// Open and read failures are only logged with the file and the message, and the
				// loop goes on to the next file.
				LogHelper.log(log, Level.WARNING, CLASS_NAME, "readFiles", MessagesConstants.ModProxy_UNABLE_TO_PROCESS_FILE , new Object[]{fl, e.getLocalizedMessage()});

			}
			if(br!=null){
				try {
					br.close();
				} catch (Exception e) {
					log.throwing(CLASS_NAME, "readFiles", e);
				}
			}



		}
	}

	/**
	 * This returns the number of clusters. i.e. number of context Roots.
	 * For example if we have host1.example/ctxRoot01, and host1.example/ctxRoot02 this value will be 2
	 * @return the number of clusters
	 */
	public int getClusterSize(){
		return clusterMap.size();
	}
	/**
	 * This returns the number of endpoints across all clusters. 
	 * For example if we have host1.example/ctxRoot01, host2.example/ctxRoot02 this value will be 2
	 * @return the number of endpoints
	 */
	public int getEndpointSize(){
		int epSize=0;
		for(Map.Entry<String, Cluster> cls: clusterMap.entrySet()){
			epSize+= cls.getValue().getEndpoints().size();
		}
		return epSize;
	}
	public void addEndpoint(String protocol, String host, long port, String contextRoot){
		Cluster cls = clusterMap.get(contextRoot);
		if(cls==null){
			// The current balancer flag is copied here; changing it later does not affect clusters
			// that already exist.
			cls = new Cluster(contextRoot,balancer);
			clusterMap.put(contextRoot, cls);
		}
		// if we already have this endpoint in the list it will not be added
		cls.addEndpoint(protocol, host, port);


	}
	protected HashMap<String, Cluster>  clusterMap= new HashMap<String, ApacheConfig.Cluster>();

	public static class Endpoint implements Comparable<Endpoint>{
		String protocol;
		String host;
		long port;

		public Endpoint(String protocol, String host, long port){
			if(!protocol.contains("://")){
				protocol+="://";
			}
			this.protocol= protocol;
			this.host= host;
			this.port= port;
		}

		@Override
		public String toString(){
			return protocol + host + ":" + port;
		}
		@Override
		public boolean equals(Object o){
			boolean ret=false;
			if(o instanceof Endpoint){

				Endpoint e1 = (Endpoint) o;
				ret = e1.protocol.equalsIgnoreCase(protocol) 
						&& e1.host.equalsIgnoreCase(host)
						&& e1.port == port;
			}
			return ret;
		}
		@Override
		public int hashCode(){
			return toString().hashCode();
		}
		public int compareTo(Endpoint o) {
			// Orders endpoints by their text, which fixes the route=memN numbering in balancer
			// output.
			return toString().compareTo(o.toString());
		}
	}
	public static class Cluster{

		public String   contextRoot;
		protected boolean balancer;

		public List<Endpoint> getEndpoints() {
			return endpoint;
		}
		public Cluster(String contextRoot, boolean balancer){
			// ctx becomes /ctx, so the generated directives use an absolute path.
			if(! contextRoot.startsWith("/"))
				contextRoot= '/'+ contextRoot;
			this.contextRoot= contextRoot;
			this.balancer= balancer;
		}
		public void addEndpoint(String protocol, String host, long port){
			Endpoint ep = new Endpoint(protocol,host,port);
			if(!endpoint.contains(ep)){
				endpoint.add(ep);
			}
		}

		List<Endpoint> endpoint= new ArrayList<ApacheConfig.Endpoint>();


		@Override
		public String toString(){

			StringBuilder sb = new StringBuilder();

			sb.append("RewriteRule ^" + contextRoot + "$ " + contextRoot + "/ [R]" + "\n");


			if(balancer){
				sb.append("<Proxy balancer:/" + contextRoot + "Cluster>" + "\n");
				int i=0;
				// Sorting reorders the endpoint list in place, so getEndpoints returns the sorted
				// order afterward.
				Collections.sort(endpoint);
				for(Endpoint ep : endpoint){
					sb.append("\tBalancerMember " +   ep + contextRoot + " route=mem" + i++ + "\n");

				}
				sb.append("</Proxy>" + "\n");
				sb.append("<LocationMatch \"" + contextRoot + "\" >" + "\n");

				sb.append("\t" + "Order allow,deny" + "\n");
				sb.append("\t" + "Allow from all" + "\n");	
				sb.append("\t" + "ProxyPass " + "balancer:/" + contextRoot + "Cluster stickysession=zsessionid nofailover=Off" + "\n");	
				sb.append("\t" + "ProxyPassReverse  " + "balancer:/" + contextRoot + "Cluster" + "\n");	
				sb.append("</LocationMatch>" + "\n");

			}
			else{

				// Without a balancer only the first endpoint is proxied; extra ones are reported
				// in the log but not written.
				if(endpoint.size()>1){
					LogHelper.log(log, Level.WARNING, CLASS_NAME, "toString", MessagesConstants.ModProxy_MULTIPLE_ENDPOINTS, new Object[]{contextRoot,endpoint.get(0)});
				}

				sb.append("<LocationMatch \"" + contextRoot + "\" >" + "\n");

				sb.append("\t" + "Order allow,deny" + "\n");
				sb.append("\t" + "Allow from all" + "\n");	
				sb.append("\t" + "ProxyPass " +  endpoint.get(0) + contextRoot + "\n");	
				sb.append("\t" + "ProxyPassReverse  " +  endpoint.get(0) + contextRoot+ "\n");	
				sb.append("</LocationMatch>" + "\n");

			}
			return sb.toString();
		}
	}


	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();

		Set<String> keys= clusterMap.keySet();


		List<String> list= new ArrayList<String>();

		list.addAll(keys);

		// Sorted keys make the output order independent of HashMap iteration order.
		Collections.sort(list);

		for(String key: list){
			sb.append(clusterMap.get(key).toString());
		}

		return sb.toString();
	}


	public boolean isBalancer() {
		return balancer;
	}


	public  void setBalancer(boolean balancer) {
		this.balancer = balancer;
	}

}
