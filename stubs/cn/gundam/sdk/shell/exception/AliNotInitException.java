// Stand-in for the game SDK's exception: a call came before initSdk.
package cn.gundam.sdk.shell.exception;

public class AliNotInitException extends Exception {
}
