/*
 * A ListResourceBundle that maps each checkpoint and rollback message key to a MessageFormat
 * pattern. CheckpointException loads it by class name and fills the {0} and {1} placeholders with
 * its constructor arguments.
 */
package com.ibm.tspaces.server;

import java.util.ListResourceBundle;

/**
 * This class defines the localized strings for CheckpointException
 * using keys and a parameter list.
 */

public class CheckpointERB extends ListResourceBundle {

    /**
     * Each row is a key and its pattern. For example, "RollbackFNF" with values f and e formats as
     * "Rollback file f not found error e". A key looked up but absent here makes
     * CheckpointException fall back to the key followed by the parameter list.
     */
    static final Object[][] contents = {
        {"CheckpointTSE", "Problem accessing a tuple during checkpointing {0}"}, 
        {"RollbackGE", "Rollback general exception \"{0}\" error"}, 
        {"RollbackCPCreate", 
         "While trying to create initial empty checkpoint encountered exception \"{0}\""}, 
        {"CheckpointIOE", "Checkpoint IO exception {0}"}, 
        {"CheckpointNCPE", "No valid checkpoint exists"}, 
        {"RollbackLO", "Logging on when rollback called"}, 
        { "RollbackFNF", "Rollback file {0} not found error {1}"}, 
        { "RollbackIO", "Rollback IO exception for file {0}, exception {1}"}, 
        {"RollbackREDO", "Rollback redo exception {0}"}, 
        {"RollbackFCP", "Rollback exception while creating initial checkpoint"}, 
        {"CheckpointMkdir", "Failure creating CheckPoint files"}, 
        {"CheckpointLWIO", "Writing to the log io exception {0}"}, 
        { "CheckpointLCE", "Log creation exception {0}"}, 
        {"CheckpointLCLOSE", "Log close exception {0}" }, 
        {"RollbackCNF", "Class not found while reading log {0}"}, 
        {"RollbackLFRead", "IO exception while reading the log {0}"},
        {"CheckpointWName", 
         "Error in writing the tuple space name \"{0}\""}, 
        {"RollbackCNFDbase", 
         "Class not found from checkpoint file while rolling back {0}"}
    };

    /**
     * ListResourceBundle builds its lookup from this array, so keys must stay unique.
     */
    public Object[][] getContents() {
        return contents;
    }
}
