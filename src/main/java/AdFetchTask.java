/*
 * Timer task that reads an address line from the /ad resource, splits it into host and path, and
 * stores the result of Downloader.fetch in NetLoader.adData. Shared NetLoader flags set the order:
 * adPending asks for one attempt and is cleared after it, the next run then sets adDone, and
 * adDone makes later runs return at once. An IOException sets adState to 2.
 */
import java.io.IOException;
import java.util.TimerTask;

final class AdFetchTask extends TimerTask
{
	public final void run()
	{
		if(NetLoader.adDone)
    	{
    		return;
    	}
		if(!NetLoader.adPending)
    	{
    		NetLoader.adDone = true;
    	}
    	
    	if(NetLoader.adPending)
    	{
    		String adString;
    		adString =Downloader.readResource("/ad");
    		
    		int hostStart = adString.indexOf("//", 0);
        	int pathStart = adString.indexOf("/", hostStart+3);
        	if(pathStart == -1)
        	{
        		// An address with no path: the host runs to the end of the line and the path is empty.
        		adString = adString.trim() + "/";
        		pathStart = adString.length() - 1;
        	}
	        
	        String host = adString.substring(hostStart + 2, pathStart);
	        String path = "";
	        
	        int i = pathStart;
	    	
	        // The path runs to the first CRLF after it, or to the end of the text.
	        if(adString.indexOf("\r\n", i) == -1)
	    	{
	    		path = adString.substring(i+1,adString.length());
	    	}
	    	else
	    	{
	    		path = adString.substring(i+1,adString.indexOf("\r\n", i));
	    	}
	        
	        try
			{
	        	NetLoader.adData =Downloader.fetch(host, path);
	        }
	        catch(IOException ioe)
	        {
	        	NetLoader.adState = 2;
	        }
	        NetLoader.adPending = false;
    	}
	}
}
