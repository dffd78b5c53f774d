/*
 * Immutable value pairing an error code with a message; it isn't a Throwable, only a data holder
 * whose equals, hashCode and toString are built from both fields, equals and hashCode through
 * AudioDeviceMapper's helpers.
 */
package unnamed;

public final class FileSelectorNativeException {
    public final FileSelectorErrorCode code;
    public final String message;

    public FileSelectorNativeException(FileSelectorErrorCode fileSelectorExceptionCode, String message) {
        // getClass on a null message throws NullPointerException, so message is never null; code
        // has no such check.
        message.getClass();

        this.code = fileSelectorExceptionCode;
        this.message = message;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        // Equality needs exactly this runtime class, not a subclass, and then compares code and
        // message through AudioDeviceMapper.areEqual.
        if (obj == null || !obj.getClass().equals(FileSelectorNativeException.class)) {
            return false;
        }
        if (this == obj) {
            return true;
        }

        FileSelectorNativeException other = (FileSelectorNativeException) obj;
        return AudioDeviceMapper.areEqual(code, other.code) && AudioDeviceMapper.areEqual(message, other.message);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // The hash is h(message) + 31 * (h(code) + 31 * classHash); with classHash 1, code hash 2
        // and message hash 3 it is 3 + 31 * 33 = 1026.
        return AudioDeviceMapper.hashCodeOf(message) + (31 * (AudioDeviceMapper.hashCodeOf(code) + (FileSelectorNativeException.class.hashCode() * 31)));
    }

    @Override // java.lang.Object
    public final String toString() {
        return "FileSelectorNativeException(fileSelectorExceptionCode=" + code + ", message=" + message + ")";
    }
}
