/*
 * Sets up a node by sending JSON to a configuration REST service on localhost. initCluster and
 * configureExternalDb fill a request object and POST it straight to /rest/config. joinCluster and
 * pairWithDb first GET a join or pairing configuration, lay it over their own fields, and then
 * POST the merged map. Every HTTP call goes through one retry loop that switches between ports
 * 9080 and 8080 after connection failures. A final submission that fails surfaces to the caller as
 * an IOException.
 */
package com.fennoza.server.ServerDeployCli.service.impl;

import com.fennoza.server.ServerDeployCli.request.BaseRequest;
import com.fennoza.server.ServerDeployCli.request.ExternalDbRequest;
import com.fennoza.server.ServerDeployCli.request.InitStandardRequest;
import com.fennoza.server.ServerDeployCli.request.JoinRequest;
import com.fennoza.server.ServerDeployCli.request.PairRequest;
import com.fennoza.server.ServerDeployCli.response.HttpResponse;
import com.fennoza.server.ServerDeployCli.service.DeployService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DeployServiceImpl implements DeployService {
    
    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * One mapper is shared by toJson and fromJson for all serialisation in this class.
     */
    private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Copies the arguments onto an InitStandardRequest without fetching anything first. The
	 * standalone flag is stored as the cluster-capable lock, and setClusterCapable is not called
	 * here.
	 */
	@Override
	public void initCluster(String internalIp, String externalAddress,
			String name, String roles, boolean standalone,
			Integer encViewerControlPort, Integer unencViewerControlPort,
			Integer encoderPort, Integer viewerPort, boolean disableLegacyEncryption) throws IOException {
		InitStandardRequest request = new InitStandardRequest();
		request.setInternalIp(internalIp);
		request.setExternalIp(externalAddress);
		request.setName(name);
		request.setRoles(roles);
		request.setClusterCapableLocked(standalone);
		request.setEncViewerControlPort(encViewerControlPort);
		request.setUnencViewerControlPort(unencViewerControlPort);
		request.setEncoderPort(encoderPort);
		request.setViewerPort(viewerPort);
		request.setDisableLegacyEncryption(disableLegacyEncryption);

		if (!submitRequest(request))
			throw new IOException("Failed to init cluster");
	}

	@Override
	public void joinCluster(String internalIp, String externalAddress,
			String nodeName, String joinAddress, String joinUser,
			String joinPassword, String roles, Integer encViewerControlPort,
			Integer unencViewerControlPort, Integer encoderPort,
			Integer viewerPort) throws IOException {
		String joinConfigUrl = String.format("/rest/node/%s?userName=%s&password=%s", joinAddress,
				URLEncoder.encode(joinUser, "UTF-8"), URLEncoder.encode(joinPassword, "UTF-8"));
		JoinRequest request = new JoinRequest();
		request.setInternalIp(internalIp);
		request.setExternalIp(externalAddress);
		request.setName(nodeName);
		request.setClusterAddress(joinAddress);
		request.setClusterUser(joinUser);
		request.setClusterPassword(joinPassword);
		request.setRoles(roles);
		// A joining node is always marked cluster-capable.
		request.setClusterCapable(true);
		request.setEncViewerControlPort(encViewerControlPort);
		request.setUnencViewerControlPort(unencViewerControlPort);
		request.setEncoderPort(encoderPort);
		request.setViewerPort(viewerPort);
		enrichAndSubmit(joinConfigUrl, request);
	}

	@Override
	public void pairWithDb(String internalIp, String externalAddress,
			String nodeName, String dbAddress, String pairCode, String roles,
			Integer encViewerControlPort, Integer unencViewerControlPort,
			Integer encoderPort, Integer viewerPort) throws IOException {
		// Only the pairing code is URL-encoded; dbAddress is inserted into the path unchanged.
		String joinConfigUrl = String.format("/rest/db/%s?pairingCode=%s", dbAddress, URLEncoder.encode(pairCode, "UTF-8"));
		PairRequest request = new PairRequest();
		request.setInternalIp(internalIp);
		request.setExternalIp(externalAddress);
		request.setRoles(roles);
		request.setName(nodeName);
		request.setDbAddress(dbAddress);
		request.setPairCode(pairCode);
		request.setClusterCapable(true);
		request.setEncViewerControlPort(encViewerControlPort);
		request.setUnencViewerControlPort(unencViewerControlPort);
		request.setEncoderPort(encoderPort);
		request.setViewerPort(viewerPort);
		
		enrichAndSubmit(joinConfigUrl, request);
	}

	@Override
	public void configureExternalDb(String internalIp,
			String externalAddress, String name, String dbUrl, String dbUser,
			String dbPassword, boolean disableLegacyEncryption) throws IOException {
		ExternalDbRequest request = new ExternalDbRequest();
		request.setInternalIp(internalIp);
		request.setExternalIp(externalAddress);
		request.setName(name);
		// The role, the database type and both cluster flags are fixed here rather than taken from
		// arguments, so the node ends up cluster-capable and not locked.
		request.setRoles("NETWORK_SERVER");
		request.setClusterCapableLocked(false);
		request.setClusterCapable(true);
		request.setDisableLegacyEncryption(disableLegacyEncryption);
		request.setDbType("POSTGRESQL_EX");
		request.setDbUrl(dbUrl);
		request.setDbUser(dbUser);
		request.setDbPassword(dbPassword);
		if (!submitRequest(request))
			throw new IOException("Failed to configure external database");
	}
	
    /**
     * The GET must succeed before anything is posted. If it fails, its response body is put into
     * the exception message and no configuration is sent.
     */
    private void enrichAndSubmit(String joinConfigUrl, BaseRequest request) throws IOException {
        HttpResponse joinConfigResponse = submitRequest(joinConfigUrl, "GET", null);
        if (!joinConfigResponse.isSuccessful())
            throw new IOException("Failed to fetch join or pairing configuration: " + joinConfigResponse.getContent());
        // Serialising the request and reading it back turns its fields into a map, so putAll can
        // lay the fetched JSON over it. On a shared key such as name, the fetched value wins
        // because it is applied second.
        Map<String, String> joinConfig = fromJson(toJson(request), Map.class);
        joinConfig.putAll(fromJson(joinConfigResponse.getContent(), Map.class));
        if (!submitRequest(joinConfig))
            throw new IOException("Failed to join cluster or pair with database");
    }
    
    private String toJson(Object request) throws IOException {
		StringWriter writer = new StringWriter();
		mapper.writeValue(writer, request);
		return writer.toString();
	}
	
	private <T> T fromJson(String json, Class<T> clazz) throws IOException {
		return mapper.readValue(json.getBytes("UTF-8"), clazz);
	}

	
	/**
	 * Serialises any request object or map and POSTs it to /rest/config. The outcome is reduced to
	 * a boolean, and the response body is discarded.
	 */
	private boolean submitRequest(Object request) throws IOException
    {
        String json = toJson(request);
        
        HttpResponse result = null;
        //try default port, then try 8080
        result = submitRequest("/rest/config", "POST", json);
        return result.isSuccessful();
    }
    
    /**
     * Makes up to 60 attempts, sleeping one second after each failed one, and returns as soon as a
     * response counts as successful. An HTTP error keeps the same port and tries again, keeping
     * the error body in the response. After the last attempt, the latest response is returned as
     * it stands, so callers must check isSuccessful.
     */
    private HttpResponse submitRequest(String resource, String type, String json) 
    {
        int port = 9080;
        // the body and query may carry passwords, so only method and path are logged
        log.info("Submitting {} request to {}", type, withoutQuery(resource));
        // One response object is reused across attempts, so a status set by an earlier HTTP error
        // stays in place if later attempts only throw.
        HttpResponse response = new HttpResponse();
        for (int i = 0; i < 60; i++) {
            try {
                URL url = new URL(getURLString(port, resource));
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod(type);
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestProperty("Content-Type", "application/json");
                
                // GET calls pass null and write no body. For POST, the body must be written before
                // getResponseCode sends the request.
                if (json != null) {
					try (OutputStream out = con.getOutputStream()) {
						IOUtils.write(json, out, "UTF-8");
					}
				}
                response.setStatus(con.getResponseCode());
                if (response.isSuccessful()) {
                    try (InputStream in = con.getInputStream()) {
                    	response.setContent(IOUtils.toString(in, "UTF-8"));
                    }
                    return response;
                }
                else {
                    // getErrorStream can return null when there is no error body. That case is
                    // stored as an empty string, so the content is not left null on this path.
                    try (InputStream err = con.getErrorStream()) {
                    	response.setContent(err == null ? "" : IOUtils.toString(err, "UTF-8"));
                    }
                    log.error("Received error from server, Code: {}, JSON: {}", response.getStatus(), response.getContent());
                }
            } catch (IOException e) {
                log.error("Failed to connect to {}", withoutQuery(getURLString(port, resource)), e);
                // The port changes only on an IOException such as a refused connection. Repeated
                // connection failures therefore try 9080, 8080, 9080 and so on.
                port = (port == 9080) ? 8080 : 9080;
            }
            sleep(1);
        }
        return response;
    }

    /**
     * Always targets localhost over plain HTTP. Every caller's resource starts with a slash, which
     * keeps the URL well formed.
     */
    private String getURLString(int port, String resource) {
        return String.format("http://localhost:%d%s", port, resource);
    }

    /**
     * Cuts at the first '?', so /rest/db/x?pairingCode=1 becomes /rest/db/x. A string with no '?'
     * is returned as is.
     */
    private String withoutQuery(String url) {
        int queryStart = url.indexOf('?');
        return queryStart < 0 ? url : url.substring(0, queryStart);
    }

    /**
     * Pauses the retry loop for whole seconds. An InterruptedException ends the pause early and is
     * not rethrown.
     */
    private void sleep(int seconds) {
        try {
            Thread.sleep(TimeUnit.SECONDS.toMillis(seconds));
        } catch (InterruptedException e) {
        }
    }
}
