package in.mellavo.admon.src.feature.adsSdk;

/**
 * Reads a runtime value from the game: a value the game does not have (null) reads as the default.
 */
final class RuntimeDataHelper {
    private RuntimeDataHelper() {
    }

    static Object getOrDefault(Object value, Object defaultValue) {
        return value != null ? value : defaultValue;
    }
}
