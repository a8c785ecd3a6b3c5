/*
 * Base class for slide-show undo commands. Standard Java externalization is switched off, and
 * toString lists the concrete class's simple name followed by every field that class declares,
 * read through reflection.
 */
package com.fenlerel.office.powerpoint.commands;

import com.fenlerel.office.undoredo.UndoCommand;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Field;

public abstract class PowerPointUndoCommand extends UndoCommand implements Externalizable, PersistentCommand
{
	private static final long serialVersionUID = 1L;

	@Override
	public void readExternal(ObjectInput input)
	{
		// Both Externalizable methods throw, so these commands cannot go through object streams
		// and persist through save and load instead.
		throw new UnsupportedOperationException("Use excel custom synchronization mechanizm.");
	}
	
	@Override
	public void writeExternal(ObjectOutput output)
	{
		throw new UnsupportedOperationException("Use excel custom synchronization mechanizm.");
	}
	
	String lastSegment(String sep, String name)
	{
		// split takes a regular expression, so callers pass "\\." to mean a literal dot: "a.b.Cmd"
		// gives "Cmd". A name made only of separators splits to an empty array, and the whole name
		// is returned.
		String[] segments = name.split(sep);
		if (segments.length != 0)
			return segments[segments.length - 1];
		return name;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(lastSegment("\\.", this.getClass().getName()) + "\n");

		// getDeclaredFields covers only the concrete class, so inherited fields such as those of
		// ShapeChangeCommand are not listed.
		Field[] fields = this.getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++)
		{
			fields[i].setAccessible(true);
			String fieldName = lastSegment("\\.", fields[i].getName());
			try
			{
				String value = "";
				Object obj = fields[i].get(this);
				if (obj instanceof String)
				{
					value = (String)obj;
				}
				else if (obj instanceof String[])
				{
					String[] array = (String[])obj;
					// String arrays are joined with a newline after each element.
					for (int j = 0; j < array.length; j++)
						value += array[j] + "\n";
				}
				else
				{
					// A null field makes toString throw, and the catch reports that member as
					// Unknown.
					value = obj.toString();
				}
				
				builder.append("    Member [");
				builder.append(fieldName);
				builder.append("] = [");
				builder.append(value);
				builder.append("] \n");
			}
			catch (Throwable t)
			{
				builder.append("    Member [");
				builder.append(fieldName);
				builder.append("] = [ Unknown ] \n");
			}
		}

		return builder.toString();
	}
}
