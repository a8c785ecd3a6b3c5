/*
 * Turns a persisted command id back into a new, empty command object. It pairs with
 * PersistentCommand.load, which fills in the returned command's state from the file. Ids 0 to 18
 * are mapped, and any other id returns null.
 */
package com.fenlerel.office.powerpoint.commands;

public class CommandFactory 
{
  // Creates an empty command for a persisted command id
  public static PersistentCommand create (int commandId)
  {
    // Each case must match the id that class's getCommandId returns (UpdateTextCommand returns 0).
    // Otherwise a saved command would be reloaded as the wrong type.
    PowerPointUndoCommand command = null;
    
    switch (commandId)
    {
      case 0: 
        command = new UpdateTextCommand (); 
        break;
      case 1: 
        command = new ReorderSlidesCommand ();
        break;
      case 2:
        command = new InsertSlideCommand ();
        break;
      case 3:
        command = new InsertBulletCommand ();
        break;
      case 4:
        command = new DeleteBulletCommand ();
        break;
      case 5:
        command = new DecreaseIndentCommand ();
        break;
      case 6:
        command = new IncreaseIndentCommand ();
        break;
      case 7:
        command = new DeleteSlideCommand ();
        break;
      case 8:
        command = new DuplicateSlideCommand ();
        break;
      case 9:
        command = new CreateNotesCommand ();
        break;
      case 10:
        command = new UpdateShapeRectCommand ();
        break;
      case 11:
        command = new DeleteShapeCommand ();
        break;
      case 12:
        command = new InsertTextShapeCommand ();
        break;
      case 13:
        command = new InsertPictureShapeCommand ();
        break;
      case 14:
        command = new ChangeTransitionCommand ();
        break;
      case 15:
        command = new ShapePropertiesChangeCommand ();
        break;
      case 16:
        command = new InsertAutoShapeCommand ();
        break;
      case 17:
        command = new InsertFreeformShapeCommand ();
        break;
      case 18:
        command = new MoveShapeCommand ();
        break;
    }
    
    return command;
  }
}
