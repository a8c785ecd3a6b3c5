/*
 * Common base for the presentation commands. It blocks standard Java externalization by throwing
 * from readExternal and writeExternal, leaving persistence to the save and load methods the
 * subclasses override. It also gives each command a reflective toString.
 */
package com.fenlerel.office.powerpoint.commands;

import com.fenlerel.office.undoredo.UndoCommand;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Field;

public abstract class PowerPointUndoCommand extends UndoCommand implements CommandSerializer, Externalizable
{
	private static final long serialVersionUID = 1L;

	/**
     * returns the last segment of a string split by the given regex.
     */
    String lastSegment(String regex,String problem)
    {
    	// "a.b.C" gives "C"; a string made only of separators splits into nothing, and the input
    	// is returned unchanged.
    	String[] parts = problem.split(regex);
        return parts.length == 0 ? problem : parts[parts.length-1];
    }

	public void readExternal(ObjectInput in)
	{
		throw new UnsupportedOperationException("Use excel custom synchronization mechanizm.");
	}
	
	@Override
	public String toString() 
	{
		StringBuilder builder = new StringBuilder();
		builder.append(lastSegment("\\.", getClass().getName()) + "\n");

		Class cls = getClass();
		// getDeclaredFields lists only the runtime class's own fields, not inherited ones.
		Field[] fields = cls.getDeclaredFields();
		for(int i=0; i<fields.length; i++){
			fields[i].setAccessible(true);
			String name = lastSegment("\\.", fields[i].getName());
			try {
				// A null field makes member.toString() throw, and the catch prints it as Unknown,
				// as it does for any field that cannot be read.
				Object member = fields[i].get(this);
				String data = "";
				if (member instanceof String)
					data = (String) member;
				else if(member instanceof String[]){
					// String arrays print one element per line.
					String[] strings = (String[]) member;
					for(int k=0; k<strings.length; k++){
						data += strings[k] + "\n";
					}
				}
				else
					data = member.toString();
				builder.append("    Member [" + name + "] = [" + data + "] \n");
			} catch (Throwable t) {
				builder.append("    Member [" + name + "] = [ Unknown ] \n");
			}
		}
		return builder.toString();
	}
	
	public void writeExternal(ObjectOutput out)
	{
		throw new UnsupportedOperationException("Use excel custom synchronization mechanizm.");
	}
}
