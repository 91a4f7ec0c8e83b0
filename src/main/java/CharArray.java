/*
 * Holds a text in a StringBuilder. The constructors fill it from a string, a file or a stream,
 * read as UTF-8. The append methods and the CharSequence methods work on it in place, and writeTo
 * stores it as UTF-8 bytes. Each I/O failure is rethrown as UncheckedIOException, so callers catch
 * no checked exception.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A growable text.
 */
class CharArray implements CharSequence {
    private final StringBuilder text;

    CharArray() {
        text = new StringBuilder();
    }

    CharArray(String s) {
        text = new StringBuilder(s);
    }

    CharArray(File file) {
        // open runs before the delegation, and the stream constructor's try-with-resources closes
        // the stream that open gives.
        this(open(file));
    }

    /**
     * Reads the stream whole and closes it; a failure throws.
     */
    CharArray(InputStream in) {
        try (InputStream stream = in) {
            text = new StringBuilder(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream open(File file) {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    CharArray append(String s) {
        text.append(s);
        return this;
    }

    CharArray append(CharArray c) {
        text.append(c.text);
        return this;
    }

    public int length() {
        return text.length();
    }

    public char charAt(int index) {
        return text.charAt(index);
    }

    public CharArray subSequence(int start, int end) {
        // Returns a separate CharArray over a copy of the range, not a view, so later appends to
        // this one do not show in it.
        return new CharArray(text.substring(start, end));
    }

    @Override
    public String toString() {
        return text.toString();
    }

    void writeTo(File file) {
        try {
            // Files.write with no options creates the file or truncates an existing one before
            // writing.
            Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
