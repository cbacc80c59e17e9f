package b8;

/**
 * Stand-in for an obfuscated type of the Seuic device SDK (b8.a_2), which no registry serves: the
 * scanner listener builtinreaders.SeuicKeyService keeps as keyListener. The service creates it
 * with an empty body, so it has no members here; nothing ever calls it.
 */
public interface a_2 {
}
