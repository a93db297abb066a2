// Stand-in for the game SDK's exception: a call came without an activity.
package cn.gundam.sdk.shell.exception;

public class AliLackActivityException extends Exception {
}
