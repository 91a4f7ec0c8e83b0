import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The monomer library's version: the _lib_version value in the text ahead of data_comp_list.
 */
class Version {
    private final String version;

    Version(String head) {
        // The quote is optional, so both '1.0' and 1.0 give 1.0. The value stops at a quote or
        // whitespace.
        Matcher m = Pattern.compile("_lib_version\\s+['\"]?([^'\"\\s]+)").matcher(head);
        // Only the first match counts. With no match the version is "unknown".
        version = m.find() ? m.group(1) : "unknown";
    }

    @Override
    public String toString() {
        return version;
    }
}
