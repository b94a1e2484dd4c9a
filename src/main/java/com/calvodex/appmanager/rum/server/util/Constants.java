package com.calvodex.appmanager.rum.server.util;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.appmanager.rum.metrack.METrackerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
* Constants for all static Fields
*/
public class Constants {
	/**
	 * demo_setup :: Demo setup flag
	 */
	private static boolean demo_setup = false;
	/**
	 * extendSessionExpirationDuration :: If this is true then one user session will be valid for 4 hrs, 2 hrs otherwise.
	 */
	private static boolean extendSessionExpirationDuration = false;
	/**
	 * pollInterval :: Will push RUM Metrics after every pollInterval
	 */
	private static int pollInterval = 1;
	/**
	 * System Property :: server.home
	 */
	public static final String AGENT_HOME = System.getProperty("server.home");
	/**
	 * METRICS_FOLDER is used to store RUM Data metrics and Trace metrics and these Metrics will be sent to APM server.
	 */
	public static final String METRICS_FOLDER = AGENT_HOME + File.separator + "Metrics";
	/**
	 * DATA_FILE :: Begin RUM Metric Data
	 */
	public static final String DATA_FILE = METRICS_FOLDER + File.separator +"DataMetrics.txt";
	/**
	 * TRACE_FILE :: META Trace Data
	 */
	public static final String TRACE_FILE = METRICS_FOLDER + File.separator +"TraceMetrics.txt";
	/**
	 * APPSERVER_CONF_FILE - Stores APM Server details :: apm.host, apm.https.port, apm.apikey
	 */
	public static final String APPSERVER_CONF_FILE = AGENT_HOME + File.separator + "conf" + File.separator + "AppServer.properties";
	/**
	 * ABOUT_PROPS_CONF_FILE - Used for Build Version
	 */
	public static final String ABOUT_PROPS_CONF_FILE = AGENT_HOME + File.separator + "conf" + File.separator + "About.properties";

	/**
	 * AWS_CONF_FILE - This file holds the port on which AWS server is running. Taken care in case port is already occupied.
	 */
	public static final String AWS_CONF_FILE = AGENT_HOME + File.separator + "conf" + File.separator + "awsadapterconf.properties";

	/**
	 * SSL_SERVER_FILE - This file holds the port on which HTTPS server is running. Taken care in case port is already occupied.
	 */
	public static final String SSL_SERVER_FILE = AGENT_HOME + File.separator + "conf" + File.separator + "sslservers.properties";

	/**
	 * rum_agent_protocol :: Request will be sent to RUM Agent over http / https
	 */
	private static String rum_agent_protocol = "http";
	/**
	 * rum_version :: RUM Build Version
	 */
	private static float rum_version = 3.8f;
	/**
	 * rum_agent_hostname :: RUM Agent host name
	 */
	private static String rum_agent_hostname = "localhost";
	/**
	 * rum_agent_ip :: RUM Agent IP Address
	 */
	private static String rum_agent_ip = "localhost";
	/**
	 * rum_agent_port :: RUM Agent Port
	 */
	private static String rum_agent_port = "7070";
	/**
	 * rum_agent_id :: RUM Agent Id
	 */
	private static String rum_agent_id = "";
	/**
	 * apm_host - APM Server Host
	 */
	private static String apm_host;
	/**
	 * apm_https_port - APM Server Https Port
	 */
	private static int apm_https_port;
	/**
	 * APM_PROTOCOL - Used for APM Server Communication
	 */
	public static final String APM_PROTOCOL = "https";
	/**
	 * rumDebug - If true will output debug statements
	 */
	private static boolean rumDebug = false;
	/**
	 * apm_apikey - APM Server Apikey
	 */
	private static String apm_apikey;
	/**
	 * apm_url :: https://apmhost:httpsport
	 */
	private static String apm_url;
	/**
	 * proxy_host :: Proxy Host is used.
	 */
	private static String proxy_host;
	/**
	 * proxy_port :: Proxy port
	 */
	private static int proxy_port;
	/**
	 * protocol of proxy https / http
	 */
	private static String proxy_scheme;
	/**
	 * proxy_username :: Proxy Authentication User Name
	 */
	private static String proxy_username;
	/**
	 * proxy_password :: Proxy Authentication Password
	 */
	private static String proxy_password;

	/**
	 * geo_api_type :: GEO API will be used. Default value is 0 (Static Mapping is used)
	 */
	private static int geo_api_type = 0;
	/**
	 * geo_api_url :: GEO API Resource URL
	 */
	private static String geo_api_url;
	/**
	 * replaceUri :: If method is uri, make it true else make it false
	 */
	private static boolean replaceUri;
	/**
	 * geo_api_response_type :: can be either XML or JSON
	 */
	private static String geo_api_response_type;
	/**
	 * geo_api_countryKey :: Country Name path/key
	 */
	private static String geo_api_countryKey;
	/**
	 * geo_api_countryCodeKey :: Country Code path/key
	 */
	private static String geo_api_countryCodeKey;
	/**
	 * geo_api_ispKey :: ISP path/key
	 */
	private static String geo_api_ispKey;
	/**
	 * geo_api_ipKey :: IP Path/key
	 */
	private static String geo_api_ipKey;

	/**
	 * COUNTRY_NAME_MAP :: To store Country Code and Country Name
	 */
	public static final Map<String, String> COUNTRY_NAME_MAP = new HashMap<String, String>();
	/**
	 * IP_BEAN_LIST :: To store IP Range and its corresponding Country Code
	 */
	public static final List<IPBean> IP_BEAN_LIST = new ArrayList<IPBean>();

	/**
	 * rum_script :: We cache Updated RUMScript.js and send to Geo Agent.
	 * This way we replace all occurrences of $SESSIONTIMEOUT.
	 */
	private static String rum_script = "";

	/**
	 * ACCEPT_HEADER_NAME :: Used While communicating with APM Server.
	 */
	public static final String ACCEPT_HEADER_NAME = "Accept";
	/**
	 * ACCEPT_HEADER_VALUE :: Used While communicating with APM Server.
	 */
	public static final String ACCEPT_HEADER_VALUE = "*/*";
	/**
	 * CONTENT_TYPE_HEADER_VALUE :: Used While communicating with APM Server.
	 */
	public static final String CONTENT_TYPE_HEADER_VALUE = "*/*";
	/**
	 * DATA_METRICS_URL :: URL Used to push Begin RUM Data Metrics
	 */
	public static final String DATA_METRICS_URL = "rum/data";
	/**
	 * TRACE_METRICS_URL :: URL Used to push META Trace Metrics
	 */
	public static final String TRACE_METRICS_URL = "rum/trace";
	/**
	 * DATA_METRICS :: Begin RUM Metric Data
	 */
	public static final String DATA_METRICS = "DataMetrics";
	/**
	 * TRACE_METRICS :: META Trace Data
	 */
	public static final String TRACE_METRICS = "TraceMetrics";

	/**
	 * defaultURI :: Will be used is all URLs
	 */
	private static String defaultURI = "";
	/**
	 * monitorConfigURL :: Will be used to fetch all monitor details.
	 */
	private static StringBuilder monitorConfigURL = new StringBuilder();

	/**
	 * Sets
	 * 	apm_host
	 * 	apm_https_port
	 * 	apm_apikey
	 * 	proxy_host
	 * 	proxy_port
	 * 	proxy_username
	 * 	proxy_password
	 *
	 * from AppServer.properties
	 */
	public static String initAppServerProps() {
		// Stays null unless a failure is recorded. The caller receives the stack trace text, not
		// an exception.
		String initTrace = null;
		// This becomes true when apm.rum.version is present or when either readEncryptedKey result
		// asks for a rewrite. Once true it stays true.
		boolean rewriteProps = false;
		// keys() enumerates a sorted copy of the key set, so anything that walks these properties
		// through keys() sees them in natural key order rather than hash order.
		Properties appServerProps = new Properties() {
			@Override
			public synchronized Enumeration<Object> keys() {
				return Collections.enumeration(new TreeSet<Object>(super.keySet()));
			}
		};
		//Set RUM Build Version
		setRUMBuildVersion();

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(APPSERVER_CONF_FILE));
			appServerProps.load(fis);
			// One try covers all three settings. parseBoolean never throws, so only a non-numeric
			// poll interval lands in the catch, and pollInterval then keeps its previous value (1
			// initially).
			try {
				extendSessionExpirationDuration = Boolean.parseBoolean(appServerProps.getProperty("apm.rum.extend.session.duration", "false"));
				demo_setup = Boolean.parseBoolean(appServerProps.getProperty("apm.rum.demo", "false"));
				pollInterval = Integer.parseInt(appServerProps.getProperty("apm.rum.poll.interval", "1"));
			} catch (Exception ignore) {
				RUMLog.log("STDERR", LogConstants.getStackTrace(ignore));
			}
			// A version stored in this file is dropped and the file rewritten, because the build
			// version comes from About.properties.
			if (!"".equals(appServerProps.getProperty("apm.rum.version", ""))) {
				appServerProps.remove("apm.rum.version");
				rewriteProps = true;
			}

			// Set RUM Agent host name
			try {
				String agentName = appServerProps.getProperty("apm.rum.agentname", "");
				rum_agent_hostname = "".equals(agentName)
						? InetAddress.getLocalHost().getCanonicalHostName()
						: agentName;

				// Strips the trailing dot of a fully qualified name, for example "host.example."
				// becomes "host.example".
				rum_agent_hostname = rum_agent_hostname.endsWith(".")
						? rum_agent_hostname.substring(0, rum_agent_hostname.length() - 1)
						: rum_agent_hostname;
			} catch (Exception ex) {
				rum_agent_hostname = "localhost";
			}

			// Set RUM Agent IP Address
			try {
				rum_agent_ip = InetAddress.getLocalHost().getHostAddress();
			} catch (Exception ex) {
				rum_agent_ip = "localhost";
			}

			// Set RUM Agent protocol
			try {
				// Only a case-insensitive "true" switches the protocol. Any other value leaves
				// rum_agent_protocol as it was.
				boolean isHttps = Boolean.parseBoolean(appServerProps.getProperty("apm.rum.isHttps", "false"));
				if(isHttps) {
					rum_agent_protocol = "https";
				}
			} catch (Exception ignore) {
				rum_agent_protocol = "http";
			}

			// Set RUM Debug Statements
			try {
				rumDebug = Boolean.parseBoolean(appServerProps.getProperty("apm.rum.debug", "false"));
			} catch (Exception ignore) {
				rumDebug = false;
			}

			// Set APM Server Host and Port
			apm_host = appServerProps.getProperty("apm.host", "localhost").replace("\"", "");

			// Surrounding quotes are stripped first, so "\"8443\"" parses as 8443. Anything still
			// non-numeric falls back to 8443.
			try {
				apm_https_port = Integer.valueOf(appServerProps.getProperty("apm.https.port", "8443").replace("\"", ""));
			} catch (Exception ex) {
				apm_https_port = 8443;
			}

			// Only the "value" and "rewrite" entries of the returned properties are read.
			Properties keyprops = Util.readEncryptedKey(appServerProps, "apm.apikey", "apm.apikey.encrypted");
			apm_apikey = keyprops.getProperty("value");
			if (!rewriteProps) {
				rewriteProps = Boolean.parseBoolean(keyprops.getProperty("rewrite"));
			}

			// Set APM Server APM Server URLs
			apm_url = APM_PROTOCOL + "://" + apm_host + ":" + apm_https_port;

			// Proxy fields are only set when proxy.required is "true". Otherwise they keep their
			// previous values (null or 0 initially).
			boolean proxyRequired = Boolean.parseBoolean(appServerProps.getProperty("proxy.required", "false"));
			if (proxyRequired) {
				proxy_host = appServerProps.getProperty("proxy.host", "");

				try {
					proxy_port = Integer.parseInt(appServerProps.getProperty("proxy.port"));
				} catch (Exception ex) {
					// A missing or non-numeric proxy.port is recorded for the caller but does not
					// stop the remaining steps, and proxy_port keeps its previous value (0
					// initially).
					initTrace = LogConstants.getStackTrace(ex);
				}

				try {
					proxy_scheme = Boolean.valueOf(appServerProps.getProperty("proxy.ishttps", "false")) ? "https" : "http";
				} catch (Exception ignore) {
					proxy_scheme = "http";
				}

				proxy_username = appServerProps.getProperty("proxy.username", "");
				keyprops = Util.readEncryptedKey(appServerProps, "proxy.password", "proxy.password.encrypted");
				proxy_password = keyprops.getProperty("value");
				if (!rewriteProps) {
					rewriteProps = Boolean.parseBoolean(keyprops.getProperty("rewrite"));
				}
			}

			// Set GeoLocation resource
			try {
				// 0 selects static mapping. A non-numeric value also falls back to 0.
				geo_api_type = Integer.valueOf(appServerProps.getProperty("geo.api.type", "0"));
			} catch (Exception ex) {
				geo_api_type = 0;
			}
		} catch (Exception ex) {
			// Any failure not caught by an inner try, such as a missing file, skips all remaining
			// steps. Those fields keep their defaults, and apm_url stays null if the failure came
			// before it was built.
			initTrace = LogConstants.getStackTrace(ex);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The rewrite runs even if a later step threw, and it writes every loaded entry except
			// apm.rum.version. If the file could not be opened, the flag is still false and
			// nothing is written.
			if (rewriteProps) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(Constants.APPSERVER_CONF_FILE);
					appServerProps.store(fos, null);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return initTrace;
	}

	/**
	 * Sets rum_version (RUM Build Version)
	 */
	public static void setRUMBuildVersion() {
		FileInputStream fis = null;
		Properties aboutProps = new Properties();
		try {
			fis = new FileInputStream(new File(Constants.ABOUT_PROPS_CONF_FILE));
			aboutProps.load(fis);
			// If the key is missing, Float.valueOf(null) throws, so rum_version keeps its previous
			// value.
			rum_version = Float.valueOf(aboutProps.getProperty("apm.rum.build.version"));
		} catch (Exception ex) {
			RUMLog.log("AGENTLOG", " Constants :: setRUMBuildVersion() :: Exception occurred while fetching RUM Build Number from About.properties.");
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					RUMLog.log("STDERR", LogConstants.getStackTrace(e));
				}
			}
		}
	}

	/**
	 * Will set default values for DefaultURI and MonitorConfigURL
	 */
	public static void updateDefaultURI() {
		// This reads fields set by initAppServerProps() and checkAndChangePorts(), so it must run
		// after both. Example: apikey=K&version=3.8&agentName=host1.
		defaultURI = "apikey=" + apm_apikey + "&version="+ rum_version + "&agentName=" + rum_agent_hostname;
		// monitorConfigURL is appended to, not replaced. It holds a single URL only if this method
		// runs once.
		monitorConfigURL.append(apm_url).append("/rum/getmonitorconfig?");
		monitorConfigURL.append("method=getmonitorconfig&").append(defaultURI);
		monitorConfigURL.append("&agentIP=").append(rum_agent_ip);
		monitorConfigURL.append("&agentPort=").append(rum_agent_port).append("&agentProtocol=").append(rum_agent_protocol);
		// The geo type is captured at call time. A later reset to 0 by
		// getUserGeoAPIResourceDetails() is not reflected here.
		monitorConfigURL.append("&geoAPIEnabled=").append(geo_api_type > 0);
	}

  /**
   * Will set rum_agent_port based on port occupied
   */
  public static void checkAndChangePorts() {
    // Both port checks always run, whatever the protocol, so either properties file may be
    // rewritten.
    int httpPort = getAgentHttpPort();
    int httpsPort = getAgentHttpsPort();
    if ("https".equals(rum_agent_protocol)) {
      rum_agent_port = String.valueOf(httpsPort);
    } else {
      rum_agent_port = String.valueOf(httpPort);
    }
  }

  /**
   * Will return avaliable Agent http port
   *
   * @return int
   */
  public static int getAgentHttpPort() {
    // 7070 is returned if reading or parsing fails. Once parsing succeeds, a later failure returns
    // the parsed or reassigned port.
    int port = 7070;
    try {
      Properties rumAgentPortProps = Util.readProperties(AWS_CONF_FILE);
      port = Integer.parseInt(rumAgentPortProps.getProperty("webserver.port", "7070"));
      // An occupied port is replaced and persisted, so the next start reads the new port.
      if (Util.isPortOccupied(port)) {
        port = Util.getAvailablePort(port);
        rumAgentPortProps.setProperty("webserver.port", String.valueOf(port));
        Util.writeProperties(rumAgentPortProps, AWS_CONF_FILE);
      }
    } catch (Exception ex) {
      RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
    }
    return port;
  }

  /**
   * Will return avaliable Agent https port
   *
   * @return int
   */
  public static int getAgentHttpsPort() {
    int port = 7443;
    try {
      Properties rumAgentPortProps = Util.readProperties(SSL_SERVER_FILE);
      // The "rumagent" value is comma-separated and only the first field, the port, is read here.
      port = Integer.parseInt(rumAgentPortProps.getProperty("rumagent", "7443,www.vendor.example,0").split(",")[0]);
      if (Util.isPortOccupied(port)) {
        port = Util.getAvailablePort(port);
        // Only the port is taken from the old value. The trailing fields are written back as the
        // fixed defaults.
        rumAgentPortProps.setProperty("rumagent", String.valueOf(port) + ",www.vendor.example,0");
        Util.writeProperties(rumAgentPortProps, SSL_SERVER_FILE);
      }
    } catch (Exception ex) {
      RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
    }
    return port;
  }

  /**
	 * We cache Updated RUMScript.js and send to Geo Agent.
	 * This way we replace all occurrences of $SESSIONTIMEOUT.
	 */
	public static void updateRUMScriptInCache() {
		//READ RUMScript
		String scriptPath = AGENT_HOME + File.separator + "webengine" + File.separator + "default" +
				File.separator + "webapps" + File.separator + "ROOT" + File.separator + "RUMScript.js";

		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(scriptPath));

			StringBuffer script = new StringBuffer();
			String line = null;

			// Every line gets "\n", so line endings become "\n" and the cached script always ends
			// with one.
			while ((line = reader.readLine()) != null) {
				script.append(line + "\n");
			}

			// 7200000 ms = 2 h and 14400000 ms = 4 h. The flag comes from initAppServerProps(),
			// which must run first.
			int sessionExpireTimeInMs = 7200000; //2 hrs
			if (extendSessionExpirationDuration) {
				sessionExpireTimeInMs = 14400000; //4 hrs
			}
			// String.replace is literal, not a regex, so every "$SESSIONTIMEOUT" is replaced as
			// written.
			rum_script = script.toString().replace("$SESSIONTIMEOUT", String.valueOf(sessionExpireTimeInMs));

		} catch (Exception ex) {
			// On failure rum_script keeps its previous content ("" initially).
			RUMLog.log("AGENTLOG", " Constants :: updateRUMScriptInCache() :: Exception while reading and storing RUMScript.js :: Message :: " + ex.getMessage());
			RUMLog.log("AGENTLOG", " Constants :: updateRUMScriptInCache() :: Kindly restart RUM Agent!");
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
					RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
				}
			}
		}
	}

	/**
	 * Will store resource for User Specified API, or static IP mapping otherwise
	 */
	public static void updateGeoLocationAPIInCache() {

		RUMLog.log("CONFIG",  " RUM Agent GEO API type = " + geo_api_type);

		if(geo_api_type > 0) {
			getUserGeoAPIResourceDetails();
		}

		// This is a separate if, not an else. getUserGeoAPIResourceDetails() resets geo_api_type
		// to 0 when no usable resource is found, and this check then loads the static mapping as a
		// fallback in the same call.
		if(geo_api_type == 0) {
			getStaticIPLocationMappingDetails();
		}
	}

	/**
	 * Will store resource for User Specified API
	 */
	private static void getUserGeoAPIResourceDetails() {
		boolean geoAPIDetailsUpdated = false;

		try {
			//Build Document Builder
			DocumentBuilder db = SecurityUtil.getDocumentBuilder();
			File geoAPIResourceFile = new File(Constants.AGENT_HOME + File.separator + "conf" + File.separator + "GeolocationAPIResources.xml");

			//Build Data Document Object
			Document doc = db.parse(geoAPIResourceFile);
			doc.getDocumentElement().normalize();

			//Build Data NodeList
			NodeList nodeList = doc.getElementsByTagName("GEO-API-DETAILS");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element node = (Element) nodeList.item(i);
				// A non-numeric resource attribute throws and aborts the whole loop, even if a
				// later element would match. The first matching element wins because of the break.
				int resource = Integer.parseInt(node.getAttribute("resource"));
				if(geo_api_type != resource) {
					continue;
				}

				RUMLog.log("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Resource present!");
				//Get User Specified Details
				geo_api_url = node.getAttribute("url");
				replaceUri = "uri".equals(node.getAttribute("method"));
				geo_api_response_type = node.getAttribute("responseType");
				geo_api_countryKey = node.getAttribute("countryKey");
				geo_api_countryCodeKey = node.getAttribute("countryCodeKey");
				geo_api_ispKey = node.getAttribute("ispKey");
				geo_api_ipKey = node.getAttribute("ipKey");
				geoAPIDetailsUpdated = true;
				break;
			}

			// If no element matched, these log null values.
			RUMLog.debug("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Gelocation API Response type :: " + geo_api_response_type);
			RUMLog.debug("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Gelocation API Country key :: " + geo_api_countryKey + " :: Country code key :: " + geo_api_countryCodeKey);
			RUMLog.debug("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Gelocation API ISP Key :: " + geo_api_ispKey);
			RUMLog.debug("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Gelocation API IP Key :: " + geo_api_ipKey);
		} catch (Exception ex) {
			RUMLog.log("AGENTLOG", " Constants :: getUserGeoAPIResourceDetails() :: Exception in reading Geo location API resources :: Message :: " + ex.getMessage());
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		} finally {
			// Runs in finally, so both outcomes end here: no element matched geo_api_type, or any
			// parse error. The type drops back to 0, and the caller switches to static mapping.
			if(!geoAPIDetailsUpdated){
				geo_api_type = 0;
				RUMLog.log("AGENTLOG",  " Constants :: getUserGeoAPIResourceDetails() :: Geo location API resources :: Invalid format :: Going to use static GEO API Resource :: Type :: " + geo_api_type);
			}
		}
	}

	/**
	 * Will store IP Ranges in Cache
	 */
	private static void getStaticIPLocationMappingDetails() {
		//GET Country Name Mapping
		try {
			//Build Document Builder
			DocumentBuilder db = SecurityUtil.getDocumentBuilder();
			File geolocationFile = new File(Constants.AGENT_HOME + File.separator + "conf" + File.separator + "GeoLocations.xml");

			//Build Data Document Object
			Document doc = db.parse(geolocationFile);
			doc.getDocumentElement().normalize();

			//Build Data NodeList
			NodeList nodeList = doc.getElementsByTagName("GeoLocation");
			// Repeated country codes overwrite earlier names. The map is never cleared here.
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element node = (Element) nodeList.item(i);
				//Get User Specified Details
				COUNTRY_NAME_MAP.put(node.getAttribute("country_code"), node.getAttribute("country_name"));
			}
		} catch (Exception ex) {
			// A failure here does not stop the CSV step below.
			RUMLog.log("AGENTLOG", " Constants :: getStaticIPLocationMappingDetails() :: Exception in reading Geo location XML file");
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		}

		// GET IP Country MAPPING DETAILS
		BufferedReader br = null;
		try {
			File countrycode_csv_file = new File(Constants.AGENT_HOME + File.separator + "conf" + File.separator + "CountryCode.csv");
			br = new BufferedReader(new FileReader(countrycode_csv_file));

			String line = null;
			while ((line = br.readLine()) != null) {
				// Each line must hold at least start,end,code. A shorter line throws, ending the
				// read but keeping the rows already added. Extra fields are ignored, and no header
				// line is skipped.
				String[] tokens = line.split(",");
				IPBean bean = new IPBean();
				bean.setStartRange(tokens[0]);
				bean.setEndRange(tokens[1]);
				bean.setCountryCode(tokens[2]);
				// Rows are appended to the shared list, so a second call duplicates every range.
				IP_BEAN_LIST.add(bean);
			}
		} catch (Exception ex) {
			RUMLog.log("AGENTLOG", " Constants :: getStaticIPLocationMappingDetails() :: Exception in reading Country code.csv");
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception ex) {
					RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
				}
			}
		}
	}

	/**
	 * errorMessage :: Error message from APM Server response
	 */
	private static String errorMessage = "";
	/**
	 * rum_stop_datacollection :: When moved to true then RUM Data collection will stop.
	 */
	private static boolean rum_stop_datacollection = false;

	/**
	 * Constants to analyze APM Server Response
	 */
	public static final String KEY_NOT_FOUND = "KEY NOT FOUND";
	public static final String UNMANAGED_MONITOR = "MONITOR IS EITHER UNMANAGED OR UNDER MAINTENANCE IN APPMANAGER";
	/**
	 * Compared with errorMessage by exact string equality in getPushRUMDataUrl().
	 */
	public static final String APPMANAGER_NOT_REACHABLE = "APPMANAGER NOT REACHABLE";

	/**
	 * Based on the response from APM, stops RUM data collection
	 * @param responseFromAPM :  APM Response
	 * @return isValid
	 */
	public static boolean isValidAPMResponse(String responseFromAPM) {
		boolean isValid = false;
		try {
			JSONObject response = new JSONObject(responseFromAPM);
			// This is applied before RESULT is checked, so it also takes effect for unsuccessful
			// responses. A missing key means false.
			METrackerUtil.setCollectMETrackData(Boolean.parseBoolean(response.optString("COLLECTMETRACKDATA", "false")));
			// A missing RESULT or MESSAGE throws. The catch then sets errorMessage but leaves
			// rum_stop_datacollection unchanged.
			if("SUCCESSFUL".equals(response.getString("RESULT"))) {
				isValid = true;
			} else {
				String message = response.getString("MESSAGE");
				if(!"".equals(message) && message != null) {
					// Nothing in this method clears the stop flag. Only
					// setRum_stop_datacollection() resets it.
					rum_stop_datacollection = true;
					errorMessage = message;
				}
			}
		} catch (Exception ex) {
			errorMessage = "INVALID RESPONSE";
			RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
		}

		return isValid;
	}

	/**
	 * Will return push URL
	 * @return push URL
	 */
	public static String getPushRUMDataUrl() {
		boolean fetchAllMonitorDetails = false;
		// fetchall is true only while collection is stopped with the not-reachable message.
		if( rum_stop_datacollection && APPMANAGER_NOT_REACHABLE.equals(errorMessage)) {
			fetchAllMonitorDetails = true;
		}
		// agentId is empty until setRumAgentId() runs, and defaultURI is empty until
		// updateDefaultURI() runs.
		return apm_url + "/rum/pushrumdata?method=pushrumdata&" + defaultURI + "&agentId=" + rum_agent_id + "&fetchall="+fetchAllMonitorDetails;
	}

	public static boolean isDemoSetup() {
		return demo_setup;
	}

	public static boolean isExtendSessionExpirationDuration() {
		return extendSessionExpirationDuration;
	}

	public static int getPollInterval() {
		return pollInterval;
	}

	public static String getRumAgentProtocol() {
		return rum_agent_protocol;
	}

	public static float getRumVersion() {
		return rum_version;
	}

	public static String getRumAgentId() {
		return rum_agent_id;
	}

	public static void setRumAgentId(String id) {
		rum_agent_id = id;
	}

	public static String getApmHost() {
		return apm_host;
	}

	public static int getApmHttpsPort() {
		return apm_https_port;
	}

	public static boolean isRumDebug() {
		return rumDebug;
	}

	public static String getApmApikey() {
		return apm_apikey;
	}

	public static String getApmUrl() {
		return apm_url;
	}

	public static String getProxyHost() {
		return proxy_host;
	}

	public static int getProxyPort() {
		return proxy_port;
	}

	public static String getProxyScheme() {
		return proxy_scheme;
	}

	public static String getProxyUsername() {
		return proxy_username;
	}

	public static String getProxyPassword() {
		return proxy_password;
	}

	public static int getGeoApiType() {
		return geo_api_type;
	}

	public static String getGeoApiUrl() {
		return geo_api_url;
	}

	public static boolean isReplaceUri() {
		return replaceUri;
	}

	public static String getGeoApiCountryKey() {
		return geo_api_countryKey;
	}

	public static String getGeoApiCountryCodeKey() {
		return geo_api_countryCodeKey;
	}

	public static String getGeoApiIspKey() {
		return geo_api_ispKey;
	}

	public static String getGeoApiIpKey() {
		return geo_api_ipKey;
	}

	public static String getRum_script() {
		return rum_script;
	}

	public static String getDefaultURI() {
		return defaultURI;
	}

	/**
	 * Returns the shared builder itself, so appends by a caller change the URL for everyone.
	 */
	public static StringBuilder getMonitorConfigURL() {
		return monitorConfigURL;
	}

	public static String getErrorMessage() {
		return errorMessage;
	}

	public static void setErrorMessage(String message) {
		Constants.errorMessage = message;
	}

	public static boolean isRum_stop_datacollection() {
		return rum_stop_datacollection;
	}

	public static void setRum_stop_datacollection(boolean stop_datacollection) {
		Constants.rum_stop_datacollection = stop_datacollection;
	}

    public static String getRUMAgentPort() {
	  return rum_agent_port;
    }
}
