package logging;

/** Receives each chunk of text that the SDM log writes. */
public interface LogListener {
    void write(byte[] data);
}
