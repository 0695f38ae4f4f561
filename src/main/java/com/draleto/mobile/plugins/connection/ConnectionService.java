/*
 * Sends HTTPS and HTTP requests for the connection plugin and turns their results and failures
 * into ServiceResponse and ServiceException values. init or initWithRetry must run first.
 * initPrivate installs a new CookieManager as the JVM default cookie handler, stores the auth
 * token as user agent, follows 301 and 302 redirects through followRedirects while
 * certificatePinner checks each hop, and stores the normalized result in serviceUrl. callService
 * refuses to run while serviceUrl is null. It then POSTs a JSON body with the shared cookies and
 * caller headers, reads the reply through readResponse and the counting streams into a CallInfo,
 * and records timings in metrics. callServiceWithRetry and initWithRetry repeat those calls, and a
 * TimeoutWatchdog thread bounds each timed request.
 */
package com.draleto.mobile.plugins.connection;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RequestMetrics;
import unnamed.ServiceException;

/**
 * Makes the HTTP(S) calls of the connection plugin, with certificate pinning,
 * cookie handling and call statistics.
 */
public class ConnectionService {
	
	/**
	 * Passed through the init methods to certificatePinner.verifyPin; nothing else here reads it.
	 */
	public static enum BuildMode {
		debug_mode, release_mode;
	}
	
	
	/**
	 * Shared by every instance and by the nested classes, which log through getLogger().
	 */
	public static Logger logger = Logger.getLogger(ConnectionService.class.getName());
	
	public static Logger getLogger(){
		return logger;
	}
	
	/**
	 * Collects timings under the keys callService, callService-<uri>, init-public, init-private
	 * and parseJSONJava; getStats summarizes it.
	 */
	public RequestMetrics metrics = new RequestMetrics();
	
	/**
	 * Byte and size counts of one call, filled in by callService and readResponse. -1 in a field
	 * means that step did not run or did not finish; for example, readBytes stays -1 when reading
	 * the body throws.
	 */
	public static class CallInfo{
		public  long readBytes;          // Number of bytes read
	    public  long readContentSize;             // Size of data read

	    public  long writeBytes;
	    public  long writeContentSize;

	    public  long certCheckTime;


	    public CallInfo(){
	            readBytes = -1;
	            readContentSize = -1;
	            writeBytes = -1;
	            writeContentSize = -1;
	            certCheckTime = -1;
	        }

	        /**
	         * Used for the log lines and, as a string, for every metrics record, so a field added
	         * to the class must be added here to reach them. On a JSON error the partly filled
	         * object is still returned.
	         */
	        public JSONObject toJson(){
	            JSONObject json = new JSONObject();
	            try {
	                json.put("readBytes", readBytes);
	                json.put("readContentSize", readContentSize);
	                json.put("writeBytes", writeBytes);
	                json.put("writeContentSize", writeContentSize);
	                json.put("certCheckTime", certCheckTime);
	            } catch (JSONException e) {
	                e.printStackTrace();
	                getLogger().severe("Could not format info as JSON. e=" + e.toString());
	            }
	            return json;
	        }
	        public String toJsonString(){
	            return toJson().toString();
	        }
	        public String describe(){
	            return toJsonString();
	        }
	        @Override
	        public String toString() {
	            return "Info [readBytes=" + readBytes + ", readContentSize=" + readContentSize + ", writeBytes="
	                    + writeBytes + ", writeContentSize=" + writeContentSize + ", certCheckTime=" + certCheckTime
	                    + "]";
	        }

	}
	
	/**
	 * Result of one call as handed to the plugin. data holds the body as a String, or the parsed
	 * JSONObject when callService parses. headers leave out cookie headers, and cookies holds the
	 * non-http-only cookies of the whole store.
	 */
	public static class ServiceResponse{
		
		public  Object content;
        public Object data = null;
        public CallInfo info = null;
        public String text;
        
        public JSONObject headers = null;
        
        public  int statusCode;
        
        public String statusText = null;
        
        public  JSONObject cookies;
        
        
        /**
         * statusCode starts at -1009, the same unset marker callService uses, so a status that was
         * never read can be told apart from real codes and from the -1 of getResponseCode.
         */
        public ServiceResponse(){
            content = null;
            data = null;
            info = null;
            text = null;
            headers = null;
            statusCode = -1009;
            statusText = null;
            cookies = null;
        }
        
        /**
         * Writes data but not content or text. info must be set before this is called, as both
         * call methods do.
         */
        public  JSONObject toJson(){
            JSONObject json = new JSONObject();
            try {
                json.put("data", data);
                json.put("info", info.toJson());
                json.put("headers", headers);
                json.put("statusText", statusText);
                json.put("statusCode", statusCode);
                json.put("cookies", cookies);
                                
            } catch (JSONException e) {
                e.printStackTrace();
                getLogger().severe("Could not format info as JSON. e=" + e.toString());
            }
            return json;
                    
        }
        
        public void setCookies(JSONObject cookies) {
            this.cookies = cookies;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public void setHeaders(JSONObject headers) {
            this.headers = headers;
        }

        public void setInfo(CallInfo info) {
            this.info = info;
        }

        public void setStatusCode(Integer statusCode) {
            this.statusCode = statusCode;
        }
        
        public void setStatusText(String statusText) {
            this.statusText = statusText;
        }
        

        /**
         * Prints content, not data, so it gives "" for the responses built by the call methods
         * here, which fill only data.
         */
        @Override
        public String toString() {
            if(content != null){
                return content.toString();
            }
            return "";
                    
        }
	}
	
	/**
	 * Set only by initPrivate, already normalized. callService uses it only as the check that init
	 * ran and sends to its own URI argument.
	 */
	public URL serviceUrl = null;
	
	/**
	 * Replaced by each initPrivate call, which also makes it the JVM-wide default CookieHandler.
	 * While it is null, applyCookies does nothing and getCookiesJson returns null.
	 */
	public CookieManager cookieManager = null;
	
	/**
	 * Sent as the User-Agent header; initPrivate assigns its authToken argument to it.
	 */
	public String userAgent = null;
	
	public String authToken = null;
	
	/**
	 * Created lazily by ensureCertificatePinner. followRedirects dereferences it, so initWithRetry
	 * creates it before any attempt.
	 */
	public SslPinner certificatePinner = null;

	
	/**
	 * Does a plain GET with the connection defaults: it skips setRequestHeaders and applyCookies,
	 * records no metrics and writes only a log line. The body comes from readResponse, so a 4xx or
	 * 5xx reply with an error body raises no exception, and the caller must check the status in
	 * the response. I/O failures become a ServiceException with the status read so far, or -1.
	 */
	public ServiceResponse callNonServiceUrl(URL url, final Integer settingsTimeout) throws ServiceException{

	    ensureCertificatePinner();
	    
	    HttpURLConnection urlConnection = null;
	    
	    long t0 = System.currentTimeMillis();
	    
	    CallInfo info = new CallInfo();
	    
	    String httpResponse = null;
	    
	    TimeoutWatchdog watchDog = null;
	    try{
	        urlConnection = (HttpURLConnection) url.openConnection();	               
	        
	        // A null, zero or negative timeout leaves the connection defaults in place and starts
	        // no watchdog.
	        if(settingsTimeout != null && settingsTimeout > 0){
	        	
	            urlConnection.setConnectTimeout(settingsTimeout);
	            urlConnection.setReadTimeout(settingsTimeout);
	            // The watchdog fires at 1.5 times the socket timeout (for example, 20000 ms gives
	            // 30000 ms). It closes the input stream from another thread, so a read that stays
	            // blocked despite the socket timeouts still ends. It is ended with the call.
	            watchDog = new TimeoutWatchdog(urlConnection, (int)(settingsTimeout * 1.5));
	            watchDog.start();
	        }
	        httpResponse = readResponse(urlConnection, info);
	   
	    }catch(SocketTimeoutException e){
	        String msg = "Got a timeout exception. Error executing service call. callURL" + url;
	        getLogger().fine(msg);
	        throw new ServiceException(msg, e, getResponseCode(urlConnection));
	    }catch(IOException e){
	        throw new ServiceException("Error executing service call. callURL" + url, e, getResponseCode(urlConnection));
	    }  finally {
	        if(watchDog != null){
	            watchDog.interrupt();
	        }
	        long dt = System.currentTimeMillis() - t0;
	        getLogger().fine("callNonServiceURL. End with success. callURLShort=" + url + " " + info.describe() + " dt[ms]=" + dt);
	    }
	    ServiceResponse response = new ServiceResponse();
	    response.setInfo(info);
	    response.setData(httpResponse);
	    // Read after the finally block; getResponseCode gives the status or -1 if it cannot be
	    // read.
	    response.setStatusCode(getResponseCode(urlConnection));
	    
	    return response;
	}


	
	/**
	 * Closes quietly: null is ignored and any exception on close is swallowed, so it can be called
	 * from finally blocks, even on a reader that is already closed.
	 */
	public static void closeReader( Reader reader ){
	    if( reader != null ){
	        try{
	            reader.close();
	        } catch( Exception e ){}
	    }

	}
	/**
	 * Same as closeReader, for writers. callService closes its writer with it once after sending
	 * the body and again in finally.
	 */
	public static void closeWriter( Writer writer ){
	    if( writer != null ){
	        try{
	            writer.close();
	        } catch( Exception e ){}
	    }
	}

	
	/**
	 * Runs beside one request. It sleeps for timeoutMillis and then closes the connection's input
	 * stream, cutting off a read still blocked on it. A timeout of zero or less makes run return
	 * at once without touching the connection.
	 */
	public static class TimeoutWatchdog extends Thread{
	    public HttpURLConnection connection = null;
	    public long timeoutMillis = 0;
	    
	    public TimeoutWatchdog(HttpURLConnection httpUrlConnection, long timeoutMillis){
	        this.connection = httpUrlConnection;
	        this.timeoutMillis = timeoutMillis;
	    }
	    @Override
	    public void run() {
	        if(timeoutMillis > 0){
	            
	            try {
	                // An interrupt ends the sleep early and the empty catch lets run go on, so the
	                // close below also happens at once when the caller interrupts the thread at
	                // the end of its call.
	                Thread.sleep(timeoutMillis);
	            } catch (InterruptedException e) {
	            }
	            getLogger().fine("Timer thread forcing parent to quit connection");
	            try{
	                // getInputStream can itself throw, for example after an error status; every
	                // exception is dropped.
	                connection.getInputStream().close();
	            }catch(Exception e){}
	        }
	        
	    }
	    
	}
	
	/**
	 * Instance redirects are switched off so that 3xx replies reach followRedirects, which follows
	 * 301 and 302 itself. Must run before the connection connects, since request properties cannot
	 * be set after that. callService calls it before setting its own headers, so later values
	 * replace these.
	 */
	public final void setRequestHeaders(HttpURLConnection urlConnection) {
	        urlConnection.setInstanceFollowRedirects(false);
	        urlConnection.setRequestProperty("Accept-Encoding", "gzip,deflate,sdch");
	        urlConnection.setRequestProperty("Accept", "application/json");
	        urlConnection.setRequestProperty("User-Agent", this.userAgent);
	        urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
	        urlConnection.setRequestProperty("Connection", "keep-alive");
	    }

	    /**
	     * Puts caller cookies into the shared cookie store rather than onto the request; the
	     * connection picks them up through the default cookie handler that initPrivate installed.
	     * Does nothing before init.
	     */
	    public final void applyCookies(HttpURLConnection urlConnection, JSONObject jsonCookies) {
	        if(this.cookieManager != null && this.cookieManager.getCookieStore() != null){
	            CookieStore cookieJar = this.cookieManager.getCookieStore();
	                
	            List<HttpCookie> cookies = cookieJar.getCookies();
	            
	            // A null or empty object changes nothing; followRedirects passes null.
	            if(jsonCookies != null && jsonCookies.length() !=0){
	                
	                Iterator<String> cookieNames = jsonCookies.keys();
	                while(cookieNames.hasNext()){
	                    String cookieName = cookieNames.next();
	                    String cookieValue = "";
	                    try {
                            cookieValue = jsonCookies.getString(cookieName);
                        } catch (JSONException e) {
                        }
	                    boolean isNew = true;
	                    // Names and values that are blank after trimming are skipped. This
	                    // includes a key whose getString failed and left the value "".
	                    if(cookieName != null && !cookieName.trim().equals("") && cookieValue != null && !cookieValue.trim().equals("")){
	                        
	                        // Every stored cookie with the name is matched, whatever its domain or
	                        // path, so one key can update several cookies. An http-only match
	                        // still counts as found, so no new cookie is created beside it.
	                        for (HttpCookie cookie : cookies) {
	                            if(cookie.getName().equals(cookieName)){
	                                isNew = false;
	                                // http-only cookies cannot be changed from here
	                                if(!cookie.isHttpOnly()){
	                                    cookie.setValue(cookieValue);
	                                }
	                            }
	                        }
	                        if(isNew){
	                            HttpCookie cookie = new HttpCookie(cookieName, cookieValue);
	                            try {
	                    	     	// New cookies are tied to this connection's URI, for all of its paths: the
	                    	     	// cookie manager sends no cookie that has no path.
	                    	     	cookie.setPath("/");
	                    	     	// If the connection URL cannot be turned into a URI, the new
	                    	     	// cookie is dropped without notice.
	                    	     	cookieJar.add(urlConnection.getURL().toURI(), cookie);
                                } catch (URISyntaxException e) {
                                }
	                        }
	                        
	                    }
	                }
	            }
	        }
	    }

	    /**
	     * retryCount and cache are not used in this method.
	     */
	    public final ServiceResponse callService(URI serviceURI, String content, int retryCount,
	            boolean isParseJSON, final Integer settingsTimeout, boolean cache, JSONObject headers, JSONObject cookies) throws ServiceException {
	        // Order of work: open the connection, start the optional watchdog, set default headers
	        // and cookies, set up the POST, apply caller headers, write the body, read the status,
	        // read the body, parse if asked, then check for a status of 400 or above. A timeout or
	        // refused connection gives status 0, an unknown host goes through resolveOfflineError,
	        // and other I/O errors keep the status read so far.
	        long t0 = System.currentTimeMillis();
	        URL url = toUrl(serviceURI);
	      
	        ServiceResponse response = new ServiceResponse();
	        CallInfo info = new CallInfo();
	        
	        int responseCode = -1009; //We set a value that is not defined in order to figure out if it is set
	        
	        // This is the check that init ran. It comes after toUrl, so a bad URI fails first with
	        // its own error.
	        if(serviceUrl == null){
	            throw new ServiceException("Not correctly initialized. Call init first.");
	        }
	        
	            
	      Writer out = null;          
	      TimeoutWatchdog watchDog = null;
	      HttpsURLConnection urlConnection = null;
	      String httpResponse = null;
	      JSONObject jsonResult = null;
	        try{
	           
	            urlConnection = (HttpsURLConnection) url.openConnection();
	            if(settingsTimeout != null && settingsTimeout > 0){
	                
	                urlConnection.setConnectTimeout(settingsTimeout);
	                urlConnection.setReadTimeout(settingsTimeout);
	                // This is the same 1.5 times watchdog as in callNonServiceUrl, started before
	                // any header or body is sent, and ended with the call.
	                watchDog = new TimeoutWatchdog(urlConnection, (int)(settingsTimeout * 1.5)); 
	                watchDog.start();

	            }

	            setRequestHeaders(urlConnection);
	            applyCookies(urlConnection, cookies);
	            urlConnection.setRequestMethod("POST");
	            urlConnection.setDoOutput(true);
	            urlConnection.setDoInput(true);
	            urlConnection.setRequestProperty("Content-Type", "application/json");
	            // A null or empty body is sent as "{}", and Content-Length and writeContentSize
	            // are computed from that.
	            if(content == null || content.equals("")){
	                content = "{}";
	            }
	            // Content-Length is the byte count in the platform default charset, which the
	            // OutputStreamWriter below also uses. writeContentSize counts chars, so {"a":"é"}
	            // gives 10 bytes under UTF-8 but 9 chars.
	            urlConnection.setRequestProperty("Content-Length", String.valueOf(content.getBytes().length));
	            //let users override the headers that are set here
	            if(headers != null){
	                // Caller headers are applied last, so they replace any header set above,
	                // Content-Type and Content-Length included. A Cookie header in any letter case
	                // is ignored, so cookies travel only through the store. Keys whose getString
	                // failed are left with a blank value and skipped.
	                Iterator<String> headerKeys = headers.keys();
	                while(headerKeys.hasNext()){
	                    String headerKey = headerKeys.next();
	                    String headerValue = "";
	                    try {
	                        headerValue = headers.getString(headerKey);
	                    } catch (JSONException e) {
	                    }
	                    if(headerKey != null){
	                        if(!headerKey.trim().equals("") && !headerKey.trim().toUpperCase().equals("COOKIE") && headerValue != null && !headerValue.trim().equals("")){
	                            urlConnection.setRequestProperty(headerKey, headerValue);
	                        }
	                    }
	                    
	                }
	            }

	            // The counting stream sits below the buffer and the encoder, so writeBytes counts
	            // the encoded bytes passed to the connection, not the chars of content.
	            CountingOutputStream countingOut = new CountingOutputStream(urlConnection.getOutputStream());
	            out = new OutputStreamWriter(new BufferedOutputStream(countingOut));
	            
	            out.append( content );
	            out.flush();
	            // Closing the writer also closes the connection's output stream, which ends the
	            // request body before the status is read.
	            closeWriter(out);
	            
	            info.writeBytes = countingOut.getBytesWritten();
	            info.writeContentSize = content.length();
	            
	            // A 4xx or 5xx status does not throw here, so the body can still be read below;
	            // the value is kept for the error built after it.
	            responseCode = urlConnection.getResponseCode();
	            
	            httpResponse = readResponse(urlConnection, info);
	            
	            if(isParseJSON && httpResponse != null){
	                getLogger().warning("Since parsing JSON on android is done in java compared to native parsing in browser javascript, returning a JSON object from service may be time consuming. Please return a String and parse in browser if possible. ");
	                // With parsing on, a 4xx or 5xx reply whose body is not a JSON object ends as
	                // the parse error from parseJson, not as the status error below.
	                jsonResult = parseJson(url, httpResponse);
	            }
	            // Statuses of 400 and above throw here, carrying the body and headers. The body has
	            // already been read and, if asked, parsed.
	            if(getResponseCode(urlConnection)>=400){
                    // The fourth argument, which the copies below read back as getStatusText(),
                    // carries the error body here. The ServiceException clause below catches this
                    // exception and rethrows a copy.
                    throw new ServiceException(getResponseMessage(urlConnection), new Throwable(), responseCode, httpResponse, headersToJson(urlConnection.getHeaderFields()));
                } 
	            
	        }catch(SocketTimeoutException e){
	            // Timeouts get status 0 like an offline device, with the exception message as
	            // status text.
	            throw new ServiceException("timeout", e, 0, e.getMessage(), headersToJson(urlConnection.getHeaderFields()));
	        }catch(UnknownHostException e){
	            throw resolveOfflineError(e);
	        }catch(ConnectException e){
	            throw new ServiceException("offline", e, 0, e.getMessage(),headersToJson(urlConnection.getHeaderFields()));
	        }catch(IOException e){
	        	String error = "Error executing service call. callURL " + url + " " + e.getMessage();
	            // Other I/O failures keep whatever status and message the connection can still
	            // report, or -1 and null.
	            throw new ServiceException(error, e, getResponseCode(urlConnection), getResponseMessage(urlConnection), headersToJson(urlConnection.getHeaderFields()));
	        }
	        catch(ServiceException e){
	            // Rewraps the status error and parse failures raised inside the try, copying their
	            // status, text and headers.
	            throw new ServiceException(e.getMessage(), e, e.getStatusCode(), e.getStatusText(), e.getHeaders());
                
            }
	        finally {
	            closeWriter(out);
	            if(watchDog != null){
	                watchDog.interrupt();
	            }
	            long dt = System.currentTimeMillis() - t0;
	            
	            this.metrics.recordCall(this.getClass(), "callService", dt, info.toJsonString());
	            this.metrics.recordCall(this.getClass(), "callService-" + normalizeUri(serviceURI), dt, info.toJsonString());
	        }
	        
	        response.setInfo(info);
	        if(isParseJSON){
	            // With parsing on, data is the JSONObject.
	            response.setData(jsonResult);    
	        }else{
	            response.setData(httpResponse);
	        }
	        // Headers, status and message are read again from the finished connection; Set-Cookie
	        // and Cookie reach the plugin only through the cookies object.
	        response.setHeaders(headersToJson(urlConnection.getHeaderFields()));
	        response.setStatusCode(getResponseCode(urlConnection));
	        response.setStatusText(getResponseMessage(urlConnection));
	        // Cookies come from the whole store, not only those for serviceURI, and http-only ones
	        // are left out.
	        response.setCookies(getCookiesJson(urlConnection));
	       
	        return response;
	        
	        
	    }

	    
	    /**
	     * retries counts attempts, not extra tries: 3 allows at most three callService calls, run
	     * back to back with no pause, and the first success is returned. After the last failure, a
	     * copy of the last exception is thrown with its status, text and headers.
	     */
	    public ServiceResponse callServiceWithRetry(URI uri, String content,
	            boolean isJSONParsing, int retries, final Integer settingsTimeout, boolean cache, JSONObject headers, JSONObject cookies) throws ServiceException {
	        int retryCount = 0;
	        ServiceException lastException = null;
	        while(retryCount < retries){
	            try{
	                ServiceResponse response = callService(uri, content, retryCount, isJSONParsing, settingsTimeout, cache, headers, cookies);
	                return response;
	            }catch(ServiceException e){
	                lastException = e;
	                String msg = "callService: Call failed... Retry... retryCount=" + retryCount + " retryMax=" + retries;
	                    getLogger().severe(msg);
	                retryCount++;
	            }
	        }
	        throw new ServiceException(lastException.getMessage(), lastException, lastException.getStatusCode(), lastException.getStatusText(), lastException.getHeaders());
	    }

	    /**
	     * Builds the error for an unknown host: a ping to a public host tells a missing host from a missing network.
	     */
	    public final ServiceException resolveOfflineError(UnknownHostException e) {
	    	// Fallback result with status 0, the host error's message as text and no headers. It
	    	// is returned when the ping cannot be run or exits with a non-zero code.
	    	ServiceException offline = new ServiceException("offline", e, 0, e.getMessage(),null);
	    	
	    	try {
	    	    // The command waits at most 5 s. A timeout gives 503, exit code 0 means the
	    	    // network works so the host itself is unknown (404), and anything else, including
	    	    // a failure to start, gives "offline" with status 0. The address is the system
	    	    // property eqservice.pingAddress, 8.8.8.8 when it is not set.
	    	    Process process = Runtime.getRuntime().exec("ping -c 1 " + System.getProperty("eqservice.pingAddress", "8.8.8.8"));
	    	    
	    	    boolean finished = process.waitFor(5, TimeUnit.SECONDS);

	    	    if (!finished) {
	    	        process.destroy();
	    	        return new ServiceException("request not completed", e, 503, "global.error.RequestNotCompleted", null);
	    	    }

	    	    int exitCode = process.exitValue();
	    	    
	    	    if (exitCode == 0) {
	    	        return new ServiceException("not found", e, 404, e.getMessage(),null);
	    	    }
	    	}catch (Exception e2) {
	    	}
	    	return offline;
	    }

	    
	    /**
	     * Flattens connection headers to one string per name. getHeaderFields maps the status line
	     * under a null key, which the null check drops, and Set-Cookie and Cookie are dropped in
	     * any letter case. Several values are joined from the list's toString, so [a, b] becomes
	     * "a, b"; a single value is used as it is.
	     */
	    public JSONObject headersToJson(Map<String, List<String>> headerFields) {
	        JSONObject headers = new JSONObject();
	        if(headerFields != null){
	            Set<Map.Entry<String, List<String>>> entries = headerFields.entrySet();
	            for (Map.Entry<String, List<String>> thisEntry : entries) {
	                //"set-cookie" should not go into plugin data. Access the plugin through function calls.
	                //Cookies may or may not be http-only and to protect cookies we cannot send all set-cookie information back to browser memory!
	                String fieldId = thisEntry.getKey();
	                List<String> fieldValue = thisEntry.getValue();
	                if(fieldId != null && !fieldId.trim().equals("") && !fieldId.toUpperCase().equals("SET-COOKIE") && !fieldId.toUpperCase().equals("COOKIE")){
	                    try {
	                        String fieldValueJoined = "";
	                        if(fieldValue.size()>1){
	                            String fieldValueStr = fieldValue.toString();
	                            fieldValueJoined = fieldValueStr.substring(1, fieldValueStr.length() - 1);
	                        }else{
	                            fieldValueJoined = fieldValue.get(0);
	                        }
	                        headers.put(fieldId, fieldValueJoined);
	                    } catch (JSONException e) {
	                        //we ignore. better to send back something than to throw exceptions here
	                    }
	                }
	                
	            }
	        }
	        return headers ;
	    }

	    /**
	     * Returns -1 when there is no connection or the status cannot be read, so it can be called
	     * inside catch blocks without raising a second exception.
	     */
	    public final Integer getResponseCode(HttpURLConnection urlConnection) {
	        Integer responseCode = -1;
	        if(urlConnection != null){
	            try{
	                responseCode = urlConnection.getResponseCode();
	            }catch(Exception ignore ){
	            }
	        }
	        return responseCode;
	    }

	    /**
	     * Works like getResponseCode, with null as the failure value.
	     */
	    public final String getResponseMessage(HttpURLConnection urlConnection) {
	        String responseMessage = null;
	        if(urlConnection != null){
	            try{
	                responseMessage = urlConnection.getResponseMessage();
	            }catch(Exception ignore ){
	            }
	        }
	        return responseMessage;
	    }

	    /**
	     * Returns null before init, when there is no cookie manager, but an empty object when the
	     * store holds no cookies. Only non-http-only cookies are copied. The connection argument
	     * is not consulted, so the result covers every stored cookie.
	     */
	    public final JSONObject getCookiesJson(HttpURLConnection urlConnection) {
	        JSONObject cookies = new JSONObject();
	         if(cookieManager != null && cookieManager.getCookieStore() != null){
	                CookieStore cookieJar = cookieManager.getCookieStore();
	                List<HttpCookie> cookieList = cookieJar.getCookies();
	                
	                if(cookieList != null && !cookieList.isEmpty()){
	                    for (HttpCookie cookie : cookieList) {
	                        if(!cookie.isHttpOnly()){
	                        String key = cookie.getName();
	                        //The following approach may overwrite 
	                        //if there are multiple cookies with same name but with different path settings
	                            try {
	                                cookies.put(key,cookie.getValue());
	                            } catch (JSONException e) {
	                            }
	                            
	                        }
	                    }
	                }
	         }else{
	             return null;
	         }
	        return cookies;
	    
	    }

	    /**
	     * Summary of the timings that the calls above record in metrics.
	     */
	    public String getStats(){
	        return metrics.summarize(false);
	    }
	    
	    /**
	     * Creates the pinner once, then tries initPrivate up to retryCount times, passing the
	     * attempt index. The init-public duration is measured from before the first attempt, so it
	     * includes failed attempts. The last failure is rethrown as a copy, as in
	     * callServiceWithRetry.
	     */
	    public URL initWithRetry(URL url, String authToken, boolean denyFollowRedirects, int retryCount, BuildMode buildMode) throws ServiceException{
	        
	        long t0 = System.currentTimeMillis();
	        ensureCertificatePinner();
	        
	        ServiceException lastException = null;
	        int currentRetry = 0;
	        while(currentRetry < retryCount){
	            try{
	                URL newUrl = initPrivate(url, authToken, currentRetry, denyFollowRedirects, buildMode);
	                long dt = System.currentTimeMillis() - t0;
	               
	                metrics.recordDuration(this.getClass(), "init-public", dt);
	                return newUrl;
	            }catch(ServiceException e){
	                lastException = e;
	                String msg = "init-public: Call failed... Retry... currentRetry=" + currentRetry + " retryMax=" + retryCount;
	                getLogger().severe(msg);
	                currentRetry++;
	            }
	        }
	        throw new ServiceException(lastException.getMessage(), lastException, lastException.getStatusCode(), lastException.getStatusText(), lastException.getHeaders());
	        
	    }
	    
	    /**
	     * Initializes the connection with a single attempt.
	     *
	     * @return the resolved service URL
	     * @throws ServiceException 
	     */
	    public URL init( URL url, String authToken, boolean denyFollowRedirects, BuildMode mode) throws ServiceException{
	        
	        // One attempt only; a failure comes back as the copy that initWithRetry throws.
	        return initWithRetry( url, authToken, denyFollowRedirects, 1, mode);
	        
	    }

	    /**
	     * Requests url, checks the pin, stores the reply's cookies and drains the body, then
	     * follows 301 and 302 by calling itself with counter + 1. counter starts at 0 and a call
	     * with counter above 10 returns null, so at most ten redirects are followed and an
	     * eleventh gives null. A final 200 returns the connection's URL, and any other status
	     * returns null.
	     */
	    public final URL followRedirects(URL url, int counter, BuildMode buildMode) throws ServiceException{	    		    	
	    	Integer offlineState = 0;
	    	Integer certificateHttpCode = 526;	    	
	    	
	        try {
	        	if(counter > 10){
	            getLogger().fine("To many redirects... Give up... ");
	                return null;
	            }
	            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
	            setRequestHeaders(con);
	            applyCookies(con, null);
	            // Only the connect time is bounded; no read timeout is set here.
	            int timeout = 29000; //in milliseconds
	            con.setConnectTimeout(timeout);
	            // Connecting first completes the TLS handshake before verifyPin gets the
	            // connection and before any status or body is used.
	            con.connect();
	            // check that the connection uses the pinned certificate
	            if(!certificatePinner.verifyPin(con, buildMode)){
	                // 526 is the status every certificate failure here uses. The ServiceException
	                // clause below catches this exception and rethrows a copy.
	                throw new ServiceException("certificate error", new Throwable(), certificateHttpCode, "validate certificate pinning failed", null);
	            }
	            int responseCode = con.getResponseCode();
	            
	            // The reply's cookies are put into the manager before the next hop, so the
	            // redirect target receives cookies set by the hop before it.
	            storeCookies(con);
	            
	            // the response is read and discarded
	            CallInfo stats = new CallInfo();
	            String httpResponse = readResponse(con, stats);
	            // Only 302 and 301 are followed; 303, 307 and 308 fall through to the else branch
	            // and give null.
	            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
	                URL newURL = new URL(url, con.getHeaderField("Location"));
	                return followRedirects(newURL, counter + 1, buildMode);
	            } else {
	                if(responseCode == HttpURLConnection.HTTP_OK){
	                    return con.getURL();
	                }else{
	                    return null;
	                }
	            }
	        } catch(SocketTimeoutException e){
	            // Timeouts and refused connections get status 0, the offline state; SSL and other
	            // I/O errors get 526.
	            throw new ServiceException("timeout", e, offlineState, e.getMessage(),null);
	        }catch(UnknownHostException e){
	            throw resolveOfflineError(e);
	        }catch(ConnectException e){
	            throw new ServiceException("offline", e, offlineState, e.getMessage(),null);
	        }catch(SSLException e){
	            // SSLException is an IOException, so this clause must stay before the general
	            // IOException clause.
	            throw new ServiceException("certificate error", e, certificateHttpCode, e.getMessage(),null);
	        }catch(IOException e){
	            throw new ServiceException("EM init connection exception: certificate error ", e, certificateHttpCode, e.getMessage(), null);
	        }catch(ServiceException e){
                // Keeps the status of a pin failure or of a deeper redirect level, which the last
                // clause would otherwise turn into 526.
                throw new ServiceException(e.getMessage(), e, e.getStatusCode(), e.getStatusText(), e.getHeaders());
                
            }catch(Exception e){
                // Any other exception, unchecked ones included, is reported as a certificate error
                // with 526.
                throw new ServiceException("certificate error", e, certificateHttpCode, e.getMessage(), null);
            }


	    }

	    
	    /**
	     * One init attempt: it resets the cookie state, resolves the final URL and stores it in
	     * serviceUrl.
	     */
	    public final URL initPrivate(URL url, String authToken, int counter, boolean denyFollowRedirects, BuildMode buildMode) throws ServiceException{
	        
	        try {
	            long t0 = System.currentTimeMillis();
	            // The auth token travels as the User-Agent header that setRequestHeaders adds to
	            // the redirect requests and to every callService request.
	            this.userAgent = authToken;
	            
	            // The query is dropped before the first request, except that a changePw URL gets
	            // ?dummy=1 (see adjustUri).
	            URL tryURL = normalizeUri(url.toURI()).toURL();
	            
	            // A new in-memory store that accepts every cookie replaces the previous manager,
	            // so each init starts without earlier cookies. Installing it as the JVM default
	            // lets HttpURLConnection use it for requests in the whole process.
	            this.cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	            CookieHandler.setDefault(cookieManager);
	            

	            // With redirects denied, the normalized input URL is used as it is, with no
	            // request and no pin check.
	            if(!denyFollowRedirects){
	                tryURL = followRedirects(tryURL, 0, buildMode);
	            }
	            
	            // serviceUrl is normalized again, but the method returns tryURL as it is. After
	            // redirects, the returned URL can therefore carry a query that serviceUrl lacks.
	            this.serviceUrl = normalizeUri(tryURL.toURI()).toURL();
	            
	            long dt = System.currentTimeMillis() - t0;
	            
	            metrics.recordDuration(this.getClass(), "init-private", dt);
	            
	            return tryURL;
	        }catch(ServiceException e){
                 throw new ServiceException(e.getMessage(), e, e.getStatusCode(), e.getStatusText(), e.getHeaders());
                
            }catch(Exception e){
	            
                String msg = "Error executing init service call. callURL " + e.getMessage();
                // Any other failure, including a URL that cannot be turned into a URI, becomes a
                // certificate error with 526.
                throw new ServiceException("certificate error", e, 526,msg, null);
                
	        }
	       
	    }

	    /**
	     * Builds the pinner and its socket factory on first use only; later calls keep the same
	     * pinner.
	     */
	    public final void ensureCertificatePinner() throws ServiceException {
	        if(this.certificatePinner == null){
	            this.certificatePinner = new SslPinner();
	            this.certificatePinner.createSocketFactory();
	        }
        }

    /**
     * Only a JSON object is accepted, so a body that is a top-level array or plain text fails with
     * a ServiceException. The parse time is recorded only on success.
     */
    public JSONObject parseJson(URL url, String result) throws ServiceException {
	        long t0 = System.currentTimeMillis();
	        
	        JSONObject jsonResult = null;
	        try{
	            jsonResult = new JSONObject(result);
	        }catch(Exception e){
	            String msg = "Could not parse service result to JSON. callURL=" + url;
	            getLogger().severe(msg);
	            throw new ServiceException(msg, e, null);
	                    
	        }
	        long dt = System.currentTimeMillis() - t0;
	        
	        metrics.recordDuration(this.getClass(), "parseJSONJava", dt);
	        return jsonResult;
	    }

	    /**
	     * Reads the response body, from the error stream if there is one.
	     * @return the body
	     * @throws IOException if reading fails, a read timeout included
	     */
	    public final String readResponse(HttpURLConnection urlConnection, CallInfo info) throws IOException {
	        // Reads the whole body into one string. The error stream takes priority, so a 4xx or
	        // 5xx reply with a body comes back as text instead of throwing.
	        StringBuilder sb = new StringBuilder();
	        String line = "";
	        
            CountingInputStream countingIn = null;
            BufferedReader rd = null;
	        try{
	            // When an error stream exists it is read instead of the normal body. Either is
	            // gunzipped when the response says so.
	            InputStream body = urlConnection.getErrorStream();
	            if(body == null){
	                body = urlConnection.getInputStream();
	            }
	            countingIn = new CountingInputStream(body);
	            // Only an exact, lower-case "gzip" value turns on decompression. The counter sits
	            // below the GZIPInputStream, so readBytes counts compressed bytes while
	            // readContentSize counts decoded chars.
	            if("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))){
	                rd = new BufferedReader(new InputStreamReader(new GZIPInputStream(countingIn)));
	            }else{
	                rd = new BufferedReader(new InputStreamReader(countingIn));
	            }
	            
	            // readLine drops each line ending and one \n is appended in its place. So "a\r\nb"
	            // (4 chars) comes back as "a\nb\n" (4 chars) and "ab" as "ab\n" (3 chars);
	            // readContentSize measures the result.
	            while( (line = rd.readLine()) != null ){
	                sb.append(line).append("\n");
	            } 
	            
	            // Set only when the read finishes. On an IOException both read fields stay -1, and
	            // the exception reaches the caller after the reader is closed.
	            info.readBytes = countingIn.getBytesRead();
	            
	        }  finally {
	            closeReader( rd );
	        }
	        String text = sb.toString();
	        info.readContentSize = text.length();
	        return text;    
	    }

	    
	    /**
	     * Stores the reply's Set-Cookie headers under the connection's URL. cookieManager must
	     * exist, which initPrivate ensures before followRedirects calls this.
	     */
	    public final void storeCookies(HttpURLConnection con) throws IOException {
	        try{
	            cookieManager.put(con.getURL().toURI() , con.getHeaderFields());
	        }catch(URISyntaxException e){
	            getLogger().severe("Could not convert URL to URI");
	        }
	        
        }
	    /**
	     * Removes the query part of the URI, keeping the password change query.
	     */
	    public final URI normalizeUri(URI uri) throws ServiceException {
	        return adjustUri(uri, false);
	    }
	    
	    /**
	     * Removes the query part of the URI and appends the query needed for login
	     * (only when the flag is set) or for password change.
	     * 
	     * @throws ServiceException 
	     */
	    public final URI adjustUri(URI uri, boolean removeAllRequestParams) throws ServiceException {
	        
	        if(uri == null) return null;
	        String newUrl = uri.toString();
	        int posToFind = newUrl.indexOf("?");
	        // A "?" at index 0 is not treated as a query. The cut also drops any fragment after
	        // the query.
	        if(posToFind > 0){
	            newUrl = newUrl.substring(0, posToFind);
	        }
	        if(removeAllRequestParams && uri.toString().contains("login")){
	            newUrl = newUrl + "?login&originator=mobile";
	        }else if(uri.toString().contains("changePw")){
	        	newUrl = newUrl + "?dummy=1";
	        }
	        try {
	            return new URI(newUrl);
	        } catch (URISyntaxException e) {
	            String msg = "Could not remove query part from URI. e=" + e;
	            getLogger().log(Level.SEVERE, msg, e);
	            throw new ServiceException(msg, e, null);
	        }
	    }

	    
	    /**
	     * Only read() and close() are overridden, so the array reads of InputStream pass through it
	     * one byte at a time, and every byte goes through the counter.
	     */
	    public static class CountingInputStream extends InputStream {
	        public long bytesRead = 0;
	        public InputStream delegate;
	        
	        public CountingInputStream(InputStream delegate){
	            this.delegate = delegate;
	        }
	        
	        public long getBytesRead() {
	            return bytesRead;
	        }
	        
	        @Override
	        public int read() throws IOException {
	            int b = delegate.read();
	            // End of stream (-1) is not counted, so the total equals the bytes the delegate
	            // actually returned.
	            if(b != -1){
	                bytesRead += 1;
	            }
	            return b;
	        }
	        
	        @Override
	        public void close() throws IOException {
	            delegate.close();
	        }
	    }
	    
	    /**
	     * Besides flush() and close(), only write(int) is overridden, so the array writes of
	     * OutputStream pass through it byte by byte.
	     */
	    public static class CountingOutputStream extends OutputStream {
	        public long bytesWritten = 0;
	        public OutputStream delegate;
	        
	        public CountingOutputStream(OutputStream delegate){
	            this.delegate = delegate;
	        }
	        
	        public long getBytesWritten() {
	            return bytesWritten;
	        }
	        
	        @Override
	        public void write(int b) throws IOException {
	            // The byte is counted before it is passed on, so a byte whose write throws is
	            // still counted.
	            bytesWritten += 1;
	            delegate.write(b);
	        }
	        
	        @Override
	        public void flush() throws IOException {
	            delegate.flush();
	        }
	        
	        @Override
	        public void close() throws IOException {
	            delegate.close();
	        }
	    }
	    
	    /**
	     * Converts the URI for opening a connection. A MalformedURLException, such as one for an
	     * unknown scheme, is logged and becomes a ServiceException.
	     */
	    public final URL toUrl(URI uri) throws ServiceException{
	        try {
	            return uri.toURL();
	      
	        } catch (MalformedURLException e) {
	            String msg = "Could not convert back to URL. e=" + e;
	            logger.log(Level.SEVERE, msg, e);
	            throw new ServiceException(msg, e, null);

	        }
	    }
	
}
