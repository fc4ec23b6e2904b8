/**
 * Actor of type 12 holding a prompt, its option labels, their int values and the owning ListPanel.
 */
public final class Choice extends Actor 
{
	

	String text=""; 
	String[] options = null;
	int[] values;
	
	ListPanel menu;
	Choice(int x, String desc,  String[] options,ListPanel menu, int[] vals)    
	{
		super( 12 );
		
		this.text=desc;
		this.options=options;
		this.menu = menu;
		values = vals;
	}
	
}
