/*
 * Turns an integer command type into a new, empty command object of the matching class, so
 * commands can be rebuilt from saved data. The codes agree with getType: UpdateShapeRectCommand
 * returns 10 and UpdateTextCommand returns 0, matching their cases here.
 */
package com.fenlerel.office.powerpoint.commands;

public class CommandFactory {

	public static CommandSerializer createCommand(int type) {
		PowerPointUndoCommand command = null;
		switch (type) {
		case 16:
			command = new InsertAutoShapeCommand();
			break;
		case 3:
			command = new InsertBulletCommand();
			break;
		case 13:
			command = new InsertPictureShapeCommand();
			break;
		case 12:
			command = new InsertTextShapeCommand();
			break;
		case 14:
			command = new ChangeTransitionCommand();
			break;
		case 9:
			command = new CreateNotesCommand();
			break;
		case 5:
			command = new DecreaseIndentCommand();
			break;
		case 4:
			command = new DeleteBulletCommand();
			break;
		case 11:
			command = new DeleteShapeCommand();
			break;
		case 7:
			command = new DeleteSlideCommand();
			break;
		case 8:
			command = new DuplicateSlideCommand();
			break;
		case 6:
			command = new IncreaseIndentCommand();
			break;
		case 2:
			command = new InsertSlideCommand();
			break;
		case 1:
			command = new ReorderSlidesCommand();
			break;
		case 15:
			command = new ShapePropertiesChangeCommand();
			break;
		case 10:
			command = new UpdateShapeRectCommand();
			break;
		case 0:
			command = new UpdateTextCommand();
			break;
		}
		
		// A type outside 0 to 16 matches no case, so command stays null and the caller gets null.
		return command;
	}
}
