/*
 * Keeps status, code and message in static fields, so all readers share one last-written set.
 */
package jp.ixvetor.MyInterpretAssist;

/**
 * Result of the last LoginRequestTask, read by LoginHelper and the login screens.
 */
public class LoginResult {
    public static String status;
    public static String code;
    public static String message;
}
