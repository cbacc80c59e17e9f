package a8;

/**
 * Stand-in for an obfuscated type of the Seuic device SDK (a8.a_2), which no registry serves: the
 * key event callback that builtinreaders.SeuicKeyService creates in onCreate (its log calls it
 * "IKeyEventCallback"). The service creates it with an empty body, so it has no members here;
 * nothing ever calls it.
 */
public interface a_2 {
}
