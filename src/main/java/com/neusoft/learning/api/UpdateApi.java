/*
 * Prepares the online update request on one static RequestSigner: addUpdateParams adds method,
 * version and type, then getSignedQuery returns the signed query. The signer is never reset, so
 * earlier parameters stay and later calls overwrite same keys.
 */
package com.neusoft.learning.api;

import java.util.Map;
import java.util.TreeMap;

/**
 * :api<br>
 *
 */
public class UpdateApi {

    public static String method="base.onlineupdate";
    private static RequestSigner signer=new RequestSigner();

    public static String getSignedQuery()
    {
    	return RequestSigner.buildSignedQuery(signer);
    }


    /**
     * The query must be taken afterwards with getSignedQuery.
     */
    public static void addUpdateParams( String version, String type){
		Map<String, String> map = new TreeMap<String,String>();
        map.put("method", method);
        map.put("version", version);
        map.put("type", type);
        signer.addParams(map);
    }

}
