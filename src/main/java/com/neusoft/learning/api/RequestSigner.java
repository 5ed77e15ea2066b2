/*
 * Builds a signed query string from request parameters kept in a key-sorted map. addParams puts
 * the fixed appKey, messageFormat and v entries first and then the caller's, so caller keys of the
 * same name win. computeSign hashes the parameters wrapped in the secret key, and buildSignedQuery
 * puts that sign first, so every parameter must be added before it is called.
 */
package com.neusoft.learning.api;

import com.neusoft.learning.manager.HashUtils;

import org.xutils.common.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Retrieve request params<br>
 * add parameter names and values to map <br>
 *
 */

public class RequestSigner {

    private static String token = "",
    	                  version = "1.0",
    	                  format="json",
    	                  nonce=UUID.randomUUID().toString(),
    	                  reserved="",
    	                  language="zh_CN";
    public static String defaultResult="0";
    private StringBuffer buffer = new StringBuffer();
    /**
     * Entries accumulate across calls and are never removed; a repeated key keeps its last value.
     */
    private Map<String, String> params = new TreeMap<>();

    public static String buildSignedQuery(RequestSigner signer)
    {
    	// For params {a=1, v=1.0} the result is sign=<hash>&a=1&v=1.0, with entries in key order.
    	String sign="sign="+signer.computeSign();
    	for (Map.Entry<String,String> entry:signer.params.entrySet())
    	{
    		System.out.println("key= "+entry.getKey()+" and value= "+entry.getValue());
    		sign = sign + "&"+entry.getKey()+ "="+entry.getValue();
    	}
    	LogUtil.d("params="+sign);
        return sign;
    }

    public void addCommonParams()
    {
    	params.put("appKey","YOUR_APP_KEY");
		params.put("messageFormat", format);
		params.put("v", version);

    }

    public void addParams(Map<String,String> Params)
    {
    	addCommonParams();
    	this.params.putAll(Params);

    }

   

    public String computeSign() {
    	StringBuffer result=new StringBuffer();
    	try{
		    final String secretKey="YOUR_SECRET_KEY";//替换为注册APP后获取到的secretKey;
		    StringBuffer paramsLengthKeyValue=new StringBuffer();
		    List<String> keys=new ArrayList<>(params.size());
		    keys.addAll(params.keySet());
		    Collections.sort(keys);
		    // With {a=1, v=1.0} the hashed text is the secret, then a1v1.0, then the secret again,
		    // joined without separators.
		    paramsLengthKeyValue.append(secretKey);
		    for(String key:keys){
		    	paramsLengthKeyValue.append(key).append(params.get(key));
		    }
			paramsLengthKeyValue.append(secretKey);
			result=HashUtils.hash(HashUtils.hash(paramsLengthKeyValue.toString()));
    	}catch(Exception e){}
		// If anything above throws, result stays empty and an empty string is returned.
		return result.toString();
    }

}
