/*
 * Static helpers that run a shared 9x9 puzzle game through a tuple space. They log players in,
 * publish and remove the puzzle, and write cell entries, notes, pointer stamps, highlighters and
 * mouse pointers; they also rebuild the local DMPuzzle from the space and register callbacks on
 * tuple writes and deletes. Nearly every tuple or template is keyed by the static gameID, and
 * user-owned tuples also carry the static userID, so a game ID must be set through
 * createNewGameSpace, joinGameSpace or restoreGame before the other calls. Other clients see
 * changes only as writes and deletes caught by the registered callbacks, and most replacing
 * methods take the old tuples before writing the new one. A small bit field tracks which of the
 * server, game-space and puzzle stages are active, and tuple-space failures are printed and
 * swallowed, leaving callers a default or sentinel return value.
 */
package welvaVex.control;

import com.ibm.tspaces.TupleSpaceException;
import com.lorsalix.tuples.common.SRITuplesException;
import com.lorsalix.tuples.common.space.CastingTupleSpace;
import com.lorsalix.tuples.common.tuple.PrefabTuple;

import welvaVex.COLOR_TYPE;
import welvaVex.model.DMGame;
import welvaVex.model.DMNote;
import welvaVex.model.DMPuzzle;
import welvaVex.tuples.Callback_ClearMousePointer;
import welvaVex.tuples.Callback_CommandFired;
import welvaVex.tuples.Callback_DeleteCommandFired;
import welvaVex.tuples.Callback_EntryDeleted;
import welvaVex.tuples.Callback_EntryEntered;
import welvaVex.tuples.Callback_Highlighter;
import welvaVex.tuples.Callback_HighlighterDeleted;
import welvaVex.tuples.Callback_MousePointer;
import welvaVex.tuples.Callback_PointerStamp;
import welvaVex.tuples.Callback_PointerStampDeleted;
import welvaVex.tuples.CellEntryTuple;
import welvaVex.tuples.CommandTuple;
import welvaVex.tuples.DeleteCommandEntryTuple;
import welvaVex.tuples.FixedCellEntryTuple;
import welvaVex.tuples.GameGroupSpaceNameTuple;
import welvaVex.tuples.HighlighterTuple;
import welvaVex.tuples.LoginTuple;
import welvaVex.tuples.MousePointerTuple;
import welvaVex.tuples.PointerStampTuple;
import welvaVex.tuples.PuzzleLoginTuple;
import welvaVex.tuples.PuzzleTuple;
import welvaVex.undo.Callback_CommandFired2;
import welvaVex.undo.Callback_EntryDeleted2;
import welvaVex.undo.Callback_EntryEntered2;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameSetController
{
   /**
    * Game key copied into almost every tuple and template below; null until a game space is
    * created, joined or restored, and reset to null by deleteSpace.
    */
   private static String gameID    = null;
   /**
    * Name of the local player, stamped on entries, stamps, highlighters and mouse pointers and
    * used to pick out this player's own tuples when they are replaced or removed; login fills it
    * in when it is null.
    */
   private static String userID    = null;
   /**
    * Kept only for callers through its getter and setter; no method here reads it.
    */
   private static String currentServerAddress = null;

   // Fixed seed for the random user ID generator.
   private static final int    SEED      = 19580427;
   /**
    * Because the seed is fixed, every process draws the same sequence of IDs, so two clients can
    * both produce "User" plus the same number; the uniqueness loop in login is what separates
    * them.
    */
   private static final Random GENERATOR = new Random(SEED);
   
/**
 * Each stage constant equals its mask, so a stage occupies its own four bits: 15 is bits 0 to 3,
 * 240 bits 4 to 7 and 3840 bits 8 to 11, with no overlap between them.
 */
public static final int STATE_SERVER       = 15;
public static final int STATE_GAMESPACE    = 240;
public static final int STATE_PUZZLE       = 3840;

/**
 * Pass one of these to getState to read a single stage; because it equals its stage constant, the
 * result is either 0 or the constant itself.
 */
public static final int STATE_SERVER_MASK      = 15;
public static final int STATE_GAMESPACE_MASK   = 240;
public static final int STATE_PUZZLE_MASK      = 3840;
   
   /**
    * The starting value has its low twelve bits clear, so every one of the three masks reads 0
    * until setState is called.
    */
   private static int currentState = -4096;
   
   /**
    * All members are static, so the class is never instantiated.
    */
   private GameSetController() {}
   
   /**
    * ORs the bits in, leaving the other stages untouched; restoreGame uses this to mark both the
    * game-space and puzzle stages active.
    */
   public static void setState(int state) {
	   currentState |= state;
   }
   
   /**
    * Clears only the given bits. For example, after setState(STATE_PUZZLE),
    * unsetState(STATE_PUZZLE) makes getState(STATE_PUZZLE_MASK) return 0 again.
    */
   public static void unsetState(int state) {
	   currentState &= ~state;
   }
   
   /**
    * Returns the masked bits rather than a boolean: with the game-space stage set,
    * getState(STATE_GAMESPACE_MASK) is 240, so callers compare against 0 or against the constant.
    */
   public static int getState(int mask) {
	   return currentState&mask;
   }
   
   /**
    * Publishes the locally loaded puzzle under the current game ID: first one puzzle tuple, then
    * one fixed-cell tuple per pre-filled cell. Returns false only when there is no local puzzle.
    */
   public static boolean writePuzzleToTupleSpace(CastingTupleSpace space)
   {
      DMPuzzle puzzle = DMPuzzle.getPuzzle();
      if (puzzle == null)
      {
         System.err.println("Puzzle is null");
         return false;
      }

      // A null space ends the whole process instead of returning, because every later step writes
      // to it.
      if (space == null)
      {
         System.err.println("CastingTupleSpace is null");
         System.exit(1);
      }

      try{
    	  	// The puzzle tuple carries the file name as the puzzle ID and no description;
    	  	// loadPuzzleFromTupleSpace later reads this file name back into the new local puzzle.
    	  	PuzzleTuple pTuple = new PuzzleTuple(
            GameSetController.getGameID(), puzzle.getPuzzle_filename(), null);
         space.write(pTuple);
      }catch(TupleSpaceException e1){
         e1.printStackTrace();
      }

      // Walks the whole 9x9 grid. Each write sits in its own try, so one failed cell is printed
      // and the remaining fixed cells are still written.
      for (int i = 0; i < 9; i++)
      {
         for (int j = 0; j < 9; j++)
         {
            if (puzzle.cells[i][j].isFixedCell())
            {
               int x = i;
               int y = j;
               int digit = puzzle.cells[i][j].getValue();
               try{
                  FixedCellEntryTuple fTuple = new FixedCellEntryTuple(GameSetController.getGameID(), x, y, digit);
                  space.write(fTuple);
               }catch(TupleSpaceException e){
                  e.printStackTrace();
               }
            }
         }
      }
      // Reaching here returns true even if some writes threw, since those failures were only
      // printed.
      return true;
   }
   
   /**
    * Announces that the current user opened the locally loaded puzzle by writing a puzzle-login
    * tuple of game ID, puzzle file name and user ID; isThereOpenPuzzleInGameSpace and
    * countPuzzleUsers count these tuples.
    */
   public static void joinPuzzle(CastingTupleSpace space)
   {
         
        try{
           PuzzleLoginTuple pTuple = new PuzzleLoginTuple(gameID, DMPuzzle.getPuzzle().getPuzzle_filename(), userID);
           space.write(pTuple);
        }
        catch(TupleSpaceException e){
           e.printStackTrace();
        }
      
   }
   
   /**
    * Same as the overload above, but the puzzle name and user come from the arguments; the userID
    * parameter hides the static field, so the stored user ID is not used or changed.
    */
   public static void joinPuzzle(CastingTupleSpace space, String puzzle_name, String userID)
   {
         
        try{
           PuzzleLoginTuple pTuple = new PuzzleLoginTuple(gameID, puzzle_name, userID);
           space.write(pTuple);
        }
        catch(TupleSpaceException e){
           e.printStackTrace();
        }
      
   }
   
   /**
    * Registers the user in the current game by writing a login tuple, first making the user ID
    * unique within the game, and returns the color code it recorded: 0 red, 1 blue, 2 green, 0 to
    * 6 for automatic choice, -1 for the undo manager or when nothing was written.
    */
   public static int login(CastingTupleSpace space, COLOR_TYPE color)
   {
	  int finalColor;
	  
      // Matches the literal that restoreGame stores as the user ID; this user gets a login tuple
      // with color -1 and skips both the uniqueness and color steps.
      if (userID == "undoManager") {
    	  try{
              LoginTuple tuple = new LoginTuple(gameID, userID, -1);
              space.write(tuple);      
           }catch(TupleSpaceException e1){
              e1.printStackTrace();
           }
    	  
    	  return -1;
      }
      // Remembers whether the name was chosen by the user, so collisions are resolved by adding a
      // suffix to that name rather than drawing a new random one.
      String originalUserID = null;
      if( userID == null )
      {
         userID = generateRandomUserID();
      }
      else
      {
         originalUserID = userID;
      }
      
      // Loops until no login tuple of this game carries the candidate name; each pass reads the
      // game's login tuples again.
      int appendixNum = 0;
      while( !isUserNameUnique(space, userID) )
      {
         if( originalUserID == null )
         {
            userID = generateRandomUserID();
         }
         else
         {
            // The post-increment makes the first retry use suffix 0: if "Ann" is taken, the next
            // tries are "Ann0", then "Ann1", and so on.
            userID = originalUserID + appendixNum++;
         }    
      }
      
      try
      {        
         // Automatic color starts from the user count modulo 7; with three users already logged
         // in, the first candidate is 3.
         if( color == COLOR_TYPE.NONE)
         {
            int colorCode =  countUsers(space) % 7;
            LoginTuple loginTemplate = new LoginTuple();
            loginTemplate.setPuzzleID(gameID);
            loginTemplate.setColorCode(colorCode);
            
            // Counts the game's login tuples that already hold the candidate color; if none do,
            // the candidate is kept as is.
            int sameColor = space.countN(loginTemplate);            
            if( sameColor > 0)
            {
               // On a clash, takes the lowest of the seven codes that no login tuple of this game
               // uses; if all seven are taken, the loop ends and the clashing candidate is written
               // anyway.
               for(int i=0; i<7; i++)
               {
                  LoginTuple temp = new LoginTuple();
                  temp.setPuzzleID(gameID);
                  temp.setColorCode(i);
                  if ( space.countN(temp) == 0)
                  {
                     LoginTuple tuple = new LoginTuple(gameID, userID, i);
                     space.write(tuple);
                     finalColor = i;
                     return finalColor;
                  }
               }
            }
            
            // Reached when the candidate was free or when no free code was found.
            LoginTuple lTuple = new LoginTuple(gameID, userID, colorCode);
            space.write(lTuple);
            finalColor = colorCode;
            return finalColor;
         }
         else if( color == COLOR_TYPE.U_RED)
         {
            // Explicit colors are written without checking whether another user already has that
            // code.
            int colorCode = 0;
            LoginTuple lTuple = new LoginTuple(gameID, userID, colorCode);
            space.write(lTuple);
            finalColor = colorCode;
            return finalColor;
         }
         else if( color == COLOR_TYPE.U_GREEN)
         {
            int colorCode =  2;
            LoginTuple lTuple = new LoginTuple(gameID, userID, colorCode);
            space.write(lTuple);
            finalColor = colorCode;
            return finalColor;
         }
         else if( color == COLOR_TYPE.U_BLUE)
         {
            int colorCode = 1;
            LoginTuple lTuple = new LoginTuple(gameID, userID, colorCode);
            space.write(lTuple);
            finalColor = colorCode;
            return finalColor;
         }
      }
      catch(TupleSpaceException e)
      {
         e.printStackTrace();
      }
      
      // Reached on a tuple-space failure, or for a color value that none of the branches handle,
      // in which case no login tuple was written.
      finalColor = -1;
      return finalColor;
   }
   
   /**
    * Returns false if any game-space name tuple in the space has this ID; the template sets no
    * game ID, so tuples of every game are compared, not just the current one.
    */
   public static boolean isTheGameNameUnique(CastingTupleSpace space, String gameName)
   {
      List<GameGroupSpaceNameTuple> gameSpaceNameList = GameSetController.getGameIDTupleList(space);
      
      for(GameGroupSpaceNameTuple tuple : gameSpaceNameList) {
         try
         {
            if( tuple.getGameID().equals(gameName))
            {
               return false;
            }
         }
         catch (TupleSpaceException e)
         {
            e.printStackTrace();
         }
      }
      
      return true;
   }
   
   /**
    * Compares against login tuples of the current game only, so the same name can be in use in
    * another game.
    */
   private static boolean isUserNameUnique(CastingTupleSpace space, String userName)
   {
      List<LoginTuple> loginTupleList = GameSetController.getLoginTupleList(space);
      
      for(LoginTuple tuple : loginTupleList) {
         try
         {
            if( tuple.getUserID().equals(userName))
            {
               return false;
            }
         }
         catch (TupleSpaceException e)
         {
            e.printStackTrace();
         }
      }
      
      return true;
   }
   
   /**
    * Writes the name tuple that marks a game space and makes it the current game; it is what
    * isTheGameNameUnique and getGameIDStringList find afterwards.
    */
   public static void createNewGameSpace(CastingTupleSpace space, String bagName)
   {
     try
     {
        GameGroupSpaceNameTuple gTuple = new GameGroupSpaceNameTuple(bagName);
        space.write(gTuple);
        // Sits after the write in the same try, so if the write throws, the current game ID keeps
        // its old value.
        GameSetController.setGameID(bagName);
     }
     catch (TupleSpaceException e)
     {
        e.printStackTrace();
     }
   }
   
   /**
    * The space is not consulted, so any name is accepted and later templates are keyed by it
    * whether or not a name tuple for it exists.
    */
   public static void joinGameSpace(CastingTupleSpace space, String bagName)
   {
      // Only the game ID is set here; no tuple is written.
		GameSetController.setGameID(bagName);  
   }
   
   // Delete the game space name tuple and clear the current game ID
   public static void deleteSpace(CastingTupleSpace space)
   {
      // Template with only the game ID set, meant to match the name tuple written by
      // createNewGameSpace or restoreGame.
      GameGroupSpaceNameTuple gTemp = new GameGroupSpaceNameTuple();
      try
      {
         gTemp.setGameID(gameID);
         space.delete(gTemp);
      }
      catch (TupleSpaceException e)
      {
         e.printStackTrace();
      }

      // The game ID is cleared even when the delete failed, so methods called afterwards build
      // templates with a null game ID; deletePuzzleFromTupleSpace therefore belongs before this
      // call.
      GameSetController.setGameID(null);
   }
   
   /**
    * Removes the current game's puzzle tuple, then takes every fixed-cell, command, cell-entry,
    * pointer-stamp, highlighter, mouse-pointer and delete-command tuple of the game. Login and
    * puzzle-login tuples stay in place; leaveGameSpace and logoutPuzzle remove those one user at a
    * time.
    */
   public static void deletePuzzleFromTupleSpace(CastingTupleSpace space)
   {
      PuzzleTuple pTemp = new PuzzleTuple();
      try
      {
         pTemp.setGameID(gameID);
         space.delete(pTemp);
      }
      catch (TupleSpaceException e)
      {
         e.printStackTrace();
      }
      
      // Each tuple kind has its own try, so a failure while clearing one kind is printed and the
      // later kinds are still cleared.
      FixedCellEntryTuple fixedCelltemp = new FixedCellEntryTuple();
      try
      {
         fixedCelltemp.setGameID(gameID);            
         space.multiTake(fixedCelltemp);
      }
      catch (TupleSpaceException e)
      {
         e.printStackTrace();
      } catch (SRITuplesException e)
      {
         e.printStackTrace();
      }
   
      CommandTuple commendTemp = new CommandTuple();
      try
      {
         commendTemp.setGameID(gameID);
         space.multiTake(commendTemp);
      }
      catch (TupleSpaceException e1)
      {
         e1.printStackTrace();
      } catch (SRITuplesException e1)
      {
         e1.printStackTrace();
      }
      
      CellEntryTuple cellEntryTemp = new CellEntryTuple();
      try
      {
         cellEntryTemp.setGameID(gameID);
         space.multiTake(cellEntryTemp);
      }
      catch (TupleSpaceException e)
      {
         e.printStackTrace();
      } catch (SRITuplesException e)
      {
         e.printStackTrace();
      }
      
      PointerStampTuple pointerStampTemp = new PointerStampTuple();
      try
      {
         pointerStampTemp.setGameID(gameID);
         space.multiTake(pointerStampTemp);
      }
      catch (TupleSpaceException e)
      {
         e.printStackTrace();
      } catch (SRITuplesException e)
      {
         e.printStackTrace();
      }
      
      HighlighterTuple highlighterTemp = new HighlighterTuple();

      try
      {
         highlighterTemp.setGameID(gameID);
         space.multiTake(highlighterTemp);
      }
      catch (TupleSpaceException e)
      {
         e.printStackTrace();
      } catch (SRITuplesException e)
      {
         e.printStackTrace();
      }

      MousePointerTuple mousePointerTemp = new MousePointerTuple();
      try
      {
         mousePointerTemp.setGameID(gameID);
         space.multiTake(mousePointerTemp);
      }
      catch (TupleSpaceException e)
      {
         e.printStackTrace();
      } catch (SRITuplesException e)
      {
         e.printStackTrace();
      }      
      
      DeleteCommandEntryTuple deleteTemp = new DeleteCommandEntryTuple();
      try
      {
         deleteTemp.setGameID(gameID);
         space.multiTake(deleteTemp);
      }
      catch (TupleSpaceException e)
      {
         e.printStackTrace();
      } catch (SRITuplesException e)
      {
         e.printStackTrace();
      }            
   }
   
   /**
    * Counts login tuples of the current game, including the undo manager's; returns -1 on failure.
    * login uses this count to pick a default color.
    */
   public static int countUsers(CastingTupleSpace space)
   {
      LoginTuple lTemp = new LoginTuple();
      try
      {
         lTemp.setPuzzleID(gameID);
         return space.countN(lTemp);         
      }
      catch (TupleSpaceException e)
      {
         e.printStackTrace();
      }
      
      return -1;
   }

   /**
    * Counts puzzle-login tuples of the current game; unlike countUsers it returns 0, not -1, on
    * failure.
    */
   public static int countPuzzleUsers(CastingTupleSpace space)
   {
      try{
         PuzzleLoginTuple pTemp = new PuzzleLoginTuple();
         pTemp.setGameID(gameID);
         
         return space.countN(pTemp);
      }
      catch(TupleSpaceException e){
         e.printStackTrace();
      }
      return 0;
   }   
      
   /**
    * takeAll is given no template, so it empties the entire space, including every other game's
    * tuples.
    */
   public static void clearTuplebag(CastingTupleSpace space){
      try
      {
         space.takeAll();
      }
      catch (TupleSpaceException e)
      {
         e.printStackTrace();
      }
   }
   /**
    * Deletes the login tuple matching both the current game and the current user, which frees that
    * name for isUserNameUnique.
    */
   public static void leaveGameSpace(CastingTupleSpace space)
   {
      LoginTuple lTemp = new LoginTuple();
      try
      {
         lTemp.setPuzzleID(gameID);
         lTemp.setUserID(userID);
         space.delete(lTemp);
      }
      catch (TupleSpaceException e)
      {
         e.printStackTrace();
      }

   }
   
   /**
    * Removes the current user's puzzle-login tuple for the locally loaded puzzle, using its file
    * name as the puzzle ID; it needs a loaded local puzzle, the same one joinPuzzle used.
    */
   public static void logoutPuzzle(CastingTupleSpace space){
      PuzzleLoginTuple pTemp = new PuzzleLoginTuple();
      try{
         pTemp.setGameID(gameID);
         pTemp.setPuzzleID(DMPuzzle.getPuzzle().getPuzzle_filename());
         pTemp.setUserID(userID);
         
         space.delete(pTemp);
      }
      catch(TupleSpaceException e){
         e.printStackTrace();
      }
   }
   
   /**
    * Same as above, but with an explicit puzzle name, pairing with the three-argument joinPuzzle;
    * the user is still the stored user ID.
    */
   public static void logoutPuzzle(CastingTupleSpace space, String puzzle_name){
      PuzzleLoginTuple pTemp = new PuzzleLoginTuple();
      try{
         pTemp.setGameID(gameID);
         pTemp.setPuzzleID(puzzle_name);
         pTemp.setUserID(userID);
         
         space.delete(pTemp);
      }
      catch(TupleSpaceException e){
         e.printStackTrace();
      }
   }
   
   
   /**
    * Reads, without removing, every login tuple of the current game; returns null if the read
    * fails.
    */
   public static List<LoginTuple> getLoginTupleList(CastingTupleSpace space)
   {
      LoginTuple lTemp = new LoginTuple();
      try
      {
         lTemp.setPuzzleID(gameID);
         List<LoginTuple> userTupleList = space.multiReadToList(lTemp);
         return userTupleList;
      }
      catch (TupleSpaceException e)
      {
         e.printStackTrace();
      }
      catch (SRITuplesException e)
      {
         e.printStackTrace();
      }
      
      return null;
   }
   
   /**
    * Reads every game-space name tuple in the space, across all games; returns null if the read
    * fails.
    */
   public static List<GameGroupSpaceNameTuple> getGameIDTupleList(CastingTupleSpace space)
   {
      GameGroupSpaceNameTuple gTemp = new GameGroupSpaceNameTuple();
      try
      {         
         List<GameGroupSpaceNameTuple> tupleList = space.multiReadToList(gTemp);
         return tupleList;
      }
      catch (TupleSpaceException e)
      {
         e.printStackTrace();
      }
      catch (SRITuplesException e)
      {
         e.printStackTrace();
      }
      
      return null;
   }
   
   /**
    * Unlike getGameIDTupleList, a failure returns the list rather than null: empty if the read
    * threw, or holding the IDs collected before a getter threw.
    */
   public static List<String> getGameIDStringList(CastingTupleSpace space)
   {
      List<String> strList = new ArrayList<String>();
      GameGroupSpaceNameTuple gTemp = new GameGroupSpaceNameTuple();
      try
      {         
         List<GameGroupSpaceNameTuple> tupleList = space.multiReadToList(gTemp);
         for( GameGroupSpaceNameTuple tuple : tupleList )
         {
            strList.add(tuple.getGameID());
         }
         return strList;
         
      }
      catch (TupleSpaceException e)
      {
         e.printStackTrace();
      }
      catch (SRITuplesException e)
      {
         e.printStackTrace();
      }
      
      return strList;
   }
   
   /**
    * nextInt covers the whole int range, so IDs can look like "User-815" as well as "User42".
    */
   private static String generateRandomUserID()
   {
      return "User" + GENERATOR.nextInt();
   }
   
   // Removes any earlier command tuples of this game before writing the new one
   public static void fireCommandCallback(CastingTupleSpace space, String command)
   {
      CommandTuple commandTemplate = new CommandTuple();
      try
      {
         commandTemplate.setGameID(gameID);
         space.multiTake(commandTemplate);
      }
      catch (TupleSpaceException e1)
      {
         e1.printStackTrace();
      } catch (SRITuplesException e1)
      {
         e1.printStackTrace();
      }
      
      try
      {         
         // Command listeners registered through registerCommandCallBack and
         // registerCommandCallBack2 fire on this write; restoreGame uses it to send "LOAD".
         CommandTuple loadPuzzleCommand = new CommandTuple(gameID, command);
         space.write(loadPuzzleCommand);
      }
      catch (TupleSpaceException e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Writes a cell entry for the current user. "FIXED" marks a cell value and replaces whatever
    * value is already in that cell; any other type, as used for "TEMP" notes, is skipped when an
    * identical note is already there. Every call first drops the game's pending delete-command
    * tuples.
    */
   public static void fireEntryCallback(CastingTupleSpace space, int x, int y, String type, int val, int colorCode)
   {
	   // Clears delete-command tuples left by the previous edit, so the only ones present
	   // afterwards are those this call writes.
	   try
	   {
		   DeleteCommandEntryTuple deleteTemp = new DeleteCommandEntryTuple();
		   deleteTemp.setGameID(gameID);
		   space.multiTake(deleteTemp);
	   }
	   catch (TupleSpaceException e1)
	   {
		   e1.printStackTrace();
	   } catch (SRITuplesException e1)
	   {
		   e1.printStackTrace();
	   }         
      
      CellEntryTuple entryTemplate = new CellEntryTuple();
      try
      {
         // An existing filled entry in this cell is replaced by the new one
         if( type.equals("FIXED") )
         {
            entryTemplate.setGameID(gameID);
            entryTemplate.setXPosition(x);
            entryTemplate.setYPosition(y);
            entryTemplate.setCellType(type);
            
            // The template leaves out the value, so it matches a "FIXED" entry at this cell
            // whatever digit it holds.
            PrefabTuple ret = space.read(entryTemplate);
            if(ret != null)
               {
            	  // The removed value and color are taken from the local puzzle cell, not from the
            	  // tuple just read, so the local model has to reflect the current board.
            	  DeleteCommandEntryTuple deleteTemp = new DeleteCommandEntryTuple(gameID, userID, x, y, type, DMPuzzle.getPuzzle().cells[x][y].getValue(),DMPuzzle.getPuzzle().cells[x][y].getColorCode() );
            	  space.write(deleteTemp);
            	  // The delete-command tuple is written before the old entry is taken, so its
            	  // write listeners receive the old value, and the new entry is written only after
            	  // the cell holds no value.
            	  space.multiTake(entryTemplate);
               }
         }
         else
         {
            // Notes match on the value too, so a cell can hold several notes with different
            // digits.
            entryTemplate.setGameID(gameID);
            entryTemplate.setXPosition(x);
            entryTemplate.setYPosition(y);
            entryTemplate.setCellType(type);
            entryTemplate.setCellValue(val);
            
            int existingTuple = space.countN(entryTemplate);
            // A note with this digit is already in this cell, so nothing is written and no entry
            // listener fires.
            if( existingTuple > 0)
            {
               return;
            }
         }
      }
      catch (TupleSpaceException e1)
      {
         e1.printStackTrace();
      } catch (SRITuplesException e1)
      {
         e1.printStackTrace();
      }
      
      try
      {
         // Reached for a "FIXED" entry after any old value was removed, for a new note, or after a
         // failure in the checks above.
         CellEntryTuple entryTuple = new CellEntryTuple(gameID, userID, x, y, type, val, colorCode);
         space.write(entryTuple);
      }
      catch (TupleSpaceException e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Removes one entry of this cell and records a delete-command tuple carrying the given value
    * and color. "FIXED" matches any value in the cell, "TEMP" only the given digit, and any other
    * type removes nothing. Pending delete-command tuples are cleared first, as in
    * fireEntryCallback.
    */
   public static void fireDeleteEntryCallback(CastingTupleSpace space, int x, int y, String type, int val, int colorCode)
   {	
	   try
	   {
		   DeleteCommandEntryTuple deleteTemp = new DeleteCommandEntryTuple();
		   deleteTemp.setGameID(gameID);
		   space.multiTake(deleteTemp);
	   }
	   catch (TupleSpaceException e1)
	   {
		   e1.printStackTrace();
	   } catch (SRITuplesException e1)
	   {
		   e1.printStackTrace();
	   }

	   CellEntryTuple entryTemp = new CellEntryTuple();
		  try
		  {
			  // Matches without a value, so val only fills the delete-command tuple here and does
			  // not choose which entry is removed.
			  if(type.equals("FIXED")){
				  entryTemp.setGameID(gameID);
				  entryTemp.setXPosition(x);
				  entryTemp.setYPosition(y);
				  entryTemp.setCellType(type);
				  
				  PrefabTuple ret = space.read(entryTemp);
				  
				  if(ret != null)
	               {
	            	  DeleteCommandEntryTuple deleteTemp = new DeleteCommandEntryTuple(gameID, userID, x, y, type, val, colorCode);
	            	  space.write(deleteTemp);
	            	  space.take(entryTemp);
	               }
			  }
			  else if(type.equals("TEMP")){
				  // Notes are matched on their digit, so only the note with this value is removed.
				  entryTemp.setGameID(gameID);
				  entryTemp.setXPosition(x);
				  entryTemp.setYPosition(y);
				  entryTemp.setCellType(type);
				  entryTemp.setCellValue(val);
				  
				  PrefabTuple ret = space.read(entryTemp);
				  if(ret != null)
				  {
					  DeleteCommandEntryTuple deleteTemp = new DeleteCommandEntryTuple(gameID, userID, x, y, type, val, colorCode);
	            	  space.write(deleteTemp);              
	            	  // take removes a single matching tuple, unlike the multiTake in
	            	  // fireEntryCallback.
	            	  space.take(entryTemp);
				  }
			  }
		  }
		  catch (TupleSpaceException e1)
		  {
			  e1.printStackTrace();
		  }
	}

   /**
    * Takes every entry, value or note, in this cell of the current game without writing a
    * delete-command tuple, so only listeners on cell-entry deletes see the change.
    */
   public static void fireClearEntryCallback2(CastingTupleSpace space, int x, int y)
   {
	   CellEntryTuple entryTemp = new CellEntryTuple();
	   try
	   {
		   entryTemp.setGameID(gameID);
		   entryTemp.setXPosition(x);
		   entryTemp.setYPosition(y);
		   space.multiTake(entryTemp);
	   }

	   catch (TupleSpaceException e1)
	   {
		   e1.printStackTrace();
	   } catch (SRITuplesException e)
	   {
		   e.printStackTrace();
	   }                       
   }   
   
   /**
    * Keeps one stamp per user: the user's earlier stamps in this game are taken before the new one
    * is written, so listeners on stamp deletes and on stamp writes both fire.
    */
   public static void fireNewPointerStampCallback(CastingTupleSpace space, int x, int y, int colorCode) 
   {
      PointerStampTuple pointerTemplate = new PointerStampTuple();

      try
      {   
         pointerTemplate.setGameID(gameID);
         pointerTemplate.setUserName(userID);
         space.multiTake(pointerTemplate);
      }
      catch (TupleSpaceException e1)
      {
         e1.printStackTrace();
      } catch (SRITuplesException e)
      {
         e.printStackTrace();
      }                   


      try
      {  
         PointerStampTuple pointerTuple = new PointerStampTuple(gameID, userID, x, y, colorCode);
         space.write(pointerTuple);
      }
      catch (TupleSpaceException e1)
      {
         e1.printStackTrace();
      }         
   }   
   
   /**
    * Takes all of the current user's stamps in this game; other users' stamps stay.
    */
   public static void fireDeletePointerStampCallback(CastingTupleSpace space)
   {
      PointerStampTuple pointerTemplate = new PointerStampTuple();

      try
      {
         pointerTemplate.setGameID(gameID);
         pointerTemplate.setUserName(userID);         
         space.multiTake(pointerTemplate);
      }
      catch (TupleSpaceException e1)
      {
         e1.printStackTrace();
      } catch (SRITuplesException e)
      {
         e.printStackTrace();
      } 	
   }   
   
	  /**
	   * Same one-per-user replacement as the pointer stamp, for a highlighter described by a type
	   * string and an index.
	   */
	  public static void fireNewHighlighterCallback(CastingTupleSpace space, String type, int index, int colorCode)
	  {
		  HighlighterTuple template = new HighlighterTuple();
		  
		  try
	      {
			  template.setGameID(gameID);
			  template.setUserName(userID);
		      space.multiTake(template);
	      }
	      catch (TupleSpaceException e1)
	      {
	         e1.printStackTrace();
	      } catch (SRITuplesException e)
	      {
	         e.printStackTrace();
	      }                   

	      try
	      {  
	    	  HighlighterTuple tuple = new HighlighterTuple(gameID, userID, type, index, colorCode);
	          space.write(tuple);
	      }
	      catch (TupleSpaceException e1)
	      {
	         e1.printStackTrace();
	      }         	      
	  }
	  
      /**
       * Removes only the current user's highlighters in this game.
       */
      public static void fireDeleteHighlighterCallback(CastingTupleSpace space)
      {
    	  HighlighterTuple template = new HighlighterTuple();
    	  
          try
          {   
             template.setGameID(gameID);
             template.setUserName(userID);
             space.multiTake(template);
          }
          catch (TupleSpaceException e1)
          {
             e1.printStackTrace();
          } catch (SRITuplesException e)
          {
             e.printStackTrace();
          }   	  
      }
	  
	  /**
	   * Per-user mouse pointer: only this user's earlier pointer is taken, so each user can have
	   * one pointer in the game at the same time.
	   */
	  public static void fireNewMultiMousePointerCallback(CastingTupleSpace space, int x, int y, int colorCode)
	  {
		 MousePointerTuple pointerTemplate = new MousePointerTuple();
		 
         try
         {   
            pointerTemplate.setUserName(userID);
            pointerTemplate.setGameID(gameID);
            space.multiTake(pointerTemplate);
         }
         catch (TupleSpaceException e1)
         {
            e1.printStackTrace();
         } catch (SRITuplesException e)
         {
            e.printStackTrace();
         }                   

         try
         {
        	 MousePointerTuple pointerTuple = new MousePointerTuple(gameID, userID, x, y, colorCode);
             space.write(pointerTuple);
         }
         catch (TupleSpaceException e1)
         {
            e1.printStackTrace();
         }                 	  
      }
	  
	  /**
	   * Game-wide mouse pointer: the template has no user, so every user's pointer in this game is
	   * taken and this user's pointer is the only one left.
	   */
	  public static void fireNewSingleMousePointerCallback(CastingTupleSpace space, int x, int y, int colorCode)
	  {
		 MousePointerTuple pointerTemplate = new MousePointerTuple();
		 
         try
         {   
            pointerTemplate.setGameID(gameID);
            space.multiTake(pointerTemplate);
         }
         catch (TupleSpaceException e1)
         {
            e1.printStackTrace();
         } catch (SRITuplesException e)
         {
            e.printStackTrace();
         }                   

         try
         {
        	 MousePointerTuple pointerTuple = new MousePointerTuple(gameID, userID, x, y, colorCode);
             space.write(pointerTuple);
         }
         catch (TupleSpaceException e1)
         {
            e1.printStackTrace();
         }                 	  
      }	  
      
	  /**
	   * Removes only this user's pointer; listeners from registerClearMousePointerCallBack fire on
	   * the delete.
	   */
	  public static void fireDeleteMousePointerCallback(CastingTupleSpace space)
	  {
		  MousePointerTuple pointerTemplate = new MousePointerTuple();
		  
         try
         {
            pointerTemplate.setGameID(gameID);
            pointerTemplate.setUserName(userID);
            space.multiTake(pointerTemplate);
         }
         catch (TupleSpaceException e1)
         {
            e1.printStackTrace();
         } catch (SRITuplesException e)
         {
            e.printStackTrace();
         }   	  
      }
      
      /**
       * True when at least one puzzle-login tuple exists for the current game; on a failure it
       * answers false.
       */
      public static boolean isThereOpenPuzzleInGameSpace(CastingTupleSpace space){
         try
         {
             PuzzleLoginTuple puzzleLoginTemplate = new PuzzleLoginTuple();
             puzzleLoginTemplate.setGameID(gameID);
             
             int loginCount = space.countN(puzzleLoginTemplate);
             if( loginCount <= 0)
             {
                return false;
             }
         }
         catch (TupleSpaceException e)
         {
            e.printStackTrace();
            return false;
         }
         
         return true;
      }
      
      /**
       * Rebuilds a saved game in the space under the undo manager identity: it sets game, user and
       * stage state, replaces the name tuple, then writes the puzzle, a puzzle login, fixed cells,
       * cell values and notes, and finally sends "LOAD". A null game does nothing.
       */
      public static void restoreGame(CastingTupleSpace space, DMGame game){
    	  if( game == null )
    		  return;
    	  // A game saved without a puzzle tuple has no ID, so it is restored under this default
    	  // name.
    	  if( game.getGameID()==null )
		  {
    		  game.setGameID("GameSession");
		  }
		  // The game ID and user ID must be set before the writes below, and before any later
		  // method call, since those calls key their tuples by these fields.
		  joinGameSpace(space, game.getGameID());
		  setUserID("undoManager");
		  setState(STATE_GAMESPACE);
		  setState(STATE_PUZZLE);
		  
    	  try{    		  
    		  GameGroupSpaceNameTuple gTuple = new GameGroupSpaceNameTuple(game.getGameID());
    		  // Taking every name tuple with this ID before writing leaves a single one, even if
    		  // the game was already registered.
    		  space.multiTake(gTuple);
    		  space.write(gTuple);
    	  }catch(TupleSpaceException e1){
    		  e1.printStackTrace();
          }catch( SRITuplesException e1){
        	  e1.printStackTrace();
          }
    	  
    	  try{
    		  PuzzleTuple pTuple = new PuzzleTuple(game.getGameID(), game.getPuzzleID(), game.getPuzzleDesc());
    		  space.write(pTuple);
    	  }catch(TupleSpaceException e1){
    	      e1.printStackTrace();
    	  }
    	  
    	  // Records the undo manager as having the puzzle open, so isThereOpenPuzzleInGameSpace
    	  // answers true for the restored game.
    	  try{
    		  PuzzleLoginTuple plTuple = new PuzzleLoginTuple(game.getGameID(), game.getPuzzleID(), "undoManager");
    		  space.write(plTuple);
    	  }catch(TupleSpaceException e1){
    	          e1.printStackTrace();
    	  }
          
    	  // One try wraps the whole grid, so a failed write stops the cells after it, unlike
    	  // writePuzzleToTupleSpace which goes on past a failed cell.
    	  try{
    		  for(int i=0; i<9; i++){
    			  for(int j=0; j<9; j++){    				 
    				  // Restore fixed cells (pre-filled cells)
    				  if(game.getPuzzle().cells[i][j].isFixedCell()){
    					  FixedCellEntryTuple tuple = new FixedCellEntryTuple(game.getGameID(), i, j, game.getPuzzle().cells[i][j].getValue() );
       				      space.write(tuple);
    				  }
    				  else if(game.getPuzzle().cells[i][j].isFilled()){
    					  // User-filled values come back as "FIXED" cell entries owned by the undo
    					  // manager with color -1; the original colors are not written back.
    					  CellEntryTuple tuple = new CellEntryTuple( game.getGameID(), "undoManager", i, j, "FIXED", game.getPuzzle().cells[i][j].getValue(), -1);
          				  space.write(tuple);
    				  }
    				  
    				  // Runs for every cell, fixed or not, writing each note as a "TEMP" entry
    				  // with color -1.
    				  for(DMNote guess : game.getPuzzle().cells[i][j].getGuessList()){
    					  CellEntryTuple gTuple = new CellEntryTuple( game.getGameID(), "undoManager", i, j, "TEMP", guess.getValue(), -1);
         				  space.write(gTuple);
    				  }
    	          }
    		  }
    	  }catch(TupleSpaceException e1){
 	          e1.printStackTrace();
    	  }
    	  
		  // Sent last, so command listeners see the full game already in the space when the
		  // command arrives.
		  fireCommandCallback(space, "LOAD");
      }
	  
	  /**
	   * Builds a DMGame from the current game's tuples: IDs from the puzzle tuple, fixed cells,
	   * then user values and notes. Stamps, highlighters and mouse pointers are not read; the
	   * result is what restoreGame writes back.
	   */
	  public static DMGame saveCurrentGame(CastingTupleSpace space)
	  {
		 DMGame game = new DMGame();
		 DMPuzzle puzzle = game.getPuzzle();
		 
		 try{
	         PuzzleTuple pTemp = new PuzzleTuple();
	         pTemp.setGameID(gameID);
	         
	         // If no puzzle tuple exists, read returns null and the game IDs are left unset.
	         PuzzleTuple pTuple = (PuzzleTuple)space.read(pTemp);
	         
	         if (pTuple != null)
	         {
	            game.setGameID(pTuple.getGameID());
	            game.setPuzzleID(pTuple.getPuzzleID());
	            game.setPuzzleDesc(pTuple.getDescription());
	         }
	      }catch(TupleSpaceException e){
	         e.printStackTrace();
	      }
		  
		 // Fixed cells are applied before user entries, so a user entry for the same cell then
		 // sets the value again.
		 try{
			 FixedCellEntryTuple temp = new FixedCellEntryTuple();
			 temp.setGameID(gameID);
			 
			 List<FixedCellEntryTuple> fixedEntryTupleList = space.multiReadToList(temp);
			  
			  for(FixedCellEntryTuple fixedEntryTuple : fixedEntryTupleList)
			  {
				  int x = fixedEntryTuple.getXPosition();
				  int y = fixedEntryTuple.getYPosition();
				  int digit = fixedEntryTuple.getCellValue();
	         
				  puzzle.cells[x][y].setValue(digit);
				  puzzle.cells[x][y].setFixedCell(true);
			  }
		 }catch(TupleSpaceException e1){
            e1.printStackTrace();
         }catch(SRITuplesException e2){
            e2.printStackTrace();
         }
		 
		 try{
	         CellEntryTuple temp = new CellEntryTuple();
	         temp.setGameID(gameID);
	            
	         List<CellEntryTuple> userEntryTupleList = space.multiReadToList(temp);
	         for( CellEntryTuple entryTuple : userEntryTupleList )
	         {
	            int x = entryTuple.getXPosition();
	            int y = entryTuple.getYPosition();
	            int digit = entryTuple.getCellValue();
	            String cellType = entryTuple.getCellType();
	            int color = entryTuple.getColorCode();
	            // Any type other than "TEMP" is treated as a filled value and sets value, color
	            // and the filled flag.
	            if( cellType.equals("TEMP"))
	            {
	            	puzzle.cells[x][y].addNote(digit, color);
	            }
	            else
	            {
	            	puzzle.cells[x][y].setValue(digit);
	            	puzzle.cells[x][y].setColorCode(color);
	            	puzzle.cells[x][y].setFilled(true);
	            	
	            }
	         }
	      }catch(TupleSpaceException e1){
	         e1.printStackTrace();
	      }catch(SRITuplesException e2){
	         e2.printStackTrace();
	      }
		 
		 return game;
	  }
	  
	  /**
	   * The puzzle tuple's puzzle ID holds the file name that writePuzzleToTupleSpace stored; null
	   * when there is no puzzle tuple or the read fails.
	   */
	  public static String getPuzzleFilenameFromTupleSpace(CastingTupleSpace space)
	  {
	      PuzzleTuple pTemp = new PuzzleTuple();
	      try{
	         pTemp.setGameID(gameID);
	         
	         PuzzleTuple pTuple = (PuzzleTuple)space.read(pTemp);
	         return pTuple == null ? null : pTuple.getPuzzleID();
	      }catch(TupleSpaceException e){
	         e.printStackTrace();
	      }
	      
	      return null;
	  }   
   
      /**
       * Replaces the local puzzle with one rebuilt from the current game's tuples, in order: file
       * name, fixed cells, entries, stamps, highlighters, mouse pointer. It always returns 0,
       * whether the load succeeded, found no puzzle or failed.
       */
      public static int loadPuzzleFromTupleSpace(CastingTupleSpace space)
      {
         try
         {
            // The new puzzle is installed before anything is read, so even when the load stops
            // early, DMPuzzle.getPuzzle() returns this puzzle, holding whatever was read up to
            // that point.
            DMPuzzle puzzle = DMPuzzle.createNewPuzzle();
            DMPuzzle.setPuzzle(puzzle);

            PuzzleTuple pTemp = new PuzzleTuple();
            pTemp.setGameID(gameID);
            
            PuzzleTuple pTuple = (PuzzleTuple)space.read(pTemp);
            // No puzzle tuple for this game: the installed puzzle stays empty and has no file
            // name.
            if (pTuple == null)
            {
               return 0;
            }
            String puzzle_name = pTuple.getPuzzleID();
            puzzle.setPuzzle_filename(puzzle_name);
            
            FixedCellEntryTuple temp = new FixedCellEntryTuple();
            temp.setGameID(gameID);
            
            List<FixedCellEntryTuple> fixedEntryTupleList = space.multiReadToList(temp);
            
            for(FixedCellEntryTuple fixedEntryTuple : fixedEntryTupleList)
            {
               int x = fixedEntryTuple.getXPosition();
               int y = fixedEntryTuple.getYPosition();
               int digit = fixedEntryTuple.getCellValue();
               
               puzzle.cells[x][y].setValue(digit);
               puzzle.cells[x][y].setFixedCell(true);
            }

            CellEntryTuple cellTemp = new CellEntryTuple();
            cellTemp.setGameID(gameID);
                        
            List<CellEntryTuple> cellEntryTupleList = space.multiReadToList(cellTemp);            
            for( CellEntryTuple cellEntryTuple : cellEntryTupleList )
            {
               int x = cellEntryTuple.getXPosition();
               int y = cellEntryTuple.getYPosition();
               int digit = cellEntryTuple.getCellValue();
               String type = cellEntryTuple.getCellType();
               int colorCode = cellEntryTuple.getColorCode();
               
               // Filled values set value and color but not the filled flag, which differs from
               // saveCurrentGame.
               if(type.equals("FIXED"))
               {
            	   puzzle.cells[x][y].setValue(digit);
            	   puzzle.cells[x][y].setColorCode(colorCode);	   
               }
               else
               {
            	   // A note also sets the cell's color, so with several notes the cell keeps the
            	   // color of the last one read.
            	   puzzle.cells[x][y].addNote(digit, colorCode);
                   puzzle.cells[x][y].setColorCode(colorCode);
               }
            }
            
            // Each stamp and highlighter is added under its owner's name, so every user's marks
            // are loaded, not only the current user's.
            PointerStampTuple pstampTemp = new PointerStampTuple();
            pstampTemp.setGameID(gameID);
                        
            List<PointerStampTuple> stampTupleList = space.multiReadToList(pstampTemp);            
            for( PointerStampTuple pstampTuple : stampTupleList )
            {
               int x = pstampTuple.getXPosition();
               int y = pstampTuple.getYPosition();
               int colorCode = pstampTuple.getColorCode();
               String owner = pstampTuple.getUserName();

        	   puzzle.addPoint(owner, x, y, colorCode);
            }
            
            HighlighterTuple highlighterTemplate = new HighlighterTuple();
            highlighterTemplate.setGameID(gameID);
  
            List<HighlighterTuple> highlighterList = space.multiReadToList(highlighterTemplate);            
            for( HighlighterTuple tuple : highlighterList )
            {
            	String owner   = tuple.getUserName();
            	String type    = tuple.getType();
            	int index      = tuple.getIndex();
            	int colorCode  = tuple.getColorCode();

            	puzzle.addHighlight(owner, type, index, colorCode);
            }
            
            // Only one mouse pointer is read, matching the single-pointer mode where only one
            // exists per game.
            MousePointerTuple mouseTemplate = new MousePointerTuple();
            mouseTemplate.setGameID(gameID);
            MousePointerTuple mouseTuple = (MousePointerTuple)space.read(mouseTemplate);
            if( mouseTuple != null)
            {
            	String owner = mouseTuple.getUserName();
            	int x        = mouseTuple.getXPosition();
            	int y        = mouseTuple.getYPosition();
                int colorCode   = mouseTuple.getColorCode();
                
                puzzle.setMousePoint(owner, x, y, colorCode);
            }

            // Same value as the failure paths, so callers cannot tell a successful load from a
            // failed one by the result.
            return 0;
         }
         catch (TupleSpaceException e)
         {
            e.printStackTrace();
         }
         catch (SRITuplesException e2)
         {
            e2.printStackTrace();
         }
         
         return 0;
      }

      /**
       * Registers Callback_CommandFired for writes of this game's command tuples. The template is
       * built now, so the game ID must be set first; a later change of game ID does not affect the
       * registration. Returns the registration number for deregisterCallBack, or -1 on failure.
       */
      public static int registerCommandCallBack(CastingTupleSpace space)
      {
         // Register a command callback 
         int commandCallBackNum = -1;
         try
         {
            CommandTuple cTemp = new CommandTuple();
            cTemp.setGameID(gameID);
            commandCallBackNum = space.eventRegister("Write", cTemp.getTuple(), new Callback_CommandFired(), true);
         }
         catch (TupleSpaceException e)
         {
            e.printStackTrace();
         }
         
         return commandCallBackNum;
      }
      /**
       * Registers Callback_DeleteCommandFired for writes of this game's delete-command tuples,
       * which fireEntryCallback and fireDeleteEntryCallback write before removing an entry;
       * returns -1 on failure.
       */
      public static int registerEntryDeleteCommandCallBack(CastingTupleSpace space)
      {

          // Register a delete-command callback 
          int entryDeleteCommandCallBackNum = -1;
          try
          {
             DeleteCommandEntryTuple cTemp = new DeleteCommandEntryTuple();
             cTemp.setGameID(gameID);
             entryDeleteCommandCallBackNum = space.eventRegister("Write", cTemp.getTuple(), new Callback_DeleteCommandFired(), true);
          }
          catch (TupleSpaceException e)
          {
             e.printStackTrace();
          }
          
          return entryDeleteCommandCallBackNum;
       }

      /**
       * Fires Callback_EntryEntered on each cell-entry write in this game, values and notes alike,
       * including those from restoreGame.
       */
      public static int registerEntryEnteredCallBack(CastingTupleSpace space)
      {
         int entryEnteredCallBacNum = -1;
         try
         {
            CellEntryTuple gTemp = new CellEntryTuple();
            gTemp.setGameID(gameID);
            entryEnteredCallBacNum = space.eventRegister("Write", gTemp.getTuple(), new Callback_EntryEntered(), true);
         }
         catch (TupleSpaceException e)
         {
            e.printStackTrace();
         }
         
         return entryEnteredCallBacNum;
      }
      
      /**
       * Listens for deletes, not writes, of cell entries, so it also fires for
       * fireClearEntryCallback2 and deletePuzzleFromTupleSpace, which write no delete-command
       * tuple.
       */
      public static int registerEntryDeletedCallBack(CastingTupleSpace space)
      {
         int entryEnteredCallBacNum = -1;
         try
         {
            CellEntryTuple gTemp = new CellEntryTuple();
            gTemp.setGameID(gameID);
            entryEnteredCallBacNum = space.eventRegister("Delete", gTemp.getTuple(), new Callback_EntryDeleted(), true);
         }
         catch (TupleSpaceException e)
         {
            e.printStackTrace();
         }
         
         return entryEnteredCallBacNum;
      }
      
      // Undo part
      public static int registerCommandCallBack2(CastingTupleSpace space)
      {
         // Register a command callback 
         int commandCallBackNum = -1;
         try
         {
            // Same command template as registerCommandCallBack, with Callback_CommandFired2 as the
            // handler.
            CommandTuple cTemp = new CommandTuple();
            cTemp.setGameID(gameID);
            commandCallBackNum = space.eventRegister("Write", cTemp.getTuple(), new Callback_CommandFired2(), true);
         }
         catch (TupleSpaceException e)
         {
            e.printStackTrace();
         }
         
         return commandCallBackNum;
      }
      
      /**
       * Same cell-entry write template as registerEntryEnteredCallBack, handled by
       * Callback_EntryEntered2.
       */
      public static int registerEntryEnteredCallBack2(CastingTupleSpace space)
      {
         int entryEnteredCallBacNum = -1;
         try
         {
            CellEntryTuple gTemp = new CellEntryTuple();
            gTemp.setGameID(gameID);
            entryEnteredCallBacNum = space.eventRegister("Write", gTemp.getTuple(), new Callback_EntryEntered2(), true);
         }
         catch (TupleSpaceException e)
         {
            e.printStackTrace();
         }
         
         return entryEnteredCallBacNum;
      }
      
      /**
       * Despite the name, this fires on writes of delete-command tuples, not on cell-entry
       * deletes, and so receives the removed value and color those tuples carry.
       */
      public static int registerEntryDeletedCallBack2(CastingTupleSpace space)
      {
         int entryDeletedCallBacNum = -1;
         try
         {
        	DeleteCommandEntryTuple gTemp = new DeleteCommandEntryTuple();
            gTemp.setGameID(gameID);
            entryDeletedCallBacNum = space.eventRegister("Write", gTemp.getTuple(), new Callback_EntryDeleted2(), true);
         }
         catch (TupleSpaceException e)
         {
            e.printStackTrace();
         }
         
         return entryDeletedCallBacNum;
      }

      /**
       * Fires on each pointer stamp written in this game, by any user.
       */
      public static int registerPointerStampCallBack(CastingTupleSpace space)
      {
         int pointerStampCallBackNum = -1;
         try
         {
        	PointerStampTuple gTemp = new PointerStampTuple();
            gTemp.setGameID(gameID);
            pointerStampCallBackNum = space.eventRegister("Write", gTemp.getTuple(), new Callback_PointerStamp(), true);
         }
         catch (TupleSpaceException e)
         {
            e.printStackTrace();
         }
         
         return pointerStampCallBackNum;
      }
      
      /**
       * Fires when stamps are taken, which fireNewPointerStampCallback does before every new
       * stamp, so a move produces a delete event and then a write event.
       */
      public static int registerPointerStampDeletedCallBack(CastingTupleSpace space)
      {
         int pointerStampDeletedCallBackNum = -1;
         try
         {
        	PointerStampTuple gTemp = new PointerStampTuple();
            gTemp.setGameID(gameID);
            pointerStampDeletedCallBackNum = space.eventRegister("Delete", gTemp.getTuple(), new Callback_PointerStampDeleted(), true);
         }
         catch (TupleSpaceException e)
         {
            e.printStackTrace();
         }
         
         return pointerStampDeletedCallBackNum;
      }
      
     /**
      * Fires when mouse-pointer tuples of this game are taken, including the take that precedes
      * each new pointer.
      */
     public static int registerClearMousePointerCallBack(CastingTupleSpace space)
     {
    	 int clearMousePointerNum = -1;
         try
         {
        	MousePointerTuple gTemp = new MousePointerTuple();
            gTemp.setGameID(gameID);
            clearMousePointerNum = space.eventRegister("Delete", gTemp.getTuple(), new Callback_ClearMousePointer(), true);
         }
         catch (TupleSpaceException e)
         {
            e.printStackTrace();
         }
         
         return clearMousePointerNum;
     }
     
     /**
      * Fires on highlighter writes in this game.
      */
     public static int registerHighlighterCallBack(CastingTupleSpace space)
     {
       	int callBackNum = -1;
        try
        {
        	HighlighterTuple template = new HighlighterTuple();
        	template.setGameID(gameID);
        	callBackNum = space.eventRegister("Write", template.getTuple(), new Callback_Highlighter(), true);        	
        }
        catch (TupleSpaceException e)
        {
           e.printStackTrace();
        }
        
        return callBackNum;
     }
     
     /**
      * Fires on highlighter deletes, including the take that comes before each replacement
      * highlighter.
      */
     public static int registerHighlighterDeletedCallBack(CastingTupleSpace space)
    {
      	int callBackNum = -1;
       try
       {
       	HighlighterTuple template = new HighlighterTuple();
       	template.setGameID(gameID);
       	callBackNum = space.eventRegister("Delete", template.getTuple(), new Callback_HighlighterDeleted(), true);        	
       }
       catch (TupleSpaceException e)
       {
          e.printStackTrace();
       }
       
       return callBackNum;
    
    }
     
     /**
      * Fires on mouse-pointer writes in this game, from both the per-user and the game-wide
      * pointer methods.
      */
     public static int registerSharedMouseCallBack(CastingTupleSpace space)
     {
      	int callBackNum = -1;
      	try
        {
        	MousePointerTuple template = new MousePointerTuple();
        	template.setGameID(gameID);
        	callBackNum = space.eventRegister("Write", template.getTuple(), new Callback_MousePointer(), true);        	
        }
        catch (TupleSpaceException e)
        {
           e.printStackTrace();
        }
        
        return callBackNum;
     }      
      
      /**
       * Takes a number returned by one of the register methods; a failed registration returned -1.
       */
      public static void deregisterCallBack(CastingTupleSpace space, int callbackNum)
      {
         try
         {
            space.eventDeRegister(callbackNum);
         }
         catch (TupleSpaceException e)
         {
            e.printStackTrace();
         }
      }

      /**
       * Changing the game ID redirects every later template but leaves callbacks registered under
       * the previous ID as they are.
       */
      public static void setGameID(String gameID)
      {
         GameSetController.gameID = gameID;
      }
      
      public static String getGameID()
      {
         return gameID;
      }
      
      public static void setCurrentServerAddress(String currentServerAddress)
      {
         GameSetController.currentServerAddress = currentServerAddress;
      }
      
      public static String getCurrentServerAddress()
      {
         return currentServerAddress;
      }      
      
      /**
       * The undo manager path in login depends on this field holding the literal that restoreGame
       * stores.
       */
      public static void setUserID(String userID)
      {
         GameSetController.userID = userID;
      }
      
      public static String getUserID()
      {
         return userID;
      }
}
