/*
 * Static helpers for a MIDP game, sharing GameCanvas.font and the canvas size. They keep one
 * string in each named RecordStore, pull a parent directory out of a path, load images only once,
 * and draw tiles and clamped image regions. They also wrap and draw text that carries colour
 * markers. In that text '#', '$' and '*' switch to a highlight colour, '/' restores the previous
 * colour and '&' forces a line break. wrapText and wrapTextByHeight carry the active marker onto
 * each new line they start, so drawMarkedString keeps the colour across lines.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Util 
{
	/**
	 * Restores the clip to the whole GameScreen canvas after a clipped draw.
	 */
	public static void resetClip(Graphics g)
    {
        g.setClip(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
    }

	 /**
	  * Reads the single UTF string stored in record 1 of the named store. It returns null when the
	  * store is empty or any step throws. Opening with create set to true means that reading a new
	  * name creates an empty store.
	  */
	 static String loadString(String nombre)    
     {
	      RecordStore rs = null;
	      String cadena;
	        try 
	        {
	        	
	                rs = RecordStore.openRecordStore(nombre, true);
	                if (rs.getNumRecords() > 0) 
	                {
	                        /* get data */
	                        byte[] data = rs.getRecord(1);
	                        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
	                        DataInputStream inputDataStream = new DataInputStream(inputStream);
	                        cadena=inputDataStream.readUTF();
	                        inputStream.close();
	                        inputDataStream.close();
	                        rs.closeRecordStore();
	                        return cadena;
	                }
	                else
	                {
	                        rs.closeRecordStore();
	                }
	        }
	        catch (Exception ex) 
	        {               
	        }
	        
	        return null;
	} 
	//***************************************************************************************************

	static void saveString(String nomRMS,String cad)    
	{
                    // Keeps exactly one string per store. writeUTF frames the text with a two-byte
                    // length so loadString's readUTF can read it back, and any failure is silently
                    // dropped.
                    RecordStore rs = null;
                    byte[] data;
        	        try 
        	        {
                	        rs = RecordStore.openRecordStore(nomRMS, true);
                	        int numRecords = rs.getNumRecords();
                	        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
         	                DataOutputStream outputDataStream = new DataOutputStream(outputStream);
                	        outputDataStream.writeUTF(cad);
                       
                            data = outputStream.toByteArray();
                             
                            outputDataStream.close();
                            outputStream.close();
                       
                            // The first save adds the record that gets id 1; later saves overwrite
                            // it instead of adding more.
                            if (numRecords == 0)
                            {
                                    rs.addRecord( data, 0, data.length);
                            }
                            else 
                            {
                                    rs.setRecord(1, data, 0, data.length);
                            }
                       
                            rs.closeRecordStore();
                    }
                    catch (Exception ex) 
                	{
                    }
	        
        
	}//***************************************************************************************************

	/**
	 * Returns the text before the last '/'. For "/a/b.png" the backward scan stops at index 2 and
	 * returns "/a". A slash only at index 0, as in "/x", or no slash at all gives "". path must be
	 * non-empty, because substring(-1, 0) would throw.
	 */
	static  String parentPath( String path )
    {
        String newPath = "";
        String temp = "";
        int ini = path.length()-1;
        int fin = path.length();
        temp = path.substring(ini, fin);
        
        // walk back one character at a time until a '/' is found
        while( !temp.equals("/") )
        {
            if( --ini < 0 )
               break;
            fin--;
            temp = path.substring(ini, fin);
        }
        
        if( ini > 0 ) {
            newPath = path.substring(0, ini);
        } else {
            return "";
        }
        return newPath;

    }//***************************************************************************************************

	/**
	 * Caches an image: a non-null img is returned unchanged, otherwise the image is created from
	 * the resource path cadena. A failed load returns null, so a later call tries again.
	 */
	public static Image loadImage( Image img , String cadena)    
	 {  
        if (img != null)
        {
            return img;
        }
        try
        {
            img = Image.createImage(cadena);
        }
        catch (Exception e)
        {
        }
        
        return img;
    }//****************************************************************************************************

	 /**
	  * Draws tile number col from a sheet laid out in rows of tiles of size ancho by alto. With a
	  * 64-pixel-wide sheet and ancho 16 there are 4 tiles per row, so col 6 is row 1, column 2.
	  * The sheet is then drawn at x-32, y-alto, clipped to the tile cell at x,y. ancho must not
	  * exceed the sheet width, or rcol is 0 and the division throws ArithmeticException.
	  */
	 public static void drawTile( GameCanvas canvas,Graphics g, Image  image, int x, int y, int ancho, int alto, int col )
	    {
	        int rcol = image.getWidth()/ancho;
	        int row  = col/rcol;
	        int colX = x-((col%rcol)*ancho);
	        int rowY = y-((row)*alto);
	        
	        g.setClip(x,y,ancho,alto);
	        g.drawImage(image,colX,rowY,Graphics.TOP | Graphics.LEFT);
	        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	    }//***************************************************************************************************
	 /**
	  * Clearing the sign bit keeps the result in 0 to num-1. For nextInt -5 the mask gives
	  * 2147483643, and modulo 10 that is 3. num must be positive, and a null generator yields -1.
	  */
	 public  static int randomInt( Random  ran , int num)
	    {
	        if ( ran != null )
	        {
	             return (ran.nextInt() & 0x7fffffff) % num;
	        }
	        return -1;
	    }//***************************************************************************************************
	 /**
	  * Packs two 0/1 flags into two bits, with value_1 as the high bit: (1,0) gives 2, (0,1) gives
	  * 1 and (1,1) gives 3. Any value other than 0 or 1 gives 0.
	  */
	 public  static byte encodePair( int value_1 , int value_2 )
	    {
	        
	        byte res = 0;
	        if ( value_1 == 0 && value_2 == 0 )
	        {
	            res = 0;
	        }
	        else if ( value_1 == 1 && value_2 == 0 )
	        {
	            res = 2;
	        }
	        else if ( value_1 == 0 && value_2 == 1 )
	        {
	            res = 1;
	        }
	        else if ( value_1 == 1 && value_2 == 1 )
	        {
	            res = 3;
	        }
	        return res;
	    }//***************************************************************************************************
	 /**
	  * Shrinks w and h so the region stays inside the image; for a 100-pixel-wide image, xSrc 80
	  * with w 50 gives w 20. A non-positive w or h draws nothing.
	  */
	 public static void drawImageRegion(Graphics g, Image image, int xSrc, int ySrc, int w, int h, int trass, int posX, int posY, int AnchorPoint)
	    {
	        if ( w > 0 && h > 0 )
	        {
	            if ( w > image.getWidth() )
	            {
	                w = image.getWidth();
	            }
	            if ( h > image.getHeight() )
	            {
	                h = image.getHeight();
	            }
	            if ( xSrc + w > image.getWidth() )
	            {
	                w = image.getWidth() - xSrc ;
	            }
	            if ( ySrc + h > image.getHeight() )
	            {
	                h = image.getHeight() - ySrc;
	            }
	            g.drawRegion(image, xSrc, ySrc, w, h, trass, posX, posY, AnchorPoint);
	        }
	    }

	 /**
	  * Draws the w by h region starting at the image's top-left corner, with anchor 0 and the
	  * given transform.
	  */
	 public static void drawImageRegionAt(Graphics g, int trass, Image image, int posX, int posY, int AnchorPoint, int reserved, int w, int h, int retornar)
	    {
	        drawImageRegion(g, image, 0, 0, w, h, trass, posX, posY, 0);
	    }
	 
	 /**
	  * Splits string into lines whose measured width fits width pixels and returns them, or null
	  * for an empty string. Markers stay in the lines. With 5-pixel characters and width 12,
	  * "x#abc" becomes "x#", "#ab" and "#c": the '#' is remembered in bb when it is read, then
	  * prepended to each following line.
	  */
	 static String[] wrapText(String string,int width)
	    {
	    	
	    	
	    	Vector str = new Vector();
	    	String bb = null;
	    	String ba = null;
	        
	        // ba stays non-null only when the text itself begins with a marker, and then no line
	        // gets a carried marker.
	        if(string.length() > 0 &&
	        		!(ba = string.substring(0, 1)).equals("#")
	        		&& !ba.equals("$")
	        		&& !ba.equals("*"))
	        {
	            ba = null;
	        }
	        
	        do
	        {
	        	String result = "";
	        	String last = null;
	        	int xw = 0;
	        	
	        	// The prepended marker is not added to xw, so it takes no room in the width count.
	        	if(bb != null && ba == null)
	        	{
	        		result = bb+result;
	        	}
	        	
	            while( true )
	            {
	                if( string.length() > 0 )
	                {
	                    String ch = "";
	                    String ca = string.substring(0, 1);
	                    
	                    if(ca.equals("#"))
	                    {
	                    	bb = ca;
	                    }
	                    else if(ca.equals("$"))
	                    {
	                    	bb = ca;
	                    }
	                    else if(ca.equals("*"))
	                    {
	                    	bb = ca;
	                    }
	                    else if(ca.equals("/"))
	                    {
	                    	bb = null;
	                    }
	                    else if(ca.equals("&"))
	                    {
	                    	// An '&' is consumed without being kept. It ends the current line only
	                    	// when that line has text, so repeated '&' produce no empty lines.
	                    	string = string.substring(1, string.length());
	                        
	                        if(!result.equals(""))
	                        {
	                        	str.addElement(result);
		                        result = "";
		                        xw = 0;
	                        }
	                        continue;
	                    }
	                    
	                    ch = string.substring(0, 1);
	                    last = result;
	                    result = result + ch;
	                    
	                    int cw = GameCanvas.font.stringWidth( ch );
	                    xw += cw;
	                    
	                    // The character that overflows is dropped from this line and kept in the
	                    // string, so it begins the next line; the first character of a line always
	                    // stays, even when it alone is wider than width. Markers are measured like
	                    // visible characters here.
	                    if( xw > width && xw > cw )
	                    {
	                        result = last;
	                        break;
	                    }
	                    string = string.substring(1, string.length());
	                }
	                else
	                {
	                	
	                    break;
	                }
	            }
	            
	            if(!result.equals(""))
	            {
	            	str.addElement(result);
	            }
	        } while( string.length() > 0 );
	        
	        int length = str.size();
	        String[] res = null;
	        
	        if ( length > 0 )
	        {
	            res = new String[length];
	            str.copyInto( res );
	        }
	        return res;
	    }
	 
	 /**
	  * Same splitting and marker carrying as wrapText, but each character adds the font height. A
	  * chunk therefore holds floor(height / font height) characters; font height 10 and height 35
	  * give 3 characters a chunk, for text laid out one character per row.
	  */
	 static String[] wrapTextByHeight(String string,int height)
	    {
	    	
	    	
	    	Vector str = new Vector();
	    	String bb = null;
	    	String ba = null;
	        
	        if(string.length() > 0 &&
	        		!(ba = string.substring(0, 1)).equals("#")
	        		&& !ba.equals("$")
	        		&& !ba.equals("*"))
	        {
	            ba = null;
	        }
	        
	        do
	        {
	        	String result = "";
	        	String last = null;
	        	int xw = 0;
	        	
	        	if(bb != null && ba == null)
	        	{
	        		result = bb+result;
	        	}
	        	
	            while( true )
	            {
	                if( string.length() > 0 )
	                {
	                    String ch = "";
	                    String ca = string.substring(0, 1);
	                    
	                    if(ca.equals("#"))
	                    {
	                    	bb = ca;
	                    }
	                    else if(ca.equals("$"))
	                    {
	                    	bb = ca;
	                    }
	                    else if(ca.equals("*"))
	                    {
	                    	bb = ca;
	                    }
	                    else if(ca.equals("/"))
	                    {
	                    	bb = null;
	                    }
	                    else if(ca.equals("&"))
	                    {
	                    	string = string.substring(1, string.length());
	                        
	                        if(!result.equals(""))
	                        {
	                        	str.addElement(result);
		                        result = "";
		                        xw = 0;
	                        }
	                        continue;
	                    }
	                    
	                    ch = string.substring(0, 1);
	                    last = result;
	                    result = result + ch;
	                    
	                    xw += GameCanvas.font.getHeight();
	                    
	                    if( xw > height )
	                    {
	                        result = last;
	                        break;
	                    }
	                    string = string.substring(1, string.length());
	                }
	                else
	                {
	                	
	                    break;
	                }
	            }
	            
	            if(!result.equals(""))
	            {
	            	str.addElement(result);
	            }
	        } while( string.length() > 0 );
	        
	        int length = str.size();
	        String[] res = null;
	        
	        if ( length > 0 )
	        {
	            res = new String[length];
	            str.copyInto( res );
	        }
	        return res;
	    }
	 
	 /**
	  * Draws str at x,y. When a marker is present it draws one character at a time, advancing by
	  * each character's width. '#', '$' and '*' switch to colour 228,41,41, '/' returns to the
	  * colour the Graphics had on entry, and markers themselves are neither drawn nor given width.
	  * The entry colour is restored at the end in both paths.
	  */
	 static void drawMarkedString(Graphics g, String str, int x, int y)
	    {
	    	
	    	int color = g.getColor();
	        
	        if(str.indexOf("#") != -1
	        		||
	        		str.indexOf("$") != -1
	        		||
	        		str.indexOf("*") != -1
	        		||
	        		str.indexOf("/") != -1)
	        {
	            int xw = x;
	        	int length = str.length();
	            
	            for(int i = 0;i < length;i++)
		        {
		            String ch = str.substring(i, i+1);
		            
		            int set = 0;
		            
		            if(ch.equals("#"))
		            {
		                g.setColor(228, 41, 41);
		            	
		                set = 1;
		            }
		            else if(ch.equals("$"))
		            {
		                g.setColor(228, 41, 41);
		            	
		                set = 1;
		            }
		            else if(ch.equals("*"))
		            {
		                g.setColor(228, 41, 41);
		            	
		                set = 1;
		            }
		            else if(ch.equals("/"))
		            {
		            	g.setColor(color);
		            	
		                set = 1;
		            }
		            
			        if(set == 0)
			        {
			        	g.drawString(ch, xw, y, Graphics.LEFT | Graphics.TOP);
			        	xw += GameCanvas.font.stringWidth(ch);
			        }
			    }
	        }
	        else
	        {
	        	g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
	        }
	        g.setColor(color);
	    }
	 /**
	  * -1 is the "no value" sentinel.
	  */
	 public final static boolean isNone(int i) {
	        return i == -1;
	    }
}
