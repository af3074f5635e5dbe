/*
 * Fetches a page over HTTP and returns its body as text: address and parameters are joined, spaces
 * encoded, the connection opened with fixed timeouts and the body read line by line. Exceptions
 * are logged and swallowed, so callers get null, or the server's status message if the failure
 * came after it was read.
 */
package com.valvalix.mean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class QuMiOfURLConnection {
	
	/**
	 * Tag for the address log messages; the failure message uses its own tag.
	 */
	private static final String QuMi_URL_CONNECTION = "QuMiURLConnection";
	
    
    /**
     * 参数为默认空字符串
     * @param baseURL 连接的地址
     * @return 返回连接成功或者失败的 页面信息
     */
	public String connectToURL(String baseURL) {
        return connectToURL(baseURL, "");
    }
	
	
	/**
     * 參數為输入的连接地址值
     * @param baseURL 连接的地址 
     * @param params 拼接在地址后的参数
     * @return 成功or 失败信息 
     */
	public static String connectToURL(String baseURL, String params) {

        URL url;
        
		String response = null;
        try {
        	
        	// No separator is inserted between the two parts, so params must already begin with
        	// whatever the address needs.
        	String urlsb = baseURL + params;			//链接字符串
        
        	urlsb = urlsb.replaceAll(" ", "%20");			//空格替换为 %20
        	
        	QuMiOfLog.i(QuMi_URL_CONNECTION, "原始地址baseURL: " + baseURL);	//连接网址
        	QuMiOfLog.i(QuMi_URL_CONNECTION, "请求地址requestURL: " + urlsb);	//连接网址
        
        	url = new URL(urlsb);
        	
        	HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        	// Milliseconds: 15 seconds to connect, 30 seconds for each read.
        	urlConnection.setConnectTimeout(15000);
        	urlConnection.setReadTimeout(30000);
        	response = urlConnection.getResponseMessage();
        	urlConnection.connect();
        	
        	
        	BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        	StringBuilder sb = new StringBuilder();
        	String line = null;
        	// Each line gets a newline appended, so the result ends with one even if the body did
        	// not.
        	while ((line = rd.readLine()) != null) {
        		sb.append(line + '\n');
        	}
        	
    		response = sb.toString();

        }catch (Exception e) {
        	QuMiOfLog.e("qumi连接", "exception: 连不上服务器or木有网络");
        	
        }
        
        return response;
    }
}
