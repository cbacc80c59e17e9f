package app.weldalia;

/**
 * An access report of an LLRP reader (LlrpListener.onAccessReport). It carries no data here.
 */
public class ReaderFault {
}
