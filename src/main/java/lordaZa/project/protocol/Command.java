/*
 * Keeps one shared Command per CommandKey wire string, created on first lookup and reused
 * afterwards. Each one holds a resource id, an integer state, and lists of values and labels.
 * Callers fetch instances through of or find, set them up with chaining setters, and turn values
 * and labels into display text through the app context's string resources.
 */
package lordaZa.project.protocol;

import android.content.Context;

import lordaZa.project.MainActivity;

import java.util.ArrayList;

public class Command
{
	// Commands registry
	private static final ArrayList<Command> registry = new ArrayList<Command>();
	
	private String key;			//  key identificator
	
	
	// variables
	private int state		 	= -1;	// states
	private int id;						// Ressources ID
	private ArrayList<Object> values; 	// values
	private ArrayList<Object> labels; 	// labels name for display
	
	
	/**
	 * Private, so only find creates instances; a new one starts with state -1 and empty value and
	 * label lists.
	 */
	private Command(String key, int id)
	{
		this.key = key;
		this.id = id;
		this.labels = new ArrayList<Object>();
		this.values = new ArrayList<Object>();
	}
	
	public static Command of(CommandKey command)
	{
		return find(command.toString());
	}
	
	/**
	 * Matches key against the CommandKey strings ignoring case and takes the first match in
	 * declaration order. It then returns that key's registry entry, creating it with id 0 on first
	 * use; an unknown key gives null. Synchronized so concurrent lookups cannot register two
	 * instances for one key.
	 */
	public static synchronized Command find(String key)
	{
	    CommandKey commandEnum = null;
		for (CommandKey command : CommandKey.values())
			if (command.toString().equalsIgnoreCase(key))
			{
				commandEnum = command;
				break;
			}

        Command command = null;

        if (commandEnum != null) {

            for (Command c : registry) {
                if (c.toString().equalsIgnoreCase(commandEnum.toString())) {
                    command = c;
                    break;
                }
            }

            if (command == null) {
                command = new Command(commandEnum.toString(), 0);
                registry.add(command);
            }
        }
		return command;
	}

	public int   		getState()		{ return state; }
	public ArrayList<Object> getValues()	{ return values; }	
	  
	/**
	 * A Command element is shown as the string resource its id points to, a String as it is, and
	 * anything else through String.valueOf, e.g. Integer 5 becomes "5".
	 */
	public String[] getValueStrings() {
		String[] values = new String[this.values.size()];
		for (int i = 0; i < this.values.size(); i++)
		{
			if(this.values.get(i).getClass() == Command.class)
			{
				Command cmd = (Command) this.values.get(i);
				
				Context context = MainActivity.getAppContext();
				values[i] = context.getString(cmd.getId());
			}

            else if(this.values.get(i).getClass() == String.class)
                values[i] = (String) this.values.get(i);

            else
                values[i] = String.valueOf(this.values.get(i));
		}
			
		return values;
	}
	public String[] getLabelStrings() {
		String[] labels = new String[this.labels.size()];
		for (int i = 0; i < this.labels.size(); i++)
		{
			if(this.labels.get(i).getClass() == Command.class)
			{
				Command cmd = (Command) this.labels.get(i);
				
				Context context = MainActivity.getAppContext();
				labels[i] = context.getString(cmd.getId());
			}

            else if(this.labels.get(i).getClass() == String.class)
                labels[i] = (String) this.labels.get(i);

            else
                labels[i] = String.valueOf(this.labels.get(i));
		}
			
		return labels;
	}
	
	public ArrayList<Object> getLabels() 	{ return labels; }	  
	public int			 		getId()		{ return id; }	
	
	public Command setState(int state) 
	{
		this.state = state; 
		return this;
	}
		
	public Command setValues(ArrayList<Object> values) 
	{
		this.values = values;
		return this;
	}

	public Command setLabels(ArrayList<Object> labels) 
	{
		this.labels = labels; 
		return this;
	}
	
	public Command setId(int id) 
	{
		this.id    = id;
		return this;
	}
	
	@Override
	public String toString() { return key; }	  
}
