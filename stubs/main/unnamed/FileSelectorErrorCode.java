/*
 * Stand-in for the file_selector_android plugin's FileSelectorExceptionCode: the kinds of
 * native error the plugin reports.
 */
package unnamed;

public enum FileSelectorErrorCode {
    SECURITY_EXCEPTION,
    IO_EXCEPTION,
    ILLEGAL_ARGUMENT_EXCEPTION,
    ILLEGAL_STATE_EXCEPTION
}
