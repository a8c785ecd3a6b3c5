/*
 * Holds a Box account whose OAuth token is kept as a JSON string, converted with the Box library's
 * parser, so the token travels with Java serialization while the client does not. getClient lazily
 * builds a BoxNetAuth from that token, connects it and caches it in a transient SoftReference.
 * After garbage collection or deserialization, the next call builds and connects a new client.
 * saveToken replaces the stored JSON, which only clients built afterwards read.
 */
package com.fenlerel.office.onlineDocs.accounts;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.jsonparsing.BoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.BoxResourceHub;
import com.fenlerel.boxnet.BoxNetAuth;
import com.fenlerel.office.AppResources;

import java.lang.ref.SoftReference;

public class BoxNetAccountV2 extends BaseAccount
{
	@Override
	public String getType()
	{
		return "net.box";
	}
	
	private static final long serialVersionUID = 1L;
	
	private String _boxTokenJSON;
	private transient SoftReference<BoxNetAuth> boxNetClient;
	
	@Override
	public String getEntryName()
	{
		return "Box";
	}

	@Override
	public Drawable getIcon(Context context)
	{
		return context.getResources().getDrawable(AppResources.DrawableIds.box);
	}	
	
	@Override
	public int getEntryType()
	{
		return AppResources.StringIds.box_type;
	}
	
	public BoxNetAccountV2(String name, BoxOAuthToken token)
	{
		super(name);
		try
		{
			// A null token stores null JSON; a conversion failure is rethrown wrapped in a
			// RuntimeException.
			_boxTokenJSON = (token != null) ? new BoxJSONParser(new BoxResourceHub()).convertBoxObjectToJSONString(token) : null;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public void saveToken(BoxOAuthToken token)
    {
    	try
		{
    		_boxTokenJSON = new BoxJSONParser(new BoxResourceHub()).convertBoxObjectToJSONString(token);    		
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
    }
	
	public BoxNetAuth getClient()
	{
	    BoxNetAuth client = null;
	    if (boxNetClient!=null)
            client = boxNetClient.get();
        // With no stored JSON the client starts from an empty BoxOAuthToken; otherwise the JSON is
        // parsed as BoxAndroidOAuthData.
        if (client==null)
        {
            BoxOAuthToken token;
            if (_boxTokenJSON==null)
                token = new BoxOAuthToken();
            else 
            {
                BoxAndroidOAuthData tokenV2 = new BoxJSONParser(new BoxResourceHub()).parseIntoBoxObjectQuietly(_boxTokenJSON, BoxAndroidOAuthData.class);
                token = tokenV2;
            }                
            client = new BoxNetAuth(this, token);
            client.connect();
            boxNetClient = new SoftReference<BoxNetAuth>(client);
        }
        return client;	
	}
}
