package netapp.manage;

/**
 * What a command run by an NaExecHost wrote.
 */
public class NaExecResult {

    /** The standard output of the command */
    public String stdout;

    /** The standard error of the command */
    public String stderr;
}
