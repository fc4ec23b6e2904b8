/**
 * Actor holding a display text and, depending on the constructor, a label, a height, an action
 * code, an int array or the owning ListPanel. Each constructor fills its own subset and passes a
 * fixed type to Actor (68, 69 or 99), or passes the x or type argument. The last constructor also
 * sets the inherited value field. New items start visible and unselected.
 */
public final class TextItem extends Actor 
{

	String text="";
	String label ="";
	int code;
	int[] values;

	ListPanel menu=null;
	
	boolean visible=true;
	
	boolean selected=false;
	int height;
	
	TextItem(int x, int h, String desc ) 
	{
		super(68);
		
		this.text=desc;
		height =h;
	}
	
	TextItem(int x, 	String desc,	ListPanel menu) 
	{
		super(x);
		
		this.text=desc;
		this.menu=menu;
	}
	
	TextItem(int x,String desc,  String label ,int h) 
	{
		super( 69);
		
		this.text=desc;
		this.label = label;
		height =h;
	}
	
    TextItem(int x, String desc, int action, int[] values )    
    {
            super( 99);
            this.text=desc;
            code = action;
            this.values = values;
    }

     public TextItem(int type, String text, int s )    
    {
            super( type );
            this.text=text;
            value = s;
    }
}
